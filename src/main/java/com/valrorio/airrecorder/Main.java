/*
 * Turns the command line into one run: parseCommandLine copies each option into a static cli*
 * field and validates it, and the export, help, zip, TAC and Dropbox options act and exit on the
 * spot. main then reads those fields into an AmonRecorderOptions or AirRecorderOptions object. The
 * AirRecorder modes clone that template per target and attach a Controller from
 * readControllerInformation, which reads info files in the targets folder or prompts on the
 * console. They start one AirRecorderRunnable per target, and the multi-target modes exit with the
 * first non-zero runner exit code in creation order. createCommandLineOptions must run before
 * parseCommandLine and any help output, because both read the static Options it builds. The static
 * fields are process-wide state, written during parsing and read by the run and helper methods;
 * main also adds the default AMON sockets.
 */
package com.valrorio.airrecorder;

import com.valrorio.airrecorder.dropbox.DropboxUploadHelper;
import com.valrorio.airrecorder.nmea.NmeaProcessor;
import com.valrorio.airrecorder.s3.TacS3UploadHelper;
import com.valrorio.airrecorder.support.SupportActionsRunnable;
import com.valrorio.airrecorder.support.ctb.SupportActionsCtbRunnable;
import com.valrorio.amonrecorder.AbstractTsdbWriter;
import com.valrorio.amonrecorder.AmonRecorder;
import com.valrorio.amonrecorder.AmonRecorderOptions;
import com.valrorio.amonrecorder.AmonSocket;
import com.valrorio.amonrecorder.KafkaProcessor;
import com.valrorio.amonrecorder.ZmqProcessor;
import com.valrorio.aos.amon.AmonMapper;
import com.valrorio.aos.amon.AmonMapperStrategy;
import com.valrorio.aos.cli.ConnectorFactory;
import com.valrorio.aos.cli.Processor;
import com.valrorio.aos.cli.ProcessorFactory;
import com.valrorio.aos.cli.ProcessorOptions;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.cli.SupportModeContextAse;
import com.valrorio.aos.cli.SupportModeContextProviderDefault;
import com.valrorio.aos.cli.ctb.CtbProvider;
import com.valrorio.aos.cli.parser.Page;
import com.valrorio.aos.cli.parser.Row;
import com.valrorio.aos.cli.parser.RowColumnTableParser;
import com.valrorio.aos.cli.parser.Table;
import com.valrorio.aos.cli.rcs.CentralRcsConnectorSelector;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.Capi2Provider;
import com.valrorio.central.Capi3Provider;
import com.valrorio.central.CentralGuiRunnable;
import com.valrorio.central.CentralProviders;
import com.valrorio.central.CentralRcsProviders;

import java.io.BufferedReader;
import java.io.Console;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Command-line entry point. It parses options into static fields, then dispatches once to a single
 * mode: AMON recorder, support actions, upload, or one of the AirRecorder target modes. Most paths
 * end in System.exit.
 */
public class Main {

    // command line options

    private static final String CLI_OPT_AMON_STORE = "amon-store";
    private static final String CLI_OPT_AMON_DROP_MESSAGES = "amon-drop-messages";
    private static final String CLI_OPT_AMON_ENABLE_SEQUENCE_CHECK = "amon-enable-sequence-check";
    private static final String CLI_OPT_AMON_KAIROSDB_HOSTNAME = "kairosdb-host";
    private static final String CLI_OPT_AMON_KAIROSDB_PORT = "kairosdb-port";
    private static final String CLI_OPT_AMON_MAPPERS_FILE = "amon-mappers";
    private static final String CLI_OPT_AMON_MAPPER_CONFIG_EXPORT = "amon-mapper-config-export";
    private static final String CLI_OPT_AMON_MAPPER_INFO = "amon-mapper-info";
    private static final String CLI_OPT_AMON_PACKET_QUEUE_SIZE = "amon-packet-queue-size";
    private static final String CLI_OPT_AMON_PROCESSING_THREADS = "amon-processing-threads";
    private static final String CLI_OPT_AMON_RECEIVE_BUFFER_SIZE = "amon-receive-buffer-size";
    private static final String CLI_OPT_AMON_RESOLVE_ENUMS = "amon-resolve-enums";
    private static final String CLI_OPT_AMON_RECORDER = "amon-recorder";
    private static final String CLI_OPT_AMON_SCRIPTS = "amon-scripts";
    private static final String CLI_OPT_AMON_SOCKETS = "amon-sockets";
    private static final String CLI_OPT_AMON_TSDB_GROUPS = "amon-tsdb-groups";
    private static final String CLI_OPT_AMON_TSDB_CONFIG_EXPORT = "amon-tsdb-config-export";
    private static final String CLI_OPT_AMON_TSDB_CONFIG_FILE = "amon-tsdb-config-file";
    private static final String CLI_OPT_AMON_WLBS = "amon-wlbs";
    /**
     * Accepted values of --amon-wlbs, compared case-sensitively and stored in cliAmonWlbs as 0 and
     * 1.
     */
    private static final String CLI_OPT_AMON_WLBS_SOURCE_IP = "source-ip";
    private static final String CLI_OPT_AMON_WLBS_ROUND_ROBIN = "round-robin";
    private static final String CLI_OPT_AP = "ap";
    private static final String CLI_OPT_ARUBA_OSCX = "acx";
    private static final String CLI_OPT_ARUBA_OSCX_SHELL = "acx-shell";
    private static final String CLI_OPT_ARUBA_SWITCH = "asw";
    private static final String CLI_OPT_ASW_EDOMTSET = "asw-edomtset";
    private static final String CLI_OPT_ASW_DIAGLEVEL_SUPPORT = "asw-diaglevel-support";
    private static final String CLI_OPT_CAPI2 = "capi2";
    private static final String CLI_OPT_CAPI3 = "capi3";
    private static final String CLI_OPT_CENTRAL = "central";
    private static final String CLI_OPT_CENTRAL_GROUP = "central-group";
    private static final String CLI_OPT_CENTRAL_LABEL = "central-label";
    private static final String CLI_OPT_CENTRAL_SITE = "central-site";
    private static final String CLI_OPT_CLUSTER = "cluster";
    private static final String CLI_OPT_CLUSTER_USE_IP = "cluster-use-ip";
    private static final String CLI_OPT_COMMANDS = "commands";
    private static final String CLI_OPT_COMWARE = "comware";
    private static final String CLI_OPT_COMWARE_SYSTEM_VIEW = "comware-system-view";
    private static final String CLI_OPT_COMWARE_PROBE = "comware-probe";
    private static final String CLI_OPT_COMWARE_HIDE = "comware-hide";
    private static final String CLI_OPT_CTB = "ctb";
    private static final String CLI_OPT_DEBUG = "debug";
    private static final String CLI_OPT_DISABLE_FAST_LOGIN = "disable-fast-login";
    private static final String CLI_OPT_DROPBOX_CHUNK256K = "dropbox-chunk256k";
    private static final String CLI_OPT_DROPBOX_CHUNK1M = "dropbox-chunk1m";
    private static final String CLI_OPT_DROPBOX_CHUNK4M = "dropbox-chunk4m";
    private static final String CLI_OPT_DROPBOX_CHUNK16M = "dropbox-chunk16m";
    private static final String CLI_OPT_DROPBOX_CHUNK64M = "dropbox-chunk64m";
    private static final String CLI_OPT_DROPBOX_UPLOAD = "dropbox-upload";
    private static final String CLI_OPT_DROPBOX_AUTHZ = "dropbox-authz";
    private static final String CLI_OPT_DROPBOX_FOLDER = "dropbox-folder";
    private static final String CLI_OPT_ENABLE_PASSWORD = "enable-password";
    private static final String CLI_OPT_HEARTBEAT_INTERVAL = "heartbeat-interval";
    private static final String CLI_OPT_HELP = "help";
    /**
     * The only option built with a short name and no long name, so it is matched only as -i and
     * takes no value.
     */
    private static final String CLI_OPT_IDENTITY_DEFAULT = "i";
    private static final String CLI_OPT_IDENTITY_FILE = "identity-file";
    private static final String CLI_OPT_INSTANT_VC = "instant";
    private static final String CLI_OPT_INSTANT_SUPPORT_MODE = "instant-support-mode";
    private static final String CLI_OPT_IP_RANGE = "ip-range";
    private static final String CLI_OPT_KAFKA_PROPERTIES = "kafka-properties";
    private static final String CLI_OPT_LABEL = "label";
    /**
     * Per-platform label defaults. AOS is the initial label; --acx, --asw, --comware and --instant
     * replace it during parsing and are in turn replaced by --label, which is applied after them.
     * --msr is applied after --label and therefore checks for --label itself.
     */
    private static final String CLI_OPT_LABEL_AOS_DEFAULT = "AOS/default";
    private static final String CLI_OPT_LABEL_ACX_DEFAULT = "ACX/default";
    private static final String CLI_OPT_LABEL_ASW_DEFAULT = "ASW/default";
    private static final String CLI_OPT_LABEL_COMWARE_DEFAULT = "COMWARE/default";
    private static final String CLI_OPT_LABEL_IAP_DEFAULT = "IAP/default";
    private static final String CLI_OPT_LABEL_MSR_DEFAULT = "MSR/default";
    private static final String CLI_OPT_LEGACY_SSH = "legacy-ssh";
    private static final String CLI_OPT_LOG_DIR = "log-dir";
    private static final String CLI_OPT_LOG_FILE = "log-file";
    private static final String CLI_OPT_LOG_STORE = "log-store";
    private static final String CLI_OPT_MAX_LOG_SIZE = "max-log-size";
    private static final String CLI_OPT_MSR = "msr";
    private static final String CLI_OPT_NMEA_PORT = "nmea-port";
    private static final String CLI_OPT_NO_LOCAL_TIMING = "no-local-timing";
    private static final String CLI_OPT_NO_TRIGGER_RESULT = "no-trigger-result";
    private static final String CLI_OPT_ORIGIN = "origin";
    private static final String CLI_OPT_PASSWORD = "password";
    private static final String CLI_OPT_PLACEHOLDERS = "placeholders";
    private static final String CLI_OPT_PORT = "port";
    private static final String CLI_OPT_POST_COMMAND_DELAY = "post-command-delay";
    private static final String CLI_OPT_PRINT_VARIABLE = "print-variable";
    private static final String CLI_OPT_PROBE_CONNECTION = "probe-connection";
    private static final String CLI_OPT_PROTOCOL = "protocol";
    private static final String CLI_OPT_QUIT_AFTER = "quit-after";
    private static final String CLI_OPT_RCS_MUX_ON = "rcs-mux-on";
    private static final String CLI_OPT_RCS_MUX_OFF = "rcs-mux-off";
    private static final String CLI_OPT_REMOTE_TIMING = "remote-timing";
    private static final String CLI_OPT_REPORTING_INTERVAL = "reporting-interval";
    private static final String CLI_OPT_USER_LOG = "user-log";
    private static final String CLI_OPT_USERNAME = "username";
    private static final String CLI_OPT_SUPPORT_ACTION_GTC = "support-gtc";
    /**
     * Support action flags are distinct powers of two so they can be combined in one int. File
     * downloads are kept separately as a list of names.
     */
    private static final int CLI_OPT_SUPPORT_ACTION_GTC_FLAG = 0x0001;
    private static final String CLI_OPT_SUPPORT_ACTION_GTL = "support-gtl";
    private static final int CLI_OPT_SUPPORT_ACTION_GTL_FLAG = 0x0002;
    private static final String CLI_OPT_SUPPORT_ACTION_GTLT = "support-gtlt";
    private static final int CLI_OPT_SUPPORT_ACTION_GTLT_FLAG = 0x0004;
    private static final String CLI_OPT_SUPPORT_ACTION_GST = "support-gst";
    private static final int CLI_OPT_SUPPORT_ACTION_GST_FLAG = 0x0008;
    /**
     * --support-df has no bit in the action mask. Its comma-separated value becomes
     * cliSupportDownloadFiles, which alone is enough to send main into the support path.
     */
    private static final String CLI_OPT_SUPPORT_ACTION_DF = "support-df";
    private static final String CLI_OPT_SUPPORT_MODE_PROPERTIES = "support-mode-properties";
    private static final String CLI_OPT_TAC_UPLOAD = "upload";
    private static final String CLI_OPT_TAC_UPLOAD_PREFIX = "upload-prefix";
    /**
     * With this default the TAC archive is named "AR-" followed by the yyyyMMdd-HHmmss timestamp
     * and ".zip".
     */
    private static final String CLI_OPT_TAC_UPLOAD_PREFIX_DEFAULT = "AR-";
    private static final String CLI_OPT_TAC_AUTHZ = "tac-authz";
    private static final String CLI_OPT_TAC_CASEID = "caseid";
    private static final String CLI_OPT_TAC_URL = "tac-url";
    private static final String CLI_OPT_TARGETS_FOLDER = "targets-folder";
    private static final String CLI_OPT_TIMEOUT = "timeout";
    private static final String CLI_OPT_VARIABLE_AUTO_QUOTE = "variable-auto-quote";
    private static final String CLI_OPT_VERSION_HINT = "version-hint";
    private static final String CLI_OPT_XML_CONVERSION = "xml-conversion";
    private static final String CLI_OPT_ZIP_FILE = "zip-file";
    private static final String CLI_OPT_ZMQ_HWM = "zmq-hwm";
    private static final String CLI_OPT_ZMQ_PATTERN = "zmq-pattern";
    private static final String CLI_OPT_ZMQ_PORT = "zmq-port";

    /**
     * Built once by createCommandLineOptions and read by the DefaultParser and by HelpFormatter in
     * printHelpExtended, so it must exist before parsing or any help output.
     */
    private static Options options;

    // defaults

    // AMON
    private static int cliAmonStore = 1; // csv
    /**
     * The KairosDB defaults also appear in the help text, which createCommandLineOptions builds
     * from these fields before parsing can change them.
     */
    private static String cliAmonKairosDbHostname = "localhost";
    private static int cliAmonKairosDbPort = 4224;
    /**
     * Parsing accepts 1 to 8192 packets.
     */
    private static int cliAmonPacketQueueSize = 1024;
    /**
     * Parsing accepts 1 to 16 threads.
     */
    private static int cliAmonProcessingThreads = 1;
    /**
     * 1048576 bytes is 1 MiB; the help divides by 1024*1024 and prints "1 MB". Parsing accepts 1
     * byte up to 16*1024*1024 = 16777216.
     */
    private static int cliAmonReceiveBufferSize = 1048576;
    /**
     * Set by --amon-recorder. When true, main runs the AMON recorder and does not use the
     * positional arguments.
     */
    private static boolean cliAmonRecorder = false;
    /**
     * Passed to the recorder as given; unlike the mappers file, its existence is checked only when
     * --amon-scripts names it.
     */
    private static String cliAmonScriptsFilename = "amon-scripts";
    /**
     * Maps group name to enabled. The static block fills the defaults, --amon-tsdb-groups rewrites
     * the values, and the recorder options receive this same map object.
     */
    private static Map<String, Boolean> cliAmonTsdbGroups = new HashMap<String, Boolean>();
    /**
     * Null unless --amon-tsdb-config-file names a file that exists as given or with ".txt"
     * appended.
     */
    private static String cliAmonTsdbConfigFilename;
    /**
     * 1024*1024 = 1048576, shown in help as "1 MB". Any positive int from --zmq-hwm replaces it.
     */
    private static int cliZmqHwm = 1024*1024;
    /**
     * 0 means unset; the mode's default port is applied later.
     */
    private static int cliZmqPort = 0; //5555 AMON/ 5556 LOG

    // GENERAL
    private static String cliCommandsFilename = "commands";
    /**
     * Null makes readControllerInformation prompt for it, while a blank value suppresses the
     * prompt and is then turned into null. For a Central login file it also supplies the
     * workspace.
     */
    private static String cliEnablePassword;
    /**
     * Counted in megabytes: 0 means unlimited, and parsing caps the value at 450.
     */
    private static long cliMaxLogSizeMb = 100;
    /**
     * Null means a console prompt; a value from -p, or the blank from --ap, is used as is.
     */
    private static String cliPassword;
    /**
     * Default name; only --placeholders triggers an existence check.
     */
    private static String cliPlaceholdersFilename = "placeholders";
    /**
     * 0 means unset; the protocol default is applied at the end of parsing.
     */
    private static int cliPort = 0;
    /**
     * Milliseconds after each command. The option accepts 1 to 5000, so only the default keeps it
     * at 0.
     */
    private static int cliPostQuerySleepTime = 0;
    /**
     * Compared case-insensitively for the port default and the XML conversion choice, but with
     * equals("ssh") in the support-mode check of readControllerInformation.
     */
    private static String cliProtocol = "ssh";
    /**
     * Seconds before quitting; 0 waits for all commands, and the option accepts only positive
     * values.
     */
    private static int cliQuitAfter = 0;
    /**
     * Seconds between reports; 0 disables. The option accepts m and h suffixes, so "2m" gives 120.
     */
    private static int cliReportingInterval = 10;
    /**
     * Seconds for every controller of the run. CAPI2 and CAPI3 treat 60 as unset and use 15, and
     * the Central support actions raise anything below 300 to 300.
     */
    private static int cliTimeout = 60;
    /**
     * Null means a console prompt; "" from --ap means a blank username and no prompt.
     */
    private static String cliUsername;

    /**
     * Cleared by --no-local-timing. Remote timing works the other way round: it stays off until
     * --remote-timing.
     */
    private static boolean cliLocalTiming = true;
    private static boolean cliRemoteTiming = false;

    /**
     * Set by -i from the home directory or by --identity-file, which is applied later and wins.
     * Null means no identity file is set on the controllers.
     */
    private static String cliIdentityFile;
    /**
     * Joined to the home directory found by -i. For example HOME=/home/x gives /home/x/.ssh/id_rsa
     * where the separator is "/".
     */
    private final static String IDENTITY_FILE_DEFAULT = ".ssh" + File.separator + "id_rsa";

    /**
     * Serial port name. When set, main connects the NMEA device before any target runs and exits
     * with status 1 if no device answers.
     */
    private static String cliNmeaPort;
    private static String cliUserLogFilename;
    private static boolean cliTriggerResult = true;
    /**
     * Set by --log-file and copied into both the AMON and the AirRecorder options.
     */
    private static String cliLogFile;
    
    // defaults

    private static int cliFlags = 0;
    /**
     * Passed unchanged into the options as versionHint.
     */
    private static String cliVersionHint;
    /**
     * Bit mask: file 1, zmq 2, kafka 4.
     */
    private static int cliLogStore = 1; // file

    /**
     * Because this default name is always tried, main loads "amon-mappers" or "amon-mappers.txt"
     * from the working directory even without --amon-mappers.
     */
    private static String cliAmonMappersFilename = "amon-mappers";
    /**
     * Used only when the protocol is https; for any other protocol main forces conversion 0.
     */
    private static String cliXmlConversion = "text";
    /**
     * -1 means --zmq-pattern was not given; otherwise 1 (pub) or 8 (push).
     */
    private static int cliZmqPattern = -1;
    /**
     * Seconds; toSeconds accepts m and h suffixes, and 0 disables the heartbeat.
     */
    private static int cliHeartbeatInterval = 0;
    /**
     * Starts as the AOS label. Platform options replace it, and --label, applied after most of
     * them, wins.
     */
    private static String cliLabel = CLI_OPT_LABEL_AOS_DEFAULT;

    /**
     * Filled by --amon-sockets. main adds udp:8211 and udp:8209 only while this list is still
     * empty.
     */
    private static List<AmonSocket> cliAmonSockets = new ArrayList<AmonSocket>();
    /**
     * With --cluster each given address only seeds member discovery, and runners are created for
     * the discovered members alone.
     */
    private static boolean cliCluster = false;
    /**
     * True names cluster log files by member name; --cluster-use-ip sets it to false.
     */
    private static boolean cliClusterUseName = true;

    /**
     * Copied into the options as variableOptionsFilename; no option changes it.
     */
    private static String cliVariableOptionsFilename = "voptions.json";

    /**
     * Null means no --ip-range was given.
     */
    private static List<String> cliTargetIps = null;

    /**
     * Values from --kafka-properties, applied over the built-in kafka.properties resource when the
     * Kafka log store bit is set.
     */
    private static Properties cliKafkaProperties = null;
    private static boolean cliAmonEnableSequenceCheck = false;
    /**
     * Set by --origin and copied into both recorder option objects.
     */
    private static String cliOrigin = null;

    /**
     * Dropbox mode needs both the token and the folder; dropboxUploadFiles exits with status 1
     * when either is still null.
     */
    private static String cliDropboxAuthz = null;
    private static String cliDropboxFolder = null;
    private static boolean cliDropboxUpload = false;

    /**
     * TAC upload settings. tacS3UploadFiles requires the case id, while the token and URL are
     * passed on even when null.
     */
    private static String cliTacAuthz = null;
    private static String cliTacUploadURL = null;
    private static String cliTacCaseId = null;
    private static boolean cliTacUpload = false;
    private static String cliTacUploadPrefix = CLI_OPT_TAC_UPLOAD_PREFIX_DEFAULT;

    /**
     * 0 is source-ip, 1 is round-robin.
     */
    private static int cliAmonWlbs = 0; // source-ip

    /**
     * Set by --amon-resolve-enums and copied into the AMON options.
     */
    private static boolean cliAmonResolveEnums = false;
    /**
     * Null means no message is dropped; otherwise a 256-entry table indexed by message id.
     */
    private static byte[] cliAmonDropMessageById = null;

    /**
     * Default chunk of 4 MiB. Only files over 32 MiB are sent in chunks of this size.
     */
    private static int cliDropboxChunkSize = 4*1024*1024;
    /**
     * Static fields are initialised in textual order, so this reads the 4 MiB chunk size declared
     * just above and gets 2 MiB. Placed before that field it would read 0.
     */
    private static int cliDropboxSocketBufferSize = cliDropboxChunkSize/2;

    /**
     * Base directory for controller, Central and support-mode files and for the provider state
     * paths; "" resolves to the working directory.
     */
    private static String cliTargetsFolder = "";

    /**
     * Set by --central; main accepts it only when none of --ctb, --capi2 and --capi3 is set.
     */
    private static boolean cliCentral = false;
    /**
     * Becomes true only for --variable-auto-quote enable; "disable" or no option leaves it false.
     */
    private static boolean cliVariableAutoQuote = false;
    /**
     * 0 disables probing; --probe-connection sets 60.
     */
    private static int cliProbeConnectionInterval = 0;

    /**
     * Bit mask of the support action flags; 0 means none requested.
     */
    private static int cliSupportActions = 0;
    /**
     * Names from --support-df, split at commas. Non-null sends main into the support path even
     * when no action bit is set.
     */
    private static String[] cliSupportDownloadFiles = null;

    /**
     * Set by --instant-support-mode. main then requires a properties file with username, csrftoken
     * and session before any target starts.
     */
    private static boolean cliNeedSupportModeProperties = false;
    /**
     * Default name, looked up in the targets folder with the ".txt" fallback.
     */
    private static String cliSupportModePropertiesFile = "sm.properties";

    /**
     * Each array holds the values of repeated or comma-separated options, or null when the option
     * is absent. Only the Central variant of the support actions reads them.
     */
    private static String[] cliCentralGroups = null;
    private static String[] cliCentralLabels = null;
    private static String[] cliCentralSites = null;

    /**
     * Selects the CTB run mode in main, or the Central variant when support actions are requested.
     */
    private static boolean cliCtb = false;

    /**
     * Null means the current directory for zipping and for moving files after a TAC upload. When
     * given, the directory must already exist.
     */
    private static String cliLogDir = null;

    /**
     * --capi2 and --capi3 each select a single-file Central API mode and cannot be combined with
     * the other Central modes.
     */
    private static boolean cliCapi2 = false;
    private static boolean cliCapi3 = false;

    // default AMON TSDB groups (true: enabled)

    static {
        // Twenty known groups, of which five start enabled: ap, radio, station, user and wired.
        // The help text for --amon-tsdb-groups is built from the enabled ones, and that option
        // first sets all of them to false.
        cliAmonTsdbGroups.put("airgroup", false);
        cliAmonTsdbGroups.put("ap", true);
        cliAmonTsdbGroups.put("ap_other", false);
        cliAmonTsdbGroups.put("fw", false);
        cliAmonTsdbGroups.put("health", false);
        cliAmonTsdbGroups.put("mon", false);
        cliAmonTsdbGroups.put("radio", true);
        cliAmonTsdbGroups.put("spectrum", false);
        cliAmonTsdbGroups.put("station", true);
        cliAmonTsdbGroups.put("station_io", false);
        cliAmonTsdbGroups.put("station_cm", false);
        cliAmonTsdbGroups.put("station_rssi", false);
        cliAmonTsdbGroups.put("station_unassoc", false);
        cliAmonTsdbGroups.put("tag", false);
        cliAmonTsdbGroups.put("ucm", false);
        cliAmonTsdbGroups.put("user", true);
        cliAmonTsdbGroups.put("vap", false);
        cliAmonTsdbGroups.put("vap_io", false);
        cliAmonTsdbGroups.put("wired", true);
        cliAmonTsdbGroups.put("other", false);
    }

    // main entry point

    public static void main(String[] args) {
        // Printed before the options exist, so it precedes help text, errors and the output of
        // every mode.
        System.out.println("AirRecorder (c)2011-2025 Alex Sample, Example Corp");

        // Must come first: the parser matches against the static Options, and any printHelp during
        // parsing prints them.
        createCommandLineOptions();
        // Returns the positional arguments. Several options act and exit inside this call, and the
        // port default for the chosen protocol is already applied when it returns.
        String[] arguments = parseCommandLine(args);

        // Support actions leave through their own exit paths. --ctb runs the Central variant.
        // --central without --ctb is rejected through printHelp, which exits. Otherwise the
        // actions run against the devices given as arguments.
        if (cliSupportActions > 0 || cliSupportDownloadFiles != null) {
            if (cliCtb) {
                supportActionsCentral(cliSupportActions, arguments);
                System.exit(0);
            }
            else
                if (cliCentral) {
                    printHelp(null);
                }
                else {
                    // cliSupportActions can be 0 here when only --support-df was given; the file
                    // list travels alongside the bit mask.
                    supportActions(cliSupportActions, cliSupportDownloadFiles, arguments);
                    System.exit(0);
                }
        }

        // The AMON recorder does not use positional arguments; all its settings come from the
        // parsed AMON options.
        if (cliAmonRecorder) {
            // amon recorder

            AmonRecorderOptions options = new AmonRecorderOptions();

            options.maxLogSize = cliMaxLogSizeMb;
            options.logFile = cliLogFile;
            options.packetQueueSize = cliAmonPacketQueueSize;
            // The default sockets udp:8211 and udp:8209 apply only when --amon-sockets added none.
            // When the option is given, its list replaces these defaults entirely.
            if (cliAmonSockets.size() == 0) {
                cliAmonSockets.add(new AmonSocket("udp", 8211));
                cliAmonSockets.add(new AmonSocket("udp", 8209));
            }
            // toArray fills the presized array and returns that same array, so the second
            // assignment keeps the object created here.
            options.sockets = new AmonSocket[cliAmonSockets.size()];
            options.sockets = cliAmonSockets.toArray(options.sockets);
            options.processingThreads = cliAmonProcessingThreads;
            options.receiveBufferSize = cliAmonReceiveBufferSize;
            options.scriptsFilename = cliAmonScriptsFilename;
            options.userLogFilename = cliUserLogFilename;
            options.store = cliAmonStore;
            options.kairosdbHostname = cliAmonKairosDbHostname;
            options.kairosdbPort = cliAmonKairosDbPort;
            options.tsdbGroups = cliAmonTsdbGroups;
            options.tsdbConfigFilename = cliAmonTsdbConfigFilename;
            options.zmqHwm = cliZmqHwm;
            options.zmqPort = cliZmqPort;
            // Port 0 means --zmq-port was not given; the option itself rejects 0. AMON then uses
            // 5555.
            if (options.zmqPort == 0)
                options.zmqPort = 5555;

            // AMON output goes to the console stream; this mode has no per-target log stream.
            options.printStream = System.out;

            // set mapper strategy

            File amonMappersFile = checkFile(cliAmonMappersFilename);
            // A mappers file is picked up when "amon-mappers" or "amon-mappers.txt" exists, even
            // without --amon-mappers. If loading it fails, the process exits with status 1 and
            // prints nothing further.
            if (amonMappersFile != null) {
                // mappers file exists
                try {
                    options.mapperStrategy = new AmonMapperStrategy(amonMappersFile.getAbsolutePath(), options.printStream);
                }
                catch (Throwable t) {
                    System.exit(1);
                }
            }
            else {
                // no mappers file, use default strategy
                options.mapperStrategy = new AmonMapperStrategy();
            }

            // set ZMQ pattern (default: pub)

            options.zmqPattern = 1;
            options.zmqHostname = "*";
            // An explicit pattern also switches the hostname to localhost. This is the reverse of
            // the log branch below, where the default push uses localhost and an explicit pattern
            // binds to "*".
            if (cliZmqPattern != -1) {
                options.zmqPattern = cliZmqPattern;
                options.zmqHostname = "localhost";
            }

            options.checkSequenceNumber = cliAmonEnableSequenceCheck;
            options.origin = cliOrigin;
            options.workerLoadBalancingStrategy = cliAmonWlbs;
            options.resolveEnums = cliAmonResolveEnums;
            options.dropMessageById = cliAmonDropMessageById;

            // record() runs on the main thread. No System.exit follows, so the process ends when
            // main returns and no other non-daemon thread is left.
            AmonRecorder amonRecorder = new AmonRecorder(options);
            amonRecorder.record();
        }
        else {
            // air recorder

            if (arguments.length == 0 && cliTargetIps == null) {
                // printHelp always exits, so with no positional targets and no --ip-range nothing
                // below runs.
                printHelp(null);
            }

            // A single template object: each run method either uses it directly for one target or
            // clones it per target.
            AirRecorderOptions options = new AirRecorderOptions();

            options.commandsFilename = cliCommandsFilename;
            options.placeholdersFilename = cliPlaceholdersFilename;
            options.maxLogSize = cliMaxLogSizeMb;
            options.localTiming = cliLocalTiming;
            options.remoteTiming = cliRemoteTiming;
            options.postQuerySleepTime = cliPostQuerySleepTime;
            options.reportingInterval = cliReportingInterval;
            options.quitAfter = cliQuitAfter;
            options.nmeaPort = cliNmeaPort;
            options.userLogFilename = cliUserLogFilename;
            options.triggerResult = cliTriggerResult;
            options.logDir = cliLogDir;
            options.logFile = cliLogFile;
            options.versionHint = cliVersionHint;
            options.zmqHwm = cliZmqHwm;
            options.zmqPort = cliZmqPort;
            // Port 0 means --zmq-port was not given; the log writer then uses 5556.
            if (options.zmqPort == 0)
                options.zmqPort = 5556;
            // Bit mask from --log-store with file (1) as the default; bits 2 and 4 start the ZMQ
            // and Kafka writers further down.
            options.logStore = cliLogStore;
            // XML conversion: 0 none, 1 json, 2 text
            if (cliProtocol.equalsIgnoreCase("https")) {
                // parseCommandLine already sends anything but none, json or text to printHelp,
                // which exits, so the final RuntimeException is not reached with the current
                // checks.
                if (cliXmlConversion.equalsIgnoreCase("none"))
                    options.xmlConversion = 0;
                else
                    if (cliXmlConversion.equalsIgnoreCase("json"))
                        options.xmlConversion = 1;
                    else
                        if (cliXmlConversion.equalsIgnoreCase("text"))
                            options.xmlConversion = 2;
                        else
                            throw new RuntimeException("bad XML conversion: " + cliXmlConversion);
            }
            else
                options.xmlConversion = 0;
            // default ZMQ pattern: push
            options.zmqPattern = 8;
            // The log writer's defaults differ from AMON's: it pushes to localhost unless a
            // pattern is given, and then binds to all interfaces with "*".
            options.zmqHostname = "localhost";
            if (cliZmqPattern != -1) {
                options.zmqPattern = cliZmqPattern;
                options.zmqHostname = "*";
            }
            options.printStream = System.out;
            // For example "IAP/default" after --instant, unless --label was given.
            options.label = cliLabel;
            options.origin = cliOrigin;
            options.variableOptionsFilename = cliVariableOptionsFilename;
            options.variableAutoQuote = cliVariableAutoQuote;
            // 0 unless --probe-connection was given, which sets 60.
            options.probeConnectionInterval = cliProbeConnectionInterval;

            // check for NMEA device

            if (options.nmeaPort != null) {
                System.out.println("Checking for NMEA device at: " + options.nmeaPort);
                // Created and connected once here and stored in the template before any per-target
                // clone is made.
                options.nmeaProcessor = new NmeaProcessor(options.nmeaPort);
                if (! options.nmeaProcessor.connect()) {
                    System.out.println("No NMEA device at: " + options.nmeaPort + ". Exiting.");
                    System.exit(1);
                }
            }

            // start ZMQ log writer thread

            if ((options.logStore & 2) != 0) {
                // The writer is built from the hostname, port, high water mark and pattern
                // resolved above, and its thread is started before any target runner.
                options.zmqProcessor = new ZmqProcessor(128, options.zmqHostname,
                        options.zmqPort, options.zmqHwm, options.zmqPattern);
                Thread zmqThread = new Thread(options.zmqProcessor);
                // This thread is never joined; the System.exit at the end of every AirRecorder run
                // method ends it.
                zmqThread.start();
            }

            // start Kafka log writer thread

            if ((options.logStore & 4) != 0) {
                // The built-in kafka.properties resource is loaded first, and a --kafka-properties
                // file is applied over it. putAll replaces matching keys, so file values win key
                // by key. An IOException while reading the defaults leaves only the file values.
                Properties mergedKafkaProperties = new Properties();
                try {
                    // The resource is looked up at the classpath root through the AirRecorder
                    // class.
                    InputStream is = AirRecorder.class.getResourceAsStream("/kafka.properties");
                    Properties defaultKafkaProperties = new Properties();
                    defaultKafkaProperties.load(is);
                    is.close();
                    mergedKafkaProperties.putAll(defaultKafkaProperties);
                }
                catch (IOException e) {
                    // nothing to do
                }
                if (cliKafkaProperties != null)
                    mergedKafkaProperties.putAll(cliKafkaProperties);
                // Unlike the ZMQ writer, no thread is started for Kafka here; the processor is
                // only stored in the options.
                options.kafkaProcessor = new KafkaProcessor(mergedKafkaProperties);
            }

            options.heartbeatInterval = cliHeartbeatInterval;
            // A fresh context on the template. Each run method calls setAvailable on it with the
            // final runner count before any runner starts.
            options.arContext = new AirRecorderContext();

            if (cliNeedSupportModeProperties) {
                // read support mode properties for controller
                Properties smProperties = Main.readSupportModeProperties();
                if (smProperties == null) {
                    System.out.println("No support mode properties found in file: \"" + cliSupportModePropertiesFile + "\". Exiting.");
                    System.exit(1);
                }
                SupportModeContextAse supportModeContextAse = new SupportModeContextAse(smProperties);
                // The provider wraps one context built from the file and is stored in the template
                // before targets are cloned.
                options.supportModeContextProvider = new SupportModeContextProviderDefault(supportModeContextAse);
            }

            // A run goes to direct single-target mode only for exactly one argument with no
            // cluster, no IP range and no Central mode. Otherwise it needs at most one of
            // --central, --ctb, --capi2 and --capi3; any combination of them prints help and
            // exits.
            if (arguments.length == 1 && !cliCluster && cliTargetIps == null && !cliCentral && !cliCtb && !cliCapi2 && !cliCapi3)
                runArSingle(arguments, options);
            else
                if (! cliCentral && ! cliCtb && ! cliCapi2 && ! cliCapi3)
                    runArMultiple(arguments, options);
                else
                    if (cliCentral && !cliCtb && ! cliCapi2 && ! cliCapi3)
                        runArCentral(arguments, options);
                    else
                        if (cliCtb && !cliCentral && !cliCapi2 && !cliCapi3)
                            runArCtb(arguments, options);
                        else
                            if (cliCapi2 && !cliCtb && !cliCentral && !cliCapi3)
                                runArCapi2(arguments, options);
                            else
                                if (cliCapi3 && !cliCtb && !cliCentral && !cliCapi2)
                                    runArCapi3(arguments, options);
                                else
                                    printHelp(null);
        }
    }

    // run a single controller instance

    private static void runArSingle(String[] arguments, AirRecorderOptions options) {
        String[] hostnameCommands = readHostnameCommands(arguments[0]);
        String argument = hostnameCommands[0];
        String customCommands = hostnameCommands[1];
        // A null heading means no "Please enter credentials" line appears before a prompt, because
        // there is only one target.
        options.controller = readControllerInformation(argument, null);
        if (customCommands != null)
            options.commandsFilename = customCommands;
        // This mode always has exactly one runner.
        options.arContext.setAvailable(1);
        AirRecorderRunnable r = new AirRecorderRunnable(options);
        // Runs on the main thread rather than a new Thread. The print stream stays the console, so
        // no per-target console log is created.
        r.run();
        System.exit(r.getExitCode());
    }

    // run multiple controller instances

    private static void runArMultiple(String[] arguments, AirRecorderOptions options) {
        // Runners are created first and started together later, so every credential prompt is
        // finished before any thread contacts a device.
        List<AirRecorderRunnable> arRunners = new LinkedList<AirRecorderRunnable>();

        LinkedList<String> _arguments = new LinkedList<String>();
        for (String argument : arguments)
            _arguments.add(argument);
        if (cliTargetIps != null)
            for (String targetIp : cliTargetIps)
                _arguments.add(targetIp);

        for (String argument : _arguments) {
            // Each target works on its own clone, so its controller, print stream and commands
            // file do not overwrite those of other targets.
            AirRecorderOptions _options = options.clone();

            // Every entry, including those from --ip-range, may carry a "<commands>@" prefix.
            String[] hostnameCommands = readHostnameCommands(argument);
            argument = hostnameCommands[0];
            String customCommands = hostnameCommands[1];
            // The heading names the target because several targets may be prompted for in turn.
            String heading = "Please enter credentials for " + argument + ":";
            _options.controller = readControllerInformation(argument, heading);

            // cluster members

            if (cliCluster) {
                // With --cluster the given address only serves to discover members: a runner is
                // created for each member and none for the seed itself. Each member gets a clone
                // of the seed's options and controller with the hostname replaced by the member
                // IP.
                List<ClusterMember> members = fetchClusterMembers(_options);
                // Members are handled in the order of the rows of the discovered table.
                for (Iterator<ClusterMember> i = members.iterator(); i.hasNext(); ) {
                    ClusterMember member = i.next();
                    AirRecorderOptions m_options = _options.clone();
                    // Member log files and the alternate hostname use the member name unless
                    // --cluster-use-ip is set, in which case the log file is named after the IP.
                    if (cliClusterUseName)
                        m_options.altHostname = member.getName();
                    // Credentials, flags and timeout come from the seed's controller through
                    // clone; only the clone's hostname is replaced, by the member IP.
                    m_options.controller = _options.controller.clone();
                    m_options.controller.setHostname(member.getIp());
                    if (cliClusterUseName)
                        m_options.printStream = setupPrintStream(member.getName());
                    else
                        m_options.printStream = setupPrintStream(member.getIp());
                    // A per-target commands file applies only to the master member; the other
                    // members keep the default commands file.
                    if (customCommands != null && member.isMaster()) {
                        m_options.commandsFilename = customCommands;
                        m_options.printStream.println("Using " + m_options.commandsFilename + " for " + member.getIp());
                    }
                    AirRecorderRunnable r = new AirRecorderRunnable(m_options);
                    // The thread is created but not started; the runner keeps the reference so
                    // that the start and join loops below can reach it.
                    Thread t = new Thread(r);
                    r.setThread(t);
                    arRunners.add(r);
                }
                // Skips the seed's own print stream and runner; the seed is contacted only by
                // fetchClusterMembers.
                continue;
            }

            // setup print stream

            _options.printStream = setupPrintStream(argument);

            // custom commands

            if (customCommands != null) {
                _options.commandsFilename = customCommands;
                // The note goes into the target's own console log, not to stdout.
                _options.printStream.println("Using " + _options.commandsFilename + " for " + argument);
            }

            // add runner

            AirRecorderRunnable r = new AirRecorderRunnable(_options);
            Thread t = new Thread(r);
            r.setThread(t);
            arRunners.add(r);
        }

        // The available count is set before any thread starts, from the final number of runners,
        // cluster members included.
        options.arContext.setAvailable(arRunners.size());

        // start all threads

        for (Iterator<AirRecorderRunnable> i = arRunners.iterator(); i.hasNext(); ) {
            AirRecorderRunnable arRunner = i.next();
            // Starting happens only after setAvailable has been given the full runner count.
            arRunner.getThread().start();
        }

        // wait for all threads to exit

        int exitCode = 0;

        // Threads are joined in creation order. The first non-zero exit code in that order becomes
        // the process exit code, and an interrupted join is skipped.
        for (Iterator<AirRecorderRunnable> i = arRunners.iterator(); i.hasNext(); ) {
            AirRecorderRunnable arRunner = i.next();
            try {
                // join waits for this runner; a later runner that finished earlier is simply
                // collected when its turn comes.
                arRunner.getThread().join();
                int ec = arRunner.getExitCode();
                // For exit codes 0, 3 and 5 in creation order, exitCode becomes 3 and stays there.
                if (exitCode == 0 && ec != 0)
                    exitCode = ec;
            }
            catch (InterruptedException e) {
                // nothing to do
            }
        }

        System.out.println("All done. Exiting");
        System.exit(exitCode);
    }

    // run Central

    private static void runArCentral(String[] arguments, AirRecorderOptions options) {
        // One pass over the arguments sorts them into Central GUI runnables and device options.
        // The Central instances are then set up, and only after that does any thread start.
        List<CentralGuiRunnable> centralGuiRunnables = new LinkedList<CentralGuiRunnable>();

        // AR instances

        List<AirRecorderOptions> arOptions = new LinkedList<AirRecorderOptions>();

        // possible targets in Central

        Map<String, Long> supportedPlatforms = new HashMap<String, Long>();
        // Recognised target prefixes and the controller flag each sets. None of these prefixes
        // starts another, so the unordered HashMap iteration finds at most one match.
        supportedPlatforms.put("instant", Controller.FLAG_INSTANT);
        supportedPlatforms.put("asw", Controller.FLAG_ARUBA_SWITCH);
        supportedPlatforms.put("acx", Controller.FLAG_ARUBA_OSCX);
        supportedPlatforms.put("seashell", Controller.FLAG_SEASHELL);

        // read controller/central targets

        int currentRcsProviderId = -1;

        // Arguments are processed strictly in order. Each Central info file starts a new RCS
        // provider id (0, 1, 2, ...), and every device argument after it is routed through the
        // most recent one. A device listed before any Central file therefore has no provider and
        // causes an exit.
        for (String argument : arguments) {
            // The same heading serves whichever reader below prompts for this argument.
            String heading = "Please enter credentials for " + argument + ":";

            // read info file for central

            Properties centralInfo = readCentralInformation(argument, heading);

            if (centralInfo == null) {
                // no info file for central, check for controller

                AirRecorderOptions _options = options.clone();

                String targetSpecification = null;

                // extract type of target in Central

                long flags = 0;
                for (String platform : supportedPlatforms.keySet()) {
                    String _platform = platform + ":";
                    if (argument.startsWith(_platform)) {
                        targetSpecification = argument.substring(_platform.length());
                        flags |= supportedPlatforms.get(platform);
                        break;
                    }
                }

                if (flags == 0)
                    targetSpecification = argument;

                String[] hostnameCommands = readHostnameCommands(targetSpecification);
                argument = hostnameCommands[0];
                String customCommands = hostnameCommands[1];

                // read controller information

                _options.controller = readControllerInformation(argument, heading);

                if ((flags & Controller.FLAG_SEASHELL) != 0) {
                    // seashell

                    // verify/set username/hostname/port

                    if (_options.controller.getUsername().trim().equals(""))
                        _options.controller.setUsername("seashell://127.0.0.1:5611");
                    try {
                        URI seashellUri = new URI(_options.controller.getUsername());
                        _options.controller.setProtocol(seashellUri.getScheme());
                        _options.controller.setHostname(seashellUri.getHost());
                        int seaShellPort = seashellUri.getPort();
                        if (seaShellPort == -1)
                            seaShellPort = 5611;
                        _options.controller.setPort(seaShellPort);
                        // The username field only carried the URI, so it is cleared once its parts
                        // have been copied out.
                        _options.controller.setUsername("");
                        // the log is named after the target, like its console log
                        _options.altHostname = argument;
                    }
                    catch (URISyntaxException e) {
                        System.out.println(_options.controller.getUsername() + " is not valid. Use seashell://<hostname>:<port>");
                        System.exit(1);
                    }

                    // The seashell flag is added on top of the CLI flags that
                    // readControllerInformation already set.
                    _options.controller.setFlags(_options.controller.getFlags() | flags);
                }
                else {
                    // reach the target through RCS
                    _options.controller.setProtocol("rcs");

                    // Here the port field carries the RCS provider id instead of a TCP port; for
                    // example a device listed after the second Central file gets port 1.
                    if (currentRcsProviderId < 0) {
                        System.out.println("No current Central information available. Exiting.");
                        System.exit(1);
                    }

                    // use id of the preceding Central instance as RCS provider
                    _options.controller.setPort(currentRcsProviderId);
                    _options.controller.setFlags(_options.controller.getFlags() | flags);
                }

                // Separate console log files are used only when there are more than two arguments;
                // otherwise output goes to the print stream cloned from the shared options.
                if (arguments.length > 2)
                    _options.printStream = setupPrintStream(argument);

                // custom commands

                if (customCommands != null) {
                    _options.commandsFilename = customCommands;
                    // The note goes to the target's stream, which with two arguments or fewer is
                    // the stream inherited from the template.
                    _options.printStream.println("Using " + _options.commandsFilename + " for " + argument);
                }

                // add to set of AR instances

                arOptions.add(_options);
            }
            else {
                // new Central instance

                currentRcsProviderId++;

                // add to set of CentralGuiRunnables

                Path centralStatePath = Paths.get(cliTargetsFolder, argument + ".state");
                // Each Central instance keeps its state in "<targets-folder>/<argument>.state".
                CentralGuiRunnable centralGuiRunnable = new CentralGuiRunnable(argument, centralInfo, currentRcsProviderId, centralStatePath);
                // Only collected here; registration with CentralRcsProviders and thread start
                // happen after setup succeeds.
                centralGuiRunnables.add(centralGuiRunnable);
            }
        }

        // setup and probe all targets

        for (CentralGuiRunnable centralGuiRunnable : centralGuiRunnables) {
            // Central instances are set up, probed and saved one at a time in argument order,
            // before any thread starts. The first failure ends the process with status 1.
            try {
                // print without a newline, so the outcome completes the line, for example "Setting
                // up Central instance [name]: OK [state saved]".
                System.out.print("Setting up Central instance [" + centralGuiRunnable.getName() + "]: ");

                // set up
                String status = centralGuiRunnable.setup();
                // A null status means success; any other text is the error message printed before
                // the exit.
                if (status != null) {
                    System.out.println(status);
                    System.exit(1);
                }

                // probe
                int probeStatus = centralGuiRunnable.probe();
                // Only a negative probe status counts as failure; zero or positive prints OK.
                if (probeStatus < 0) {
                    System.out.println("probe failed. Please verify URL/credentials.");
                    System.exit(1);
                }
                else
                    System.out.print("OK");

                // save state
                int saveStatus = centralGuiRunnable.saveState();
                // A negative save status only ends the line without the state marker and does not
                // stop the run.
                if (saveStatus < 0)
                    System.out.println("");
                else
                    System.out.println(" [state saved]");
            }
            catch (Throwable t) {
                // A Throwable from any of the three steps is reported by its message alone and
                // ends the process.
                System.out.println(t.getMessage());
                System.exit(1);
            }
        }

        // start all CentralGuiRunnables

        for (CentralGuiRunnable centralGuiRunnable : centralGuiRunnables) {
            // Providers are registered before their threads start and before any recorder thread
            // starts, so RCS targets can look up their provider by id when they run. The Central
            // threads are not joined; System.exit at the end stops them.
            CentralRcsProviders.add(centralGuiRunnable);
            Thread t = new Thread(centralGuiRunnable);
            t.start();
        }

        // start all AirRecorderRunners

        List<AirRecorderRunnable> arRunners = new LinkedList<AirRecorderRunnable>();

        for (AirRecorderOptions arOption : arOptions) {
            // Device runners are built only now, after every Central provider has passed setup.
            AirRecorderRunnable r = new AirRecorderRunnable(arOption);
            Thread t = new Thread(r);
            r.setThread(t);
            arRunners.add(r);
        }

        // Counts device runners only; the Central GUI threads are not included.
        options.arContext.setAvailable(arRunners.size());

        // start all threads

        for (Iterator<AirRecorderRunnable> i = arRunners.iterator(); i.hasNext(); ) {
            AirRecorderRunnable arRunner = i.next();
            arRunner.getThread().start();
        }

        // wait for all threads to exit

        int exitCode = 0;

        for (Iterator<AirRecorderRunnable> i = arRunners.iterator(); i.hasNext(); ) {
            AirRecorderRunnable arRunner = i.next();
            try {
                // Only device runners are joined; their exit codes follow the same first-non-zero
                // rule as runArMultiple.
                arRunner.getThread().join();
                int ec = arRunner.getExitCode();
                if (exitCode == 0 && ec != 0)
                    exitCode = ec;
            }
            catch (InterruptedException e) {
                // nothing to do
            }
        }

        System.out.println("All done. Exiting");
        System.exit(exitCode);
    }

    // run CTB

    private static void runArCtb(String[] arguments, AirRecorderOptions options) {
        // The first argument names the Central API file; each further argument is a device class.
        // Two are needed so that at least one device class runs.
        if (arguments.length < 2) {
            // For example "api.props AP" is the minimum; "api.props" alone exits with status 1.
            System.out.println("Need at least two arguments.");
            System.exit(1);
        }

        // AR instances

        List<AirRecorderOptions> arOptions = new LinkedList<AirRecorderOptions>();

        // read Central API information to use for provider

        Properties centralInfo = readCentralAPIInformation(arguments[0]);
        // Null when the file is missing or unreadable, or lacks any of the five required API keys.
        if (centralInfo == null) {
            System.out.println("Central API information missing.");
            System.exit(1);
        }

        // The CTB provider keeps its state in "<arg>.capi2state", the same naming the CAPI2 runner
        // uses.
        Path ctbStatePath = Paths.get(cliTargetsFolder, arguments[0] + ".capi2state");
        // The provider is registered in CentralProviders before validation, so it is already
        // registered when a failed validation exits.
        CtbProvider ctbProvider = new CtbProvider(arguments[0], ctbStatePath, centralInfo);
        CentralProviders.addCtbProvider(ctbProvider);

        // validate CTB provider

        validateCapi2Provider("CTB", ctbProvider);

        // possible targets in Central

        Map<String, Long> supportedPlatforms = new HashMap<String, Long>();
        // Maps device class to controller flag. The keys are upper case and HashMap.get matches
        // exactly, so "ap" is rejected.
        supportedPlatforms.put("AP", Controller.FLAG_CTB_AP);
        supportedPlatforms.put("GW", Controller.FLAG_CTB_GW);
        supportedPlatforms.put("ACX", Controller.FLAG_CTB_ACX);
        supportedPlatforms.put("ASW", Controller.FLAG_CTB_ASW);

        // controller/central targets to run
        for (int argIndex = 1; argIndex < arguments.length; argIndex++) {
            String argument = arguments[argIndex];

            // Each device-class argument gets its own clone of the template.
            AirRecorderOptions _options = options.clone();

            String[] hostnameCommands = readHostnameCommands(argument);
            // For example "cmds@GW" gives class GW and commands file cmds.
            String deviceClass = hostnameCommands[0];
            // Device classes are matched case-sensitively against AP, GW, ACX and ASW, optionally
            // as "cmds@AP". The same class may appear more than once.
            Long flags = supportedPlatforms.get(deviceClass);

            if (flags == null) {
                // illegal device class
                System.out.println("Please use AP or GW or ASW or ACX.");
                System.exit(1);
            }

            String customCommands = hostnameCommands[1];

            // use CTB as pseudo-target
            _options.controller = new Controller("CTB-" + deviceClass, "ctb", 0, "", "", null, cliTimeout);
            // The pseudo-target is built directly rather than through readControllerInformation,
            // so there is no credential prompt and neither cliFlags nor the identity file is
            // applied; only the class flag is set.
            _options.controller.setFlags(flags);

            // setup print stream
            _options.printStream = System.out;
            // With more than one device class, each gets its own log named "<class>-<argument
            // index>". For example "AP-1" gives "air-recorder-AP-1-console.log".
            if (arguments.length > 2)
                _options.printStream = setupPrintStream(deviceClass + "-" + argIndex);

            // custom commands

            if (customCommands != null) {
                _options.commandsFilename = customCommands;
                _options.printStream.println("Using " + _options.commandsFilename + " for " + deviceClass);
            }

            // add to set of AR instances

            arOptions.add(_options);
        }

        // start all AirRecorderRunners

        List<AirRecorderRunnable> arRunners = new LinkedList<AirRecorderRunnable>();

        for (AirRecorderOptions arOption : arOptions) {
            AirRecorderRunnable r = new AirRecorderRunnable(arOption);
            Thread t = new Thread(r);
            r.setThread(t);
            arRunners.add(r);
        }

        // One runner per device-class argument, repeated classes included.
        options.arContext.setAvailable(arRunners.size());

        // start all threads

        for (Iterator<AirRecorderRunnable> i = arRunners.iterator(); i.hasNext(); ) {
            AirRecorderRunnable arRunner = i.next();
            arRunner.getThread().start();
        }

        // wait for all threads to exit

        int exitCode = 0;

        for (Iterator<AirRecorderRunnable> i = arRunners.iterator(); i.hasNext(); ) {
            AirRecorderRunnable arRunner = i.next();
            try {
                arRunner.getThread().join();
                int ec = arRunner.getExitCode();
                if (exitCode == 0 && ec != 0)
                    exitCode = ec;
            }
            catch (InterruptedException e) {
                // nothing to do
            }
        }

        System.out.println("All done. Exiting");
        System.exit(exitCode);
    }

    /**
     * setup() returns null on success or an error text. A negative probe() or any Throwable exits
     * with status 1. A negative saveState() only drops the "[state saved]" marker.
     */
    private static void validateCapi2Provider(String label, Capi2Provider capi2Provider) {
        try {
            // The line is left open for the outcome, for example "Setting up CTB provider [name]:
            // OK [state saved]".
            System.out.print("Setting up " + label + " provider [" + capi2Provider.getName() + "]: ");

            // set up
            String status = capi2Provider.setup();
            if (status != null) {
                System.out.println(status);
                System.exit(1);
            }

            // probe
            int probeStatus = capi2Provider.probe();
            if (probeStatus < 0) {
                System.out.println("probe failed. Please verify API credentials.");
                System.exit(1);
            }
            else
                System.out.print("OK");

            // save state
            int saveStatus = capi2Provider.saveState();
            if (saveStatus < 0)
                System.out.println("");
            else
                System.out.println(" [state saved]");
        }
        catch (Throwable t) {
            // Only the Throwable's message is printed, completing the open "Setting up" line.
            System.out.println(t.getMessage());
            System.exit(1);
        }
    }

    // run CAPI2EXEC

    private static void runArCapi2(String[] arguments, AirRecorderOptions options) {
        // CAPI2 runs against a single Central API file, with one pseudo-target "CAPI2-ALL" on the
        // main thread.
        if (arguments.length != 1) {
            // For example "api.props" works; no argument or two arguments exit with status 1.
            System.out.println("Need one argument.");
            System.exit(1);
        }

        // read Central API information to use for provider

        Properties centralInfo = readCentralAPIInformation(arguments[0]);
        // The same five-key check as in the CTB mode applies.
        if (centralInfo == null) {
            System.out.println("Central API information missing.");
            System.exit(1);
        }

        // State lives in "<targets-folder>/<arg>.capi2state", the same file the CTB provider and
        // the Central support actions use for the same argument.
        Path capi2StatePath = Paths.get(cliTargetsFolder, arguments[0] + ".capi2state");
        Capi2Provider capi2Provider = new Capi2Provider(arguments[0], capi2StatePath, centralInfo);
        // Registered globally before validation, like the CTB provider.
        CentralProviders.addCapi2Provider(capi2Provider);

        // validate CAPI provider

        validateCapi2Provider("CAPI2", capi2Provider);

        // use CAPI2 as pseudo-target

        int timeout = cliTimeout;
        // 60 is the -t default, so an unset timeout becomes 15 seconds for CAPI2. An explicit "-t
        // 60" is indistinguishable and also becomes 15.
        if (timeout == 60)
            timeout = 15; // 15 seconds is default
        // A pseudo-target with protocol "capi2", port 0, empty credentials and no enable password.
        // It is built directly, so cliFlags and the identity file are not applied.
        options.controller = new Controller("CAPI2-ALL", "capi2", 0, "", "", null, timeout);
        options.controller.setFlags(Controller.FLAG_CAPI2_ALL);

        // setup print stream
        options.printStream = System.out;

        // start CAPI2EXEC target
        
        options.arContext.setAvailable(1);
        // One runner on the main thread; its exit code becomes the process exit code.
        AirRecorderRunnable r = new AirRecorderRunnable(options);
        r.run();
        System.exit(r.getExitCode());
    }

    /**
     * Runs the same three steps for a Capi3Provider: a non-null setup status, a negative probe or
     * any Throwable prints a message and exits with status 1. A negative saveState only omits
     * "[state saved]", and the open "Setting up" line is completed by the outcome.
     */
    private static void validateCapi3Provider(String label, Capi3Provider capi3Provider) {
        try {
            System.out.print("Setting up " + label + " provider [" + capi3Provider.getName() + "]: ");

            // set up
            String status = capi3Provider.setup();
            if (status != null) {
                System.out.println(status);
                System.exit(1);
            }

            // probe
            int probeStatus = capi3Provider.probe();
            if (probeStatus < 0) {
                System.out.println("probe failed. Please verify API credentials.");
                System.exit(1);
            }
            else
                System.out.print("OK");

            // save state
            int saveStatus = capi3Provider.saveState();
            if (saveStatus < 0)
                System.out.println("");
            else
                System.out.println(" [state saved]");
        }
        catch (Throwable t) {
            System.out.println(t.getMessage());
            System.exit(1);
        }
    }

    // run CAPI3EXEC

    private static void runArCapi3(String[] arguments, AirRecorderOptions options) {
        // CAPI3 runs against a single Central API file, with one pseudo-target "CAPI3-ALL" on the
        // main thread.
        if (arguments.length != 1) {
            // The same single-argument rule as CAPI2.
            System.out.println("Need one argument.");
            System.exit(1);
        }

        // read Central API information to use for provider

        Properties centralInfo = readCentralAPIInformation(arguments[0]);
        if (centralInfo == null) {
            System.out.println("Central API information missing.");
            System.exit(1);
        }

        // CAPI3 uses its own ".capi3state" file, so it never shares a state file with the CAPI2 or
        // CTB providers.
        Path capi3StatePath = Paths.get(cliTargetsFolder, arguments[0] + ".capi3state");
        Capi3Provider capi3Provider = new Capi3Provider(arguments[0], capi3StatePath, centralInfo);
        CentralProviders.addCapi3Provider(capi3Provider);

        // validate CAPI3 provider

        validateCapi3Provider("CAPI3 (CNX)", capi3Provider);

        // use CAPI3 as pseudo-target

        int timeout = cliTimeout;
        // As for CAPI2, the default 60 becomes 15 seconds, and an explicit 60 is changed too.
        if (timeout == 60)
            timeout = 15; // 15 seconds is default

        // Pseudo-target "CAPI3-ALL" with protocol "capi3"; as for CAPI2, its only flag is
        // FLAG_CAPI3_ALL.
        options.controller = new Controller("CAPI3-ALL", "capi3", 0, "", "", null, timeout);
        options.controller.setFlags(Controller.FLAG_CAPI3_ALL);

        // setup print stream
        options.printStream = System.out;

        // start CAPI3EXEC target
        
        options.arContext.setAvailable(1);
        // Runs on the main thread, and the runner's exit code becomes the process exit code.
        AirRecorderRunnable r = new AirRecorderRunnable(options);
        r.run();
        System.exit(r.getExitCode());
    }

    // helper classes

    private static class ClusterMember {
        /**
         * One row of the discovered member table. The name is used for log naming, the IP as the
         * hostname, and master marks the row flagged as master or conductor. All three are set
         * only by the constructor.
         */
        private String name;
        private String ip;
        private boolean master;

        public ClusterMember(String name, String ip, boolean master) {
            this.name = name;
            this.ip = ip;
            this.master = master;
        }

        public String getName() {
            return name;
        }

        public String getIp() {
            return ip;
        }

        public boolean isMaster() {
            return master;
        }
    }

    // static methods

    private static PrintStream setupPrintStream(String argument) {
        try {
            String consoleFilename = "air-recorder-" + argument + "-console.log";
            System.out.println("Console output for " + argument + " in " + consoleFilename);
            // PrintStream(File) truncates an existing file, so a rerun overwrites the earlier
            // console log of the same target.
            return new PrintStream(new File(consoleFilename));
        }
        catch (FileNotFoundException e) {
            // If the file cannot be opened the target writes to the console, after the message
            // naming the file has already been printed.
            return System.out;
        }
    }

    /**
     * Tries the exact name first, then the name with ".txt" appended, and returns null when
     * neither exists. Names resolve against the working directory.
     */
    public static File checkFile(String filename) {
        // For example, when "commands" is missing and "commands.txt" exists, commands.txt is
        // returned; when both exist, the exact name wins.
        File f = new File(filename);
        if (! f.exists()) {
            f = new File(filename + ".txt");
            return (f.exists() ? f : null);
        }
        return f;
    }

    /**
     * Like checkFile, but resolved against the targets folder. The default "" resolves to the
     * current working directory.
     */
    public static File checkFileRelative(String filename) {
        // getAbsoluteFile makes a relative folder absolute against the working directory, so
        // "targets" becomes "<cwd>/targets".
        File baseDir = new File(cliTargetsFolder).getAbsoluteFile();
        File f = new File(baseDir, filename);
        if (! f.exists()) {
            f = new File(baseDir, filename + ".txt");
            return (f.exists() ? f : null);
        }
        return f;
    }

    // find a pair of expression quotes of any type

    public static String[] getBracedExpression(String line, String exprBegin, String exprEnd) {
        // Returns the text before the begin marker, between the markers, and after the end marker.
        // For "a${x}b" with "${" and "}": start=1, end=indexOf("}",3)=4, giving ["a","x","b"].
        // Null means no complete pair.
        int len = line.length();
        int start = line.indexOf(exprBegin);
        if (start == -1)
            return null;
        // A begin marker at the very end of the line has nothing after it, so no end marker can
        // follow.
        if (len <= start + exprBegin.length())
            return null;
        // The search starts after the begin marker and takes the first end marker. For "a{b{c}d}"
        // with "{" and "}", start=1 and end=5, giving ["a","b{c","d}"].
        int end = line.indexOf(exprEnd, start + exprBegin.length());
        if (end == -1)
            return null;
        String[] bracedExpressions = new String[3];
        bracedExpressions[0] = line.substring(0, start);
        bracedExpressions[1] = line.substring(start + exprBegin.length(), end);
        // When the end marker closes the line, the trailing part is "".
        if (len <= end + exprEnd.length())
            bracedExpressions[2] = "";
        else
            bracedExpressions[2] = line.substring(end + exprEnd.length());
        return bracedExpressions;
    }

    // convert time specification

    public static int toSeconds(String value) throws NumberFormatException {
        // Converts "90" to 90, "5m" to 300 and "2h" to 7200; callers catch NumberFormatException
        // and check the sign.
        int seconds;
        // The suffix is matched case-sensitively. "5M" reaches parseInt as "5M" and throws, as
        // does a bare "m", which leaves "" to parse.
        if (value.endsWith("m"))
            seconds = Integer.parseInt(value.substring(0, value.length() - 1)) * 60;
        else if (value.endsWith("h"))
            seconds = Integer.parseInt(value.substring(0, value.length() - 1)) * 60 * 60;
        else {
            // Plain numbers are seconds; "-5" passes through as -5, and each caller applies its
            // own lower bound.
            seconds = Integer.parseInt(value);
        }
        return seconds;
    }
    
    // CLI parsing/checking

    private static void createCommandLineOptions() {
        // Options built with Option.builder() and no name are long-only. The short forms are -c,
        // -e, -h, -i, -p, -r, -t, -u and -z.
        options = new Options();
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_RECORDER)
                .desc("AMON recorder")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_STORE)
                .desc("AMON store (csv and/or jsonl and/or kairosdb and/or zmq)")
                .hasArg()
                .argName("csv,jsonl,kairosdb,zmq")
                .type(String.class)
                .build());
        // Parsed by parseAmonDropMessages, for example "3,10-12".
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_DROP_MESSAGES)
                .desc("Message numbers to drop, #[,#][,#-#]")
                .hasArg()
                .argName("drop-list")
                .type(String.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_ENABLE_SEQUENCE_CHECK)
                .desc("enable AMON sequence number checking")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_KAIROSDB_HOSTNAME)
                .desc("KairosDB hostname (default: " + cliAmonKairosDbHostname + ")")
                .hasArg()
                .argName("hostname")
                .type(String.class)
                .build());
        // The type set on numeric options is not used for conversion. parseCommandLine reads every
        // value as a String, then converts and range-checks it itself.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_KAIROSDB_PORT)
                .desc("KairosDB port (default: " + cliAmonKairosDbPort + ")")
                .hasArg()
                .argName("port")
                .type(Integer.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_MAPPERS_FILE)
                .argName("mappers-file")
                .type(String.class)
                .hasArg()
                .desc("AMON mappers file (amon-mappers or amon-mappers.txt)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_MAPPER_CONFIG_EXPORT)
                .argName("prefix")
                .type(String.class)
                .hasArg()
                .desc("Export AMON mapper configuration files using prefix")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_MAPPER_INFO)
                .desc("Print AMON mapper information")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_PACKET_QUEUE_SIZE)
                .desc("AMON packet queue size (default: " + cliAmonPacketQueueSize + ")")
                .hasArg().argName("count")
                .type(Integer.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_PROCESSING_THREADS)
                .desc("AMON processing threads (default: " + cliAmonProcessingThreads + ")")
                .hasArg()
                .argName("# threads")
                .type(Integer.class)
                .build());
        // Shows 1048576/(1024*1024) = 1, so the help reads "1 MB)".
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_RECEIVE_BUFFER_SIZE)
                .desc("AMON receive buffer size (default: " + (cliAmonReceiveBufferSize/(1024*1024) + " MB)"))
                .hasArg()
                .argName("bytes")
                .type(Integer.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_RESOLVE_ENUMS)
                .desc("AMON resolving of numeric values to names (default: disabled)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_SCRIPTS)
                .argName("scripts-file")
                .type(String.class)
                .hasArg()
                .desc("AMON scripts file (amon-scripts or amon-scripts.txt)")
                .build());

        // This is built from the enabled defaults before parseCommandLine changes the map, which
        // is why createCommandLineOptions runs first in main. substring(1) drops the leading comma
        // and needs at least one group enabled by default. HashMap order makes the listed order
        // unspecified.
        String groupList = "";
        for (String groupName : cliAmonTsdbGroups.keySet())
            if (cliAmonTsdbGroups.get(groupName) == true)
                groupList += "," + groupName;
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_SOCKETS)
                .desc("AMON sockets (default: udp:8211,udp:8209)")
                .hasArg().argName("amon-sockets").type(String.class)
                .build());
        // The default list in the help comes from groupList, built above from the static-block
        // defaults.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_TSDB_GROUPS)
                .argName("group list")
                .type(String.class)
                .hasArg()
                .desc("AMON group list or all (default: " + groupList.substring(1) + ")")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_TSDB_CONFIG_EXPORT)
                .argName("tsdb-config-file")
                .type(String.class)
                .hasArg()
                .desc("TSDB configuration file")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_TSDB_CONFIG_FILE)
                .argName("tsdb-config-file")
                .type(String.class)
                .hasArg()
                .desc("TSDB configuration file")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AMON_WLBS)
                .argName(CLI_OPT_AMON_WLBS)
                .type(String.class)
                .hasArg()
                .desc("AMON WLBS: source-ip or round-robin (default: source-ip)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_AP)
                .argName(CLI_OPT_AP)
                .desc("AOS8 CAP")
                .build());
        // These platform options declare a type but no argument, so they are plain flags.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_ARUBA_OSCX)
                .argName(CLI_OPT_ARUBA_OSCX)
                .type(String.class)
                .desc("ArubaOS-CX")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_ARUBA_OSCX_SHELL)
                .argName(CLI_OPT_ARUBA_OSCX_SHELL)
                .type(String.class)
                .desc("ArubaOS-CX: enter shell")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_ARUBA_SWITCH)
                .argName(CLI_OPT_ARUBA_SWITCH)
                .type(String.class)
                .desc("Aruba Switch (former ProCurve)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_ASW_EDOMTSET)
                .argName(CLI_OPT_ASW_EDOMTSET)
                .type(String.class)
                .desc("Aruba Switch: enter edomtset")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_ASW_DIAGLEVEL_SUPPORT)
                .argName(CLI_OPT_ASW_DIAGLEVEL_SUPPORT)
                .type(String.class)
                .desc("Aruba Switch: enable diagnostic-level support")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_CAPI2)
                .argName(CLI_OPT_CAPI2)
                .desc("Central API 2.0")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_CAPI3)
                .argName(CLI_OPT_CAPI3)
                .desc("Central API 3.0 (CNX)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_CENTRAL)
                .argName(CLI_OPT_CENTRAL)
                .desc("Central")
                .build());
        // With hasArgs and "," as value separator, "--central-group a,b --central-group c" yields
        // a, b and c.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_CENTRAL_GROUP)
                .argName(CLI_OPT_CENTRAL_GROUP)
                .desc("Central group(s) (specify multiple times or use comma separated groups)")
                .hasArgs()
                .valueSeparator(',')
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_CENTRAL_LABEL)
                .argName(CLI_OPT_CENTRAL_LABEL)
                .desc("Central label(s) (specify multiple times or use comma separated labels)")
                .hasArgs()
                .valueSeparator(',')
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_CENTRAL_SITE)
                .argName(CLI_OPT_CENTRAL_SITE)
                .desc("Central site(s) (specify multiple times or use comma separated sites)")
                .hasArgs()
                .valueSeparator(',')
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_CLUSTER)
                .argName(CLI_OPT_CLUSTER)
                .desc("run on all cluster members (AOS: show switches, IAP: show aps)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_CLUSTER_USE_IP)
                .argName(CLI_OPT_CLUSTER_USE_IP)
                .desc("use IP address for naming cluster log files")
                .build());
        // -c is the short form; parseCommandLine checks that the named file exists, with the
        // ".txt" fallback.
        options.addOption(Option.builder("c")
                .longOpt(CLI_OPT_COMMANDS)
                .argName("commands-file")
                .type(String.class)
                .hasArg()
                .desc("commands file (commands or commands.txt)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_COMWARE)
                .argName(CLI_OPT_COMWARE)
                .type(String.class)
                .desc("Comware")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_COMWARE_SYSTEM_VIEW)
                .argName(CLI_OPT_COMWARE_SYSTEM_VIEW)
                .type(String.class)
                .desc("Comware: enter system-view")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_COMWARE_PROBE)
                .argName(CLI_OPT_COMWARE_PROBE)
                .type(String.class)
                .desc("Comware: enter probe")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_COMWARE_HIDE)
                .argName(CLI_OPT_COMWARE_HIDE)
                .type(String.class)
                .desc("Comware: enter _hide")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_CTB)
                .argName(CLI_OPT_CTB)
                .desc("Central Toolbox")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_DEBUG)
                .desc("debug")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_DISABLE_FAST_LOGIN)
                .desc("disable fast login")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_DROPBOX_CHUNK256K)
                .desc("Dropbox chunk size 256KB")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_DROPBOX_CHUNK1M)
                .desc("Dropbox chunk size 1MB")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_DROPBOX_CHUNK4M)
                .desc("Dropbox chunk size 4MB (default)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_DROPBOX_CHUNK16M)
                .desc("Dropbox chunk size 16MB")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_DROPBOX_CHUNK64M)
                .desc("Dropbox chunk size 64MB")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_DROPBOX_UPLOAD)
                .desc("Dropbox upload")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_DROPBOX_AUTHZ)
                .desc("Dropbox authorization token")
                .type(String.class)
                .hasArg()
                .argName("token")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_DROPBOX_FOLDER)
                .desc("Dropbox target folder")
                .type(String.class)
                .hasArg()
                .argName("folder")
                .build());
        // -e also supplies the Central workspace when a login Central file has none.
        options.addOption(Option.builder("e")
                .longOpt(CLI_OPT_ENABLE_PASSWORD)
                .argName(CLI_OPT_ENABLE_PASSWORD)
                .type(String.class)
                .hasArg()
                .desc("enable password")
                .build());
        // Declared as String so that toSeconds can accept the m and h suffixes.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_HEARTBEAT_INTERVAL)
                .desc("heartbeat interval (default: 0 seconds, 0: disable)")
                .hasArg().argName("heartbeat-interval")
                .type(String.class)
                .build());
        options.addOption(Option.builder("h")
                .longOpt(CLI_OPT_HELP)
                .desc("help")
                .build());
        // -i has no long form and no value; the path is derived from HOME, or from HOMEDRIVE plus
        // HOMEPATH.
        options.addOption(Option.builder(CLI_OPT_IDENTITY_DEFAULT)
                .desc("use identity file ~/.ssh/id_rsa")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_IDENTITY_FILE)
                .argName(CLI_OPT_IDENTITY_FILE)
                .type(String.class)
                .hasArg()
                .desc("ssh identity file")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_INSTANT_VC)
                .argName(CLI_OPT_INSTANT_VC)
                .desc("AOS8 IAP or AOS10 AP")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_INSTANT_SUPPORT_MODE)
                .argName(CLI_OPT_INSTANT_SUPPORT_MODE)
                .desc("Instant: enter support mode")
                .build());
        // Expanded by parseIpRanges into single addresses, which runArMultiple appends after the
        // positional targets.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_IP_RANGE)
                .argName(CLI_OPT_IP_RANGE)
                .type(String.class)
                .hasArg()
                .desc("Targets as IP range(s), a.b.c.d-e[,f.g.h.i-j]")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_KAFKA_PROPERTIES)
                .argName(CLI_OPT_KAFKA_PROPERTIES)
                .type(String.class)
                .hasArg()
                .desc("Kafka properties file")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_LABEL)
                .argName(CLI_OPT_LABEL)
                .type(String.class)
                .hasArg()
                .desc("Label (JSON/ZMQ) (default: " + CLI_OPT_LABEL_AOS_DEFAULT + " --" + CLI_OPT_INSTANT_VC + ": " + CLI_OPT_LABEL_IAP_DEFAULT + " --" + CLI_OPT_MSR + ": " +CLI_OPT_LABEL_MSR_DEFAULT + " --" + CLI_OPT_COMWARE + ": "  + CLI_OPT_LABEL_COMWARE_DEFAULT + " --" + CLI_OPT_ARUBA_SWITCH + ": "  + CLI_OPT_LABEL_ASW_DEFAULT + ")")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_LEGACY_SSH)
                .desc("legacy ssh")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_LOG_DIR)
                .argName(CLI_OPT_LOG_DIR)
                .type(String.class)
                .hasArg()
                .desc("log directory (default: current directory)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_LOG_FILE)
                .argName(CLI_OPT_LOG_FILE)
                .type(String.class)
                .hasArg()
                .desc("log file")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_LOG_STORE)
                .desc("log store (file and/or zmq and/or kafka)")
                .hasArg().argName("file,zmq,kafka")
                .type(String.class)
                .build());
        // Declared Long, but the value is parsed with Integer.parseInt and checked against 0..450.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_MAX_LOG_SIZE)
                .desc("maximum log file size in Mbytes (unlimited: 0, default: 100)")
                .hasArg().argName("max-log-size")
                .type(Long.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_MSR)
                .argName(CLI_OPT_MSR)
                .desc("MSR")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_NMEA_PORT)
                .argName(CLI_OPT_NMEA_PORT)
                .type(String.class)
                .hasArg()
                .desc("NMEA port")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_NO_LOCAL_TIMING)
                .desc("disable local timing")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_NO_TRIGGER_RESULT)
                .desc("don't log trigger result")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_ORIGIN)
                .argName(CLI_OPT_ORIGIN)
                .type(String.class)
                .hasArg()
                .desc("Origin")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_REMOTE_TIMING)
                .desc("enable remote timing")
                .build());
        options.addOption(Option.builder("p")
                .longOpt(CLI_OPT_PASSWORD)
                .argName(CLI_OPT_PASSWORD)
                .type(String.class)
                .hasArg()
                .desc("password")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_PLACEHOLDERS)
                .argName("placeholders-file")
                .type(String.class)
                .hasArg()
                .desc("placeholders file (placeholders or placeholders.txt)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_PORT)
                .desc("port (ssh(22), telnet(23), https(4343))")
                .hasArg().argName("port")
                .type(Integer.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_POST_COMMAND_DELAY)
                .desc("post command delay in ms (0 ms)")
                .hasArg()
                .argName(CLI_OPT_POST_COMMAND_DELAY)
                .type(Integer.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_PRINT_VARIABLE)
                .desc("print variable values")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_PROBE_CONNECTION)
                .desc("probe device before sending any command")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_PROTOCOL)
                .desc("protocol: ssh, telnet or https (default: ssh)")
                .hasArg()
                .argName(CLI_OPT_PROTOCOL)
                .type(String.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_QUIT_AFTER)
                .desc("exit after delay (default: wait until all commands completed)")
                .hasArg()
                .argName("quit-after-delay")
                .type(String.class)
                .build());
        // Both multiplexing options are plain flags that call CentralRcsConnectorSelector during
        // parsing.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_RCS_MUX_ON)
                .desc("enable RCS multiplexing (default: disable)")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_RCS_MUX_OFF)
                .desc("disable RCS multiplexing (default: disable)")
                .build());
        options.addOption(Option.builder("r")
                .longOpt(CLI_OPT_REPORTING_INTERVAL)
                .desc("reporting interval (10 seconds, 0: disable)")
                .hasArg()
                .argName(CLI_OPT_REPORTING_INTERVAL)
                .type(String.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_SUPPORT_ACTION_GST)
                .desc("Support: get show tech-support")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_SUPPORT_ACTION_GTC)
                .desc("Support: get tar crash")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_SUPPORT_ACTION_GTL)
                .desc("Support: get tar logs")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_SUPPORT_ACTION_GTLT)
                .desc("Support: get tar logs tech")
                .build());
        // The value is split at commas without trimming, for example "a.log,b.log".
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_SUPPORT_ACTION_DF)
                .desc("Support: download file(s)")
                .hasArg()
                .argName("filename[,filename]")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_SUPPORT_MODE_PROPERTIES)
                .desc("Support mode properties (default: " + cliSupportModePropertiesFile + ")")
                .hasArg()
                .argName("filename")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_TAC_UPLOAD)
                .desc("TAC upload")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_TAC_UPLOAD_PREFIX)
                .desc("TAC upload prefix (default: " + CLI_OPT_TAC_UPLOAD_PREFIX_DEFAULT + ")")
                .type(String.class)
                .hasArg()
                .argName(CLI_OPT_TAC_UPLOAD_PREFIX)
                .build());
        // The --caseid option is added in the same statement, right after this builder.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_TAC_AUTHZ)
                .desc("TAC authorization token")
                .type(String.class)
                .hasArg()
                .argName("token")
                .build());        options.addOption(Option.builder()
                .longOpt(CLI_OPT_TAC_CASEID)
                .desc("TAC Case ID")
                .type(String.class)
                .hasArg()
                .argName("id")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_TAC_URL)
                .desc("TAC URL")
                .type(String.class)
                .hasArg()
                .argName("URL")
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_TARGETS_FOLDER)
                .argName(CLI_OPT_TARGETS_FOLDER)
                .type(String.class)
                .hasArg()
                .desc("targets folder (default: current directory)")
                .build());
        // -t accepts m and h suffixes, so "2m" is 120 seconds.
        options.addOption(Option.builder("t")
                .longOpt(CLI_OPT_TIMEOUT)
                .desc("timeout (60 seconds)")
                .hasArg().argName(CLI_OPT_TIMEOUT)
                .type(String.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_USER_LOG)
                .desc("user log file")
                .hasArg().argName("file")
                .type(String.class)
                .build());
        options.addOption(Option.builder("u")
                .longOpt(CLI_OPT_USERNAME)
                .desc("username")
                .hasArg().argName(CLI_OPT_USERNAME)
                .type(String.class)
                .build());
        // Takes a value, enable or disable, rather than acting as a flag.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_VARIABLE_AUTO_QUOTE)
                .desc("auto-quote variable values (default: disable")
                .hasArg().argName(CLI_OPT_VARIABLE_AUTO_QUOTE)
                .type(String.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_VERSION_HINT)
                .desc("version hint")
                .hasArg().argName(CLI_OPT_VERSION_HINT)
                .type(String.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_XML_CONVERSION)
                .desc("XML conversion: none, json, text (default: text)")
                .hasArg().argName("conversion")
                .type(String.class)
                .build());
        // -z builds the zip during parsing and ends the process.
        options.addOption(Option.builder("z")
                .longOpt(CLI_OPT_ZIP_FILE)
                .desc("zip file with all log files")
                .hasArg().argName(CLI_OPT_ZIP_FILE)
                .type(String.class)
                .build());
        // Declared Long but parsed with Integer.parseInt; the help shows 1048576/(1024*1024) = 1
        // MB.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_ZMQ_HWM)
                .desc("ZeroMQ HWM (default: " + (cliZmqHwm/(1024*1024)) + " MB)")
                .hasArg().argName("bytes")
                .type(Long.class)
                .build());
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_ZMQ_PATTERN)
                .desc("ZeroMQ pattern (default: pub(AMON)/push(LOG))")
                .hasArg().argName("pub|push")
                .type(String.class)
                .build());
        // 0 is rejected, so 0 left in cliZmqPort reliably means "not given" for main's per-mode
        // defaults.
        options.addOption(Option.builder()
                .longOpt(CLI_OPT_ZMQ_PORT)
                .desc("ZeroMQ port (default: 5555(AMON)/5556(LOG))")
                .hasArg().argName("port")
                .type(Integer.class)
                .build());
    }

    // parse command line
    
    private static String[] parseCommandLine(String[] args) {
        String[] arguments = new String[0];
        // DefaultParser reads long options after "--" and short ones after "-", and throws
        // ParseException for an unknown option or a missing value.
        CommandLineParser parser = new DefaultParser();
        try {
            // Options are applied in the fixed order of the checks below, not in command-line
            // order. Later checks override earlier ones: --label wins over the platform default
            // labels, -u/-p/-e win over the blanks set by --ap and friends, --protocol wins over
            // the ssh forced by --comware/--instant, and --identity-file wins over -i. Options
            // that act and exit (mapper export or info, TSDB export, --help, --zip-file) run
            // before anything checked after them.
            CommandLine line = parser.parse(options, args);

            if (line.hasOption(CLI_OPT_AMON_RECORDER))
                cliAmonRecorder = true;
            // The AMON store is a bit mask: csv 1, kairosdb 2, zmq 4, jsonl 8. For example
            // "csv,zmq" gives 5. It is reset to 0 first so that giving the option replaces the csv
            // default instead of adding to it.
            if (line.hasOption(CLI_OPT_AMON_STORE)) {
                // split(",") does not trim, so "csv, zmq" yields " zmq", which fails the check
                // below.
                String[] _amonStore = line.getOptionValue(CLI_OPT_AMON_STORE).split(",");
                cliAmonStore = 0;
                for (String amonStore : _amonStore) {
                    if (amonStore.equals("csv"))
                        cliAmonStore |= 1;
                    if (amonStore.equals("jsonl"))
                        cliAmonStore |= 8;
                    if (amonStore.equals("kairosdb"))
                        cliAmonStore |= 2;
                    if (amonStore.equals("zmq"))
                        cliAmonStore |= 4;
                    if (! (amonStore.equals("csv") || amonStore.equals("jsonl") || amonStore.equals("kairosdb") || amonStore.equals("zmq")))
                        printHelp("Option: " + CLI_OPT_AMON_STORE + ": " + amonStore + ": must be csv or jsonl or kairosdb or zmq");
                }
            }
            if (line.hasOption(CLI_OPT_AMON_DROP_MESSAGES)) {
                String amonDropMessages = line.getOptionValue(CLI_OPT_AMON_DROP_MESSAGES);
                // Builds the 256-entry drop table and prints the selected ids; bad input exits
                // with status 1.
                cliAmonDropMessageById = parseAmonDropMessages(amonDropMessages);
            }
            if (line.hasOption(CLI_OPT_AMON_ENABLE_SEQUENCE_CHECK))
                cliAmonEnableSequenceCheck = true;
            if (line.hasOption(CLI_OPT_AMON_MAPPERS_FILE)) {
                cliAmonMappersFilename = line.getOptionValue(CLI_OPT_AMON_MAPPERS_FILE);
                // checkFile also accepts the name with ".txt"; the stored name stays as typed, and
                // main resolves it again with checkFile.
                if (checkFile(cliAmonMappersFilename) == null)
                    printHelp("Option: " + CLI_OPT_AMON_MAPPERS_FILE + ": " + cliAmonMappersFilename + ": does not exist");
            }
            // Every mapper is exported to "<prefix><name><suffix>". The process stops before
            // writing over an existing file and exits once all exports are done.
            if (line.hasOption(CLI_OPT_AMON_MAPPER_CONFIG_EXPORT)) {
                String exportPrefix = line.getOptionValue(CLI_OPT_AMON_MAPPER_CONFIG_EXPORT);
                String[] mapperNames = AmonMapper.getMapperNames();
                for (String mapperName : mapperNames) {
                    // For example prefix "cfg-" and mapper "x" give "cfg-x" followed by the mapper
                    // suffix.
                    String exportFilename = exportPrefix + mapperName + AmonMapper.MAPPER_SUFFIX;
                    // checkFile also matches the name with ".txt" appended. The first existing
                    // target stops the run, after any earlier mappers have already been written.
                    if (checkFile(exportFilename) != null)
                        printHelp("Option: " + CLI_OPT_AMON_MAPPER_CONFIG_EXPORT + ": " + exportFilename + ": already exists");
                    try {
                        AmonMapper.exportMapperConfig(exportFilename, mapperName);
                        System.out.println("AMON mapper config for: " + mapperName + " exported to: " + exportFilename);
                    }
                    catch (IOException e) {
                        System.out.println("Unable to export AMON mapper config to: " + exportFilename);
                        System.exit(1);
                    }
                }
                System.exit(0);
            }
            if (line.hasOption(CLI_OPT_AMON_MAPPER_INFO)) {
                String[] mapperNames = AmonMapper.getMapperNames();
                for (String mapperName : mapperNames) {
                    // Each mapper is constructed by name only to read its compatibility lists.
                    AmonMapper amonMapper = new AmonMapper(mapperName);
                    System.out.print("Mapper: [" + mapperName + "] compatible with: ");
                    String[] compatibleWith = amonMapper.getCompatibleWith();
                    for (String w : compatibleWith)
                        System.out.print(w + " ");
                    String[] compatibleExcept = amonMapper.getCompatibleExcept();
                    if (compatibleExcept.length > 0) {
                        System.out.print("except: ");
                        for (String e : compatibleExcept)
                            System.out.print(e + " ");
                    }
                    System.out.println();
                }
                System.exit(0);
            }
            if (line.hasOption(CLI_OPT_AMON_KAIROSDB_HOSTNAME))
                cliAmonKairosDbHostname = line.getOptionValue(CLI_OPT_AMON_KAIROSDB_HOSTNAME);
            if (line.hasOption(CLI_OPT_AMON_KAIROSDB_PORT)) {
                String kairosdbPort = line.getOptionValue(CLI_OPT_AMON_KAIROSDB_PORT);
                try {
                    // For example "4242" is accepted, "x" fails parseInt, and 0 or 70000 fail the
                    // range check.
                    cliAmonKairosDbPort = Integer.parseInt(kairosdbPort);
                }
                catch (NumberFormatException e) {
                    // printHelp exits, so the range check below only runs with a parsed number;
                    // the same holds for every parse-and-check block in this method.
                    printHelp("Option: " + CLI_OPT_AMON_KAIROSDB_PORT + ": " + kairosdbPort + ": not a number");
                }
                if (cliAmonKairosDbPort <= 0 || cliAmonKairosDbPort >= 65536)
                    printHelp("Option: " + CLI_OPT_AMON_KAIROSDB_PORT + ": " + kairosdbPort + ": must be > 0 and < 65536");
            }
            if (line.hasOption(CLI_OPT_AMON_PACKET_QUEUE_SIZE)) {
                String amonPacketQueueSize = line.getOptionValue(CLI_OPT_AMON_PACKET_QUEUE_SIZE);
                try {
                    cliAmonPacketQueueSize = Integer.parseInt(amonPacketQueueSize);
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_AMON_PACKET_QUEUE_SIZE + ": " + amonPacketQueueSize + ": not a number");
                }
                if (cliAmonPacketQueueSize <= 0 || cliAmonPacketQueueSize > 8192)
                    printHelp("Option: " + CLI_OPT_AMON_PACKET_QUEUE_SIZE + ": " + amonPacketQueueSize + ": must be > 0 and <= 8192");
            }
            if (line.hasOption(CLI_OPT_AMON_PROCESSING_THREADS)) {
                String amonProcessingThreads = line.getOptionValue(CLI_OPT_AMON_PROCESSING_THREADS);
                try {
                    cliAmonProcessingThreads = Integer.parseInt(amonProcessingThreads);
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_AMON_PROCESSING_THREADS + ": " + amonProcessingThreads + ": not a number");
                }
                if (cliAmonProcessingThreads <= 0 || cliAmonProcessingThreads > 16)
                    printHelp("Option: " + CLI_OPT_AMON_PROCESSING_THREADS + ": " + amonProcessingThreads + ": must be > 0 and <= 16");
            }
            if (line.hasOption(CLI_OPT_AMON_RECEIVE_BUFFER_SIZE)) {
                String amonReceiveBufferSize = line.getOptionValue(CLI_OPT_AMON_RECEIVE_BUFFER_SIZE);
                try {
                    cliAmonReceiveBufferSize = Integer.parseInt(amonReceiveBufferSize);
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_AMON_RECEIVE_BUFFER_SIZE + ": " + amonReceiveBufferSize + ": not a number");
                }
                // The upper limit is 16*1024*1024 = 16777216 bytes.
                if (cliAmonReceiveBufferSize <= 0 || cliAmonReceiveBufferSize > 16*1024*1024)
                    printHelp("Option: " + CLI_OPT_AMON_RECEIVE_BUFFER_SIZE + ": " + amonReceiveBufferSize + ": must be > 0 and <= 16 Mb");
            }
            if (line.hasOption(CLI_OPT_AMON_RESOLVE_ENUMS))
                cliAmonResolveEnums = true;
            if (line.hasOption(CLI_OPT_AMON_SCRIPTS)) {
                cliAmonScriptsFilename = line.getOptionValue(CLI_OPT_AMON_SCRIPTS);
                if (checkFile(cliAmonScriptsFilename) == null)
                    printHelp("Option: " + CLI_OPT_AMON_SCRIPTS + ": " + cliAmonScriptsFilename + ": does not exist");
            }
            // Each entry must be "udp:<port>" with a port from 1 to 65535, and entries are
            // appended to the socket list.
            if (line.hasOption(CLI_OPT_AMON_SOCKETS)) {
                String _amonSockets = line.getOptionValue(CLI_OPT_AMON_SOCKETS);
                String[] amonSockets = _amonSockets.split(",");
                // split drops trailing empty strings, so a value of only commas gives an empty
                // array and lands here. An empty value gives one empty entry, which fails the
                // udp:<port> check below.
                if (amonSockets == null || amonSockets.length == 0)
                    printHelp("Option: " + CLI_OPT_AMON_SOCKETS + ": must be a comma separated list of AMON sockets (udp:<port>)");
                for (String amonSocket : amonSockets) {
                    String[] amonSocketSplit = amonSocket.split(":");
                    // For example "udp" or "udp:1:2" does not have exactly two parts and prints
                    // help.
                    if (amonSocketSplit == null || amonSocketSplit.length != 2)
                        printHelp("Option: " + CLI_OPT_AMON_SOCKETS + ": " + amonSocket + " must be udp:<port>");
                    int amonPort = -1;
                    try {
                        amonPort = Integer.parseInt(amonSocketSplit[1]);
                    }
                    catch (NumberFormatException e) {
                        printHelp("Option: " + CLI_OPT_AMON_SOCKETS + ": " + amonSocketSplit[1] + ": not a number");
                    }
                    if (amonPort <= 0 || amonPort >= 65536)
                        printHelp("Option: " + CLI_OPT_AMON_SOCKETS + ": " + amonPort + ": must be > 0 and < 65536");
                    String amonProtocol = amonSocketSplit[0];
                    // The protocol is compared case-sensitively, so "UDP:8211" is rejected.
                    if (! amonProtocol.equals("udp"))
                        printHelp("Option: " + CLI_OPT_AMON_SOCKETS + ": " + amonProtocol + ": must be udp");
                    cliAmonSockets.add(new AmonSocket(amonProtocol, amonPort));
                }
            }
            // --amon-tsdb-groups disables every default group first, so only the listed names are
            // enabled. Names are trimmed, and unknown names are added with a warning. "all"
            // enables every group known at that point, including unknown names added earlier, and
            // entries after it are ignored.
            if (line.hasOption(CLI_OPT_AMON_TSDB_GROUPS)) {
                // Putting an existing key only replaces its value, which is not a structural
                // change, so iterating keySet while doing it is allowed.
                for (String groupName : cliAmonTsdbGroups.keySet())
                    cliAmonTsdbGroups.put(groupName, false);
                String[] _amonTsdbGroups = line.getOptionValue(CLI_OPT_AMON_TSDB_GROUPS).split(",");
                for (String amonTsdbGroup : _amonTsdbGroups) {
                    // For example "radio, vap" enables radio and vap and nothing else.
                    amonTsdbGroup = amonTsdbGroup.trim();
                    if (amonTsdbGroup.equalsIgnoreCase("all")) {
                        for (String groupName : cliAmonTsdbGroups.keySet())
                            cliAmonTsdbGroups.put(groupName, true);
                        break;
                    }
                    if (! cliAmonTsdbGroups.containsKey(amonTsdbGroup))
                        System.out.println("WARNING: " + "AMON TSDB group: [" + amonTsdbGroup + "] unknown. Enabling anyways.");
                    // An unknown name becomes a new key in the map that the recorder options
                    // receive.
                    cliAmonTsdbGroups.put(amonTsdbGroup, true);
                }
            }
            // The export refuses an existing target, including one that only exists with ".txt"
            // appended, and exits after writing.
            if (line.hasOption(CLI_OPT_AMON_TSDB_CONFIG_EXPORT)) {
                String exportFilename = line.getOptionValue(CLI_OPT_AMON_TSDB_CONFIG_EXPORT);
                if (checkFile(exportFilename) != null)
                    printHelp("Option: " + CLI_OPT_AMON_TSDB_CONFIG_EXPORT + ": " + exportFilename + ": already exists");
                try {
                    AbstractTsdbWriter.exportTsdbConfig(exportFilename);
                    System.out.println("TSDB config exported to: " + exportFilename);
                    System.exit(0);
                }
                catch (IOException e) {
                    System.out.println("Unable to export TSDB config to: " + exportFilename);
                    System.exit(1);
                }
            }
            if (line.hasOption(CLI_OPT_AMON_TSDB_CONFIG_FILE)) {
                cliAmonTsdbConfigFilename = line.getOptionValue(CLI_OPT_AMON_TSDB_CONFIG_FILE);
                if (checkFile(cliAmonTsdbConfigFilename) == null)
                    printHelp("Option: " + CLI_OPT_AMON_TSDB_CONFIG_FILE + ": " + cliAmonTsdbConfigFilename + ": does not exist");
            }
            if (line.hasOption(CLI_OPT_AMON_WLBS)) {
                String amonWlbs = line.getOptionValue(CLI_OPT_AMON_WLBS);
                // Compared case-sensitively, so "Round-Robin" is rejected.
                if (amonWlbs.equals(CLI_OPT_AMON_WLBS_SOURCE_IP))
                    cliAmonWlbs = 0;
                else
                    if (amonWlbs.equals(CLI_OPT_AMON_WLBS_ROUND_ROBIN))
                        cliAmonWlbs = 1;
                    else
                        printHelp("Option: " + CLI_OPT_AMON_WLBS + ": " + amonWlbs + ": must be " + CLI_OPT_AMON_WLBS_SOURCE_IP + " or " + CLI_OPT_AMON_WLBS_ROUND_ROBIN);
            }
            if (line.hasOption(CLI_OPT_AP)) {
                cliFlags |= Controller.FLAG_AP;
                // Blank strings rather than null, so readControllerInformation does not prompt for
                // these credentials. The blank enable password is then turned into null there,
                // which means "assume enable mode".
                cliUsername = "";
                cliPassword = "";
                cliEnablePassword = "";
            }
            if (line.hasOption(CLI_OPT_ARUBA_OSCX)) {
                cliFlags |= Controller.FLAG_ARUBA_OSCX;
                cliLabel = CLI_OPT_LABEL_ACX_DEFAULT;
                // A blank enable password suppresses the enable-password prompt, and it is later
                // treated as no enable password. An explicit -e is handled further down and still
                // overrides it.
                cliEnablePassword = "";
            }
            if (line.hasOption(CLI_OPT_ARUBA_OSCX_SHELL))
                cliFlags |= Controller.FLAG_ARUBA_OSCX_SHELL;
            if (line.hasOption(CLI_OPT_ARUBA_SWITCH)) {
                cliFlags |= Controller.FLAG_ARUBA_SWITCH;
                cliLabel = CLI_OPT_LABEL_ASW_DEFAULT;
                cliEnablePassword = "";
            }
            if (line.hasOption(CLI_OPT_ASW_EDOMTSET))
                cliFlags |= Controller.FLAG_ASW_EDOMTSET;
            if (line.hasOption(CLI_OPT_ASW_DIAGLEVEL_SUPPORT))
                cliFlags |= Controller.FLAG_ASW_DIAGLEVEL_SUPPORT;
            // Mode flags are only recorded here; main later checks that at most one Central mode
            // is set.
            if (line.hasOption(CLI_OPT_CAPI2))
                cliCapi2 = true;
            if (line.hasOption(CLI_OPT_CAPI3))
                cliCapi3 = true;
            if (line.hasOption(CLI_OPT_CENTRAL))
                cliCentral = true;
            // Only the Central variant of the support actions reads these arrays.
            if (line.hasOption(CLI_OPT_CENTRAL_GROUP))
                cliCentralGroups = line.getOptionValues(CLI_OPT_CENTRAL_GROUP);
            if (line.hasOption(CLI_OPT_CENTRAL_LABEL))
                cliCentralLabels = line.getOptionValues(CLI_OPT_CENTRAL_LABEL);
            if (line.hasOption(CLI_OPT_CENTRAL_SITE))
                cliCentralSites = line.getOptionValues(CLI_OPT_CENTRAL_SITE);
            if (line.hasOption(CLI_OPT_CLUSTER))
                cliCluster = true;
            // Affects only the naming of cluster member log files and their altHostname.
            if (line.hasOption(CLI_OPT_CLUSTER_USE_IP))
                cliClusterUseName = false;
            // The commands file must exist as given or with ".txt" appended.
            if (line.hasOption(CLI_OPT_COMMANDS)) {
                cliCommandsFilename = line.getOptionValue(CLI_OPT_COMMANDS);
                if (checkFile(cliCommandsFilename) == null)
                    printHelp("Option: " + CLI_OPT_COMMANDS + ": " + cliCommandsFilename + ": does not exist");
            }
            if (line.hasOption(CLI_OPT_COMWARE)) {
                cliProtocol = "ssh";
                cliFlags |= Controller.FLAG_COMWARE;
                cliLabel = CLI_OPT_LABEL_COMWARE_DEFAULT;
                cliEnablePassword = "";
            }
            if (line.hasOption(CLI_OPT_COMWARE_SYSTEM_VIEW))
                cliFlags |= Controller.FLAG_COMWARE_SYSTEM_VIEW;
            if (line.hasOption(CLI_OPT_COMWARE_PROBE))
                cliFlags |= Controller.FLAG_COMWARE_PROBE;
            if (line.hasOption(CLI_OPT_COMWARE_HIDE))
                cliFlags |= Controller.FLAG_COMWARE_HIDE;
            if (line.hasOption(CLI_OPT_CTB))
                cliCtb = true;
            // Raises the log4j root logger to DEBUG at this point, so messages from the rest of
            // parsing already use the new level.
            if (line.hasOption(CLI_OPT_DEBUG))
                Configurator.setRootLevel(Level.DEBUG);
            if (line.hasOption(CLI_OPT_DISABLE_FAST_LOGIN))
                cliFlags |= Controller.FLAG_DONT_DETECT_DOUBLE_PROMPT;
            // Each chunk option also sets the socket buffer: 256 KiB/4 = 64 KiB, 1 MiB/2 = 512
            // KiB, 4 MiB/2 = 2 MiB, 16 MiB/4 = 4 MiB, 64 MiB/16 = 4 MiB. When several are given,
            // the last check that matches wins, so 64 MiB beats the others.
            if (line.hasOption(CLI_OPT_DROPBOX_CHUNK256K)) {
                cliDropboxChunkSize = 256 * 1024;
                cliDropboxSocketBufferSize = cliDropboxChunkSize / 4;
            }
            if (line.hasOption(CLI_OPT_DROPBOX_CHUNK1M)) {
                cliDropboxChunkSize = 1024 * 1024;
                cliDropboxSocketBufferSize = cliDropboxChunkSize / 2;
            }
            if (line.hasOption(CLI_OPT_DROPBOX_CHUNK4M)) {
                cliDropboxChunkSize = 4 * 1024 * 1024;
                cliDropboxSocketBufferSize = cliDropboxChunkSize / 2;
            }
            if (line.hasOption(CLI_OPT_DROPBOX_CHUNK16M)) {
                cliDropboxChunkSize = 16 * 1024 * 1024;
                cliDropboxSocketBufferSize = cliDropboxChunkSize / 4;
            }
            if (line.hasOption(CLI_OPT_DROPBOX_CHUNK64M)) {
                cliDropboxChunkSize = 64 * 1024 * 1024;
                cliDropboxSocketBufferSize = cliDropboxChunkSize / 16;
            }
            // Dropbox mode runs right after parsing and exits, so no target mode is reached.
            if (line.hasOption(CLI_OPT_DROPBOX_UPLOAD))
                cliDropboxUpload = true;
            if (line.hasOption(CLI_OPT_DROPBOX_AUTHZ))
                cliDropboxAuthz = line.getOptionValue(CLI_OPT_DROPBOX_AUTHZ);
            if (line.hasOption(CLI_OPT_DROPBOX_FOLDER))
                cliDropboxFolder = line.getOptionValue(CLI_OPT_DROPBOX_FOLDER);
            if (line.hasOption(CLI_OPT_ENABLE_PASSWORD))
                cliEnablePassword = line.getOptionValue(CLI_OPT_ENABLE_PASSWORD);
            if (line.hasOption(CLI_OPT_HEARTBEAT_INTERVAL)) {
                String hinterval = line.getOptionValue(CLI_OPT_HEARTBEAT_INTERVAL);
                // toSeconds accepts an m or h suffix, so "5m" becomes 300 seconds. 0 disables the
                // heartbeat and negative values are rejected.
                try {
                    cliHeartbeatInterval = toSeconds(hinterval);
                    if (cliHeartbeatInterval < 0)
                        printHelp("Option: " + CLI_OPT_HEARTBEAT_INTERVAL + ": " + hinterval + ": must be >= 0");
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_HEARTBEAT_INTERVAL + ": " + hinterval + ": not a number (append m for minutes and h for hours)");
                }
            }
            // Handled at this point in the sequence, so export or info options checked earlier
            // still run and exit first. Help itself exits with status 1.
            if (line.hasOption(CLI_OPT_HELP))
                printHelpExtended(null, true);
            if (line.hasOption(CLI_OPT_IDENTITY_DEFAULT)) {
                Map<String, String> env = System.getenv();
                // HOME is tried first, then HOMEDRIVE plus HOMEPATH. For example "C:" + "\Users\x"
                // gives "C:\Users\x\.ssh\id_rsa". Without either, the process exits with status 1.
                String home = env.get("HOME"); // *NIX
                if (home != null)
                    cliIdentityFile = home + File.separator + IDENTITY_FILE_DEFAULT;
                else { // windoz ?
                    String homeDrive = env.get("HOMEDRIVE");
                    String homePath = env.get("HOMEPATH");
                    if (homeDrive != null && homePath != null)
                        cliIdentityFile = homeDrive + homePath + File.separator + IDENTITY_FILE_DEFAULT;
                    else {
                        System.out.println("Cannot determine location of identity file. Exiting");
                        System.exit(1);
                    }
                }
            }
            if (line.hasOption(CLI_OPT_IDENTITY_FILE))
                cliIdentityFile = line.getOptionValue(CLI_OPT_IDENTITY_FILE);
            if (line.hasOption(CLI_OPT_INSTANT_VC)) {
                cliProtocol = "ssh";
                cliFlags |= Controller.FLAG_COMMAND_ADD_CR;
                cliFlags |= Controller.FLAG_INSTANT;
                cliLabel = CLI_OPT_LABEL_IAP_DEFAULT;
                // -e has already been applied above, so this guard keeps an explicit enable
                // password instead of blanking it.
                if (!line.hasOption(CLI_OPT_ENABLE_PASSWORD))
                    cliEnablePassword = "";
            }
            // Instant support mode needs the support-mode properties file. main reads it before
            // any target starts and exits with status 1 when it cannot be used.
            if (line.hasOption(CLI_OPT_INSTANT_SUPPORT_MODE)) {
                cliFlags |= Controller.FLAG_INSTANT_SUPPORT_MODE;
                cliNeedSupportModeProperties = true;
            }
            if (line.hasOption(CLI_OPT_IP_RANGE)) {
                String targetIpRanges = line.getOptionValue(CLI_OPT_IP_RANGE);
                // Expansion happens now, so a malformed range exits during parsing.
                cliTargetIps = parseIpRanges(targetIpRanges);
            }
            if (line.hasOption(CLI_OPT_KAFKA_PROPERTIES)) {
                String kafkaPropertiesFilename = line.getOptionValue(CLI_OPT_KAFKA_PROPERTIES);
                Reader fileReader = null;
                try {
                    // A missing file and a read error are both reported as "does not exist".
                    fileReader = new FileReader(kafkaPropertiesFilename);
                    Properties kafkaProperties = new Properties();
                    kafkaProperties.load(fileReader);
                    // Only a fully loaded file replaces the null; main later layers it over the
                    // built-in defaults.
                    cliKafkaProperties = kafkaProperties;
                }
                catch (IOException e) {
                    printHelp("Option: " + CLI_OPT_KAFKA_PROPERTIES + ": " + kafkaPropertiesFilename + ": does not exist");
                }
                finally {
                    if (fileReader != null)
                        try {fileReader.close();} catch (IOException e) {}
                }
            }
            if (line.hasOption(CLI_OPT_LABEL))
                cliLabel = line.getOptionValue(CLI_OPT_LABEL);
            if (line.hasOption(CLI_OPT_LEGACY_SSH)) {
                // A static switch on ConnectorFactory, so it applies to every connection made in
                // this process.
                ConnectorFactory.sshLegacy = true;
                System.out.println("Using legacy SSH implementation");
            }
            // The log directory must already exist; it is not created here.
            if (line.hasOption(CLI_OPT_LOG_DIR)) {
                String logDir = line.getOptionValue(CLI_OPT_LOG_DIR);
                Path path = Paths.get(logDir);
                // Files.exists also accepts a regular file here; only existence is checked.
                if  (! Files.exists(path))
                    printHelp("Option: " + CLI_OPT_LOG_DIR + ": " + logDir + ": does not exist");
                cliLogDir = logDir;
            }
            if (line.hasOption(CLI_OPT_LOG_FILE)) {
                cliLogFile = line.getOptionValue(CLI_OPT_LOG_FILE);
            }
            // The log store is a bit mask: file 1, zmq 2, kafka 4. For example "file,kafka" gives
            // 5. main tests bits 2 and 4 to start the ZMQ and Kafka writers, and the reset drops
            // the file default unless "file" is listed.
            if (line.hasOption(CLI_OPT_LOG_STORE)) {
                // Split without trimming, so "file, zmq" yields " zmq" and prints help.
                String[] _logStore = line.getOptionValue(CLI_OPT_LOG_STORE).split(",");
                cliLogStore = 0;
                for (String logStore : _logStore) {
                    if (logStore.equals("file"))
                        cliLogStore |= 1;
                    if (logStore.equals("zmq"))
                        cliLogStore |= 2;
                    if (logStore.equals("kafka"))
                        cliLogStore |= 4;
                    if (! (logStore.equals("file") || logStore.equals("zmq") || logStore.equals("kafka")))
                        printHelp("Option: " + CLI_OPT_LOG_STORE + ": " + logStore + ": must be file or zmq or kafka");
                }
            }
            if (line.hasOption(CLI_OPT_MAX_LOG_SIZE)) {
                String maxLogSize = line.getOptionValue(CLI_OPT_MAX_LOG_SIZE);
                try {
                    // The value is in MiB: 0 means unlimited and the upper limit is 450.
                    cliMaxLogSizeMb = Integer.parseInt(maxLogSize);
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_MAX_LOG_SIZE + ": " + maxLogSize + ": not a number");
                }
                if (cliMaxLogSizeMb < 0 || cliMaxLogSizeMb > 450)
                    printHelp("Option: " + CLI_OPT_MAX_LOG_SIZE + ": " + maxLogSize + ": must be >= 0 and <= 450");
            }
            if (line.hasOption(CLI_OPT_MSR)) {
                // FLAG_PASSWORDLESS_ENABLE_MODE makes readControllerInformation skip the enable
                // password entirely, even one given with -e.
                cliFlags |= Controller.FLAG_MSR | Controller.FLAG_PASSWORDLESS_ENABLE_MODE;
                // This label check sits after --label was applied, so it tests for --label
                // explicitly instead of being overwritten by it.
                if (!line.hasOption(CLI_OPT_LABEL))
                    cliLabel = CLI_OPT_LABEL_MSR_DEFAULT;
            }
            if (line.hasOption(CLI_OPT_NMEA_PORT))
                cliNmeaPort = line.getOptionValue(CLI_OPT_NMEA_PORT);
            if (line.hasOption(CLI_OPT_NO_LOCAL_TIMING))
                cliLocalTiming = false;
            if (line.hasOption(CLI_OPT_NO_TRIGGER_RESULT))
                cliTriggerResult = false;
            if (line.hasOption(CLI_OPT_ORIGIN))
                cliOrigin = line.getOptionValue(CLI_OPT_ORIGIN);
            if (line.hasOption(CLI_OPT_REMOTE_TIMING))
                cliRemoteTiming = true;
            if (line.hasOption(CLI_OPT_PASSWORD))
                cliPassword = line.getOptionValue(CLI_OPT_PASSWORD);
            if (line.hasOption(CLI_OPT_PLACEHOLDERS)) {
                cliPlaceholdersFilename = line.getOptionValue(CLI_OPT_PLACEHOLDERS);
                if (checkFile(cliPlaceholdersFilename) == null)
                    printHelp("Option: " + CLI_OPT_PLACEHOLDERS + ": " + cliPlaceholdersFilename + ": does not exist");
            }
            if (line.hasOption(CLI_OPT_PORT)) {
                String port = line.getOptionValue(CLI_OPT_PORT);
                try {
                    cliPort = Integer.parseInt(port);
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_PORT + ": " + port + ": not a port number");
                }
                // The accepted range is 1 to 65535.
                if (cliPort <= 0 || cliPort > 65535)
                    printHelp("Option: " + CLI_OPT_PORT + ": " + port + ": must be > 0 and < 65536");
            }
            if (line.hasOption(CLI_OPT_POST_COMMAND_DELAY)) {
                String postCommandDelay = line.getOptionValue(CLI_OPT_POST_COMMAND_DELAY);
                try {
                    cliPostQuerySleepTime = Integer.parseInt(postCommandDelay);
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_POST_COMMAND_DELAY + ": " + postCommandDelay + ": not a number");
                }
                // Only 1 to 5000 ms is accepted, so the default of 0 (no delay) cannot be chosen
                // explicitly.
                if (cliPostQuerySleepTime <= 0 || cliPostQuerySleepTime > 5000)
                    printHelp("Option: " + CLI_OPT_POST_COMMAND_DELAY + ": " + postCommandDelay + ": must be > 0 and <= 5000");
            }
            // A static switch on VariableManager set during parsing, affecting every target of the
            // run.
            if (line.hasOption(CLI_OPT_PRINT_VARIABLE))
                VariableManager.setPrintVariableValues(true);
            if (line.hasOption(CLI_OPT_PROBE_CONNECTION))
                cliProbeConnectionInterval = 60;
            if (line.hasOption(CLI_OPT_PROTOCOL)) {
                // Stored with its original case. Validation and the port default ignore case, so
                // "HTTPS" gets port 4343 and XML conversion, but the support-mode check in
                // readControllerInformation only matches "ssh" exactly.
                cliProtocol = line.getOptionValue(CLI_OPT_PROTOCOL);
                // "null" is also accepted, and it leaves the port at 0 when no --port is given.
                if (! (cliProtocol.equalsIgnoreCase("null") || cliProtocol.equalsIgnoreCase("ssh") || cliProtocol.equalsIgnoreCase("telnet") || cliProtocol.equalsIgnoreCase("https")))
                    printHelp("Option: " + CLI_OPT_PROTOCOL + ": " + cliProtocol + ": must be ssh, telnet or https");
            }
            if (line.hasOption(CLI_OPT_QUIT_AFTER)) {
                String quitAfterString = line.getOptionValue(CLI_OPT_QUIT_AFTER);
                try {
                    // Only positive delays are accepted; the default of 0 means wait until all
                    // commands are done.
                    int quitAfter = toSeconds(quitAfterString);
                    // For example "90" waits 90 seconds and "2h" waits 7200; "0" and negative
                    // values print help.
                    if (quitAfter <= 0)
                        printHelp("Option: " + CLI_OPT_QUIT_AFTER + ": " + quitAfterString + ": must be > 0");
                    cliQuitAfter = quitAfter;
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_QUIT_AFTER + ": " + quitAfterString + ": not a number (append m for minutes and h for hours)");
                }
            }
            // Both multiplexing checks run, so --rcs-mux-off wins when it is given together with
            // --rcs-mux-on.
            if (line.hasOption(CLI_OPT_RCS_MUX_ON))
                CentralRcsConnectorSelector.useMultiplexing(true);
            if (line.hasOption(CLI_OPT_RCS_MUX_OFF))
                CentralRcsConnectorSelector.useMultiplexing(false);
            if (line.hasOption(CLI_OPT_REPORTING_INTERVAL)) {
                String reportingIntervalString = line.getOptionValue(CLI_OPT_REPORTING_INTERVAL);
                try {
                    // 0 disables reporting and negative values are rejected.
                    int reportingInterval = toSeconds(reportingIntervalString);
                    if (reportingInterval < 0)
                        printHelp("Option: " + CLI_OPT_REPORTING_INTERVAL + ": " + reportingIntervalString + ": must >= 0");
                    cliReportingInterval = reportingInterval;
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_REPORTING_INTERVAL + ": " + reportingIntervalString + ": not a number (append m for minutes and h for hours)");
                }
            }
            // The bits combine; for example --support-gtc with --support-gst gives 0x0001|0x0008 =
            // 9.
            if (line.hasOption(CLI_OPT_SUPPORT_ACTION_GTC))
                cliSupportActions |= CLI_OPT_SUPPORT_ACTION_GTC_FLAG;
            if (line.hasOption(CLI_OPT_SUPPORT_ACTION_GTL))
                cliSupportActions |= CLI_OPT_SUPPORT_ACTION_GTL_FLAG;
            if (line.hasOption(CLI_OPT_SUPPORT_ACTION_GTLT))
                cliSupportActions |= CLI_OPT_SUPPORT_ACTION_GTLT_FLAG;
            if (line.hasOption(CLI_OPT_SUPPORT_ACTION_GST))
                cliSupportActions |= CLI_OPT_SUPPORT_ACTION_GST_FLAG;
            if (line.hasOption(CLI_OPT_SUPPORT_ACTION_DF)) {
                // For example "a.log,b.log" gives two names; spaces around names are kept.
                cliSupportDownloadFiles = line.getOptionValue(CLI_OPT_SUPPORT_ACTION_DF).split(",");
            }
            if (line.hasOption(CLI_OPT_SUPPORT_MODE_PROPERTIES))
                cliSupportModePropertiesFile = line.getOptionValue(CLI_OPT_SUPPORT_MODE_PROPERTIES);
            if (line.hasOption(CLI_OPT_TAC_UPLOAD))
                cliTacUpload = true;
            // A prefix made only of whitespace is rejected because it would leave the archive
            // named by the timestamp alone.
            if (line.hasOption(CLI_OPT_TAC_UPLOAD_PREFIX)) {
                cliTacUploadPrefix = line.getOptionValue(CLI_OPT_TAC_UPLOAD_PREFIX);
                if (cliTacUploadPrefix.trim().length() == 0)
                    printHelp("Option: " + CLI_OPT_TAC_UPLOAD_PREFIX + ": " + "cannot be empty");
            }
            if (line.hasOption(CLI_OPT_TAC_AUTHZ))
                cliTacAuthz = line.getOptionValue(CLI_OPT_TAC_AUTHZ);
            if (line.hasOption(CLI_OPT_TAC_CASEID))
                cliTacCaseId = line.getOptionValue(CLI_OPT_TAC_CASEID);
            if (line.hasOption(CLI_OPT_TAC_URL))
                cliTacUploadURL = line.getOptionValue(CLI_OPT_TAC_URL);
            if (line.hasOption(CLI_OPT_TARGETS_FOLDER))
                cliTargetsFolder = line.getOptionValue(CLI_OPT_TARGETS_FOLDER);
            if (line.hasOption(CLI_OPT_TIMEOUT)) {
                String timeout = line.getOptionValue(CLI_OPT_TIMEOUT);
                try {
                    // Any positive number of seconds is accepted. Note that runArCapi2 and
                    // runArCapi3 cannot tell an explicit 60 from the default.
                    cliTimeout = toSeconds(timeout);
                    if (cliTimeout <= 0)
                        printHelp("Option: " + CLI_OPT_TIMEOUT + ": " + timeout + ": must be > 0");
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_TIMEOUT + ": " + timeout + ": not a number (append m for minutes and h for hours)");
                }
            }
            if (line.hasOption(CLI_OPT_USER_LOG))
                cliUserLogFilename = line.getOptionValue(CLI_OPT_USER_LOG);
            if (line.hasOption(CLI_OPT_USERNAME))
                cliUsername = line.getOptionValue(CLI_OPT_USERNAME);
            // The value must be "enable" or "disable", compared case-insensitively; anything else
            // prints help and exits.
            if (line.hasOption(CLI_OPT_VARIABLE_AUTO_QUOTE)) {
                String variableAutoQuote = line.getOptionValue(CLI_OPT_VARIABLE_AUTO_QUOTE);
                if (! (variableAutoQuote.equalsIgnoreCase("enable") || variableAutoQuote.equalsIgnoreCase("disable")))
                    printHelp("Option: " + CLI_OPT_VARIABLE_AUTO_QUOTE + ": " + variableAutoQuote + ": must be enable or disable");
                cliVariableAutoQuote = variableAutoQuote.equalsIgnoreCase("enable");
            }
            if (line.hasOption(CLI_OPT_VERSION_HINT))
                cliVersionHint = line.getOptionValue(CLI_OPT_VERSION_HINT);
            if (line.hasOption(CLI_OPT_XML_CONVERSION)) {
                cliXmlConversion = line.getOptionValue(CLI_OPT_XML_CONVERSION);
                // Accepted in any case; main compares it with equalsIgnoreCase again when the
                // protocol is https.
                if (! (cliXmlConversion.equalsIgnoreCase("none") || cliXmlConversion.equalsIgnoreCase("json") || cliXmlConversion.equalsIgnoreCase("text")))
                    printHelp("Option: " + CLI_OPT_XML_CONVERSION + ": " + cliXmlConversion + ": must be none, json or text");
            }
            // The zip is built and the process exits right here, during parsing. --log-dir is
            // checked earlier in this sequence, so its value is already set when the zip is built.
            if (line.hasOption(CLI_OPT_ZIP_FILE)) {
                String zipFileName = line.getOptionValue(CLI_OPT_ZIP_FILE);
                // zipFiles always ends the process, so no option checked after this one takes
                // effect.
                zipFiles(zipFileName, cliLogDir);
            }
            if (line.hasOption(CLI_OPT_ZMQ_HWM)) {
                String zmqHwm = line.getOptionValue(CLI_OPT_ZMQ_HWM);
                try {
                    // Parsed as int even though the option is declared Long, so a value over
                    // 2147483647 is reported as not a number.
                    cliZmqHwm = Integer.parseInt(zmqHwm);
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_ZMQ_HWM + ": " + zmqHwm + ": not a number");
                }
                if (cliZmqHwm <= 0)
                    printHelp("Option: " + CLI_OPT_ZMQ_HWM + ": " + cliZmqHwm + ": must be > 0");
            }
            if (line.hasOption(CLI_OPT_ZMQ_PATTERN)) {
                String zmqPattern = line.getOptionValue(CLI_OPT_ZMQ_PATTERN);
                // After this check exits on any other value, only pub or push reach the assignment
                // below, so its final else is not reached.
                if (! (zmqPattern.equalsIgnoreCase("pub") || zmqPattern.equalsIgnoreCase("push")))
                    printHelp("Option: " + CLI_OPT_ZMQ_PATTERN + ": " + zmqPattern + ": must be pub or push");
                // Pattern codes: pub is 1 and push is 8. -1 means not given and selects the
                // per-mode default in main.
                if (zmqPattern.equalsIgnoreCase("pub"))
                    cliZmqPattern = 1;
                else
                    if (zmqPattern.equalsIgnoreCase("push"))
                        cliZmqPattern = 8;
                    else
                        throw new RuntimeException();

            }
            if (line.hasOption(CLI_OPT_ZMQ_PORT)) {
                String zmqPort = line.getOptionValue(CLI_OPT_ZMQ_PORT);
                try {
                    cliZmqPort = Integer.parseInt(zmqPort);
                }
                catch (NumberFormatException e) {
                    printHelp("Option: " + CLI_OPT_ZMQ_PORT + ": " + zmqPort + ": not a number");
                }
                if (cliZmqPort <= 0 || cliZmqPort >= 65536)
                    printHelp("Option: " + CLI_OPT_ZMQ_PORT + ": " + zmqPort + ": must be > 0 and < 65536");
            }

            // Positional arguments are taken only after a successful parse; a ParseException
            // prints help and exits.
            arguments = line.getArgs();
        }
        catch (ParseException e) {
            // oops, something went wrong
            printHelp(null);
        }

        // TAC upload takes no positional arguments. It zips the log files from the log directory
        // into "<prefix><yyyyMMdd-HHmmss>.zip" and exits with status 0 when there is nothing to
        // zip. It then uploads the archive under its plain file name, because the destination
        // prefix is "".
        if (cliTacUpload) {
            // Positional arguments are not allowed; the archive is built from the log directory
            // instead.
            if (arguments.length == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                // The prefix plus yyyyMMdd-HHmmss in local time; the same string forms the zip
                // file name.
                String destinationPrefix = cliTacUploadPrefix + sdf.format(new Date());
                String zipFileName = destinationPrefix + ".zip";
                File zipFile = new File(zipFileName);
                // Two runs within the same second produce the same name, so an existing file stops
                // the run with status 1 before anything is zipped.
                if (zipFile.exists()) {
                    System.out.println("Zip file: " + zipFileName + " already exists.");
                    System.exit(1);
                }
                // The same Zipper call as in zipFiles, with the log directory from --log-dir, or
                // null when it was not given.
                Zipper zipper = new Zipper(zipFileName, null, cliLogDir);
                List<String> zippedFiles = zipper.zip();
                // When nothing was zipped there is nothing to upload, and the run ends with status
                // 0 before any upload.
                if (zippedFiles.size() == 0)
                    System.exit(0);
                String[] _arguments = new String[1];
                _arguments[0] = zipFileName;
                // Exactly one file is sent, so ok means that its upload returned status 200.
                boolean ok = tacS3UploadFiles("", _arguments);
                try {
                    // The zip file is deleted whether or not the upload succeeded. Zipped files
                    // are moved into SAVE only after every upload succeeded.
                    boolean deleted = zipFile.delete();
                    if (deleted)
                        System.out.println("Deleting ZIP file: " + zipFileName);
                    if (! ok) {
                        System.out.println("Upload failed, not moving files");
                        System.exit(1);
                    }
                    // SAVE is created in the current directory when it does not exist. A
                    // non-directory of that name stops the move with status 1. A file that fails
                    // to move is skipped silently.
                    String saveFolderName = "SAVE";
                    File saveFolder = new File(saveFolderName);
                    if (! saveFolder.exists()) {
                        boolean saveFolderCreated = saveFolder.mkdir();
                        if (! saveFolderCreated) {
                            System.out.println(saveFolderName + " folder cannot be created, not moving files");
                            System.exit(1);
                        }
                    }
                    else {
                        if (! saveFolder.isDirectory()) {
                            System.out.println(saveFolderName + " exists but is not a folder, not moving files");
                            System.exit(1);
                        }
                    }
                    for (Iterator<String> i = zippedFiles.iterator(); i.hasNext(); ) {
                        String zippedFile = i.next();
                        try {
                            // Each name is resolved against the log directory (or ".") as source
                            // and against SAVE as target. Without REPLACE_EXISTING, Files.move
                            // fails when the target exists, and that failure is skipped.
                            Files.move(Paths.get(cliLogDir != null ? cliLogDir : ".", zippedFile), Paths.get(saveFolderName, zippedFile));
                            System.out.println("Moving " + zippedFile + " to " + saveFolderName);
                        }
                        catch (Exception e) {
                            // nothing to do
                        }
                    }
                }
                catch (Exception e) {
                    // nothing to do
                }
                System.exit(0);
            }
            else {
                System.out.println("TAC upload does not take any arguments");
                System.exit(1);
            }
        }

        if (cliDropboxUpload) {
            // The positional arguments are the files to upload; the run ends with status 0 even
            // when uploads failed.
            dropboxUploadFiles(arguments);
            System.exit(0);
        }

        if (cliIdentityFile != null)
            System.out.println("Using identity file: " + cliIdentityFile);
        // Support actions always use https. This runs before the port default, so they get 4343
        // unless --port was given.
        if (cliSupportActions > 0 || cliSupportDownloadFiles != null)
            cliProtocol = "https";
        // Port 0 means --port was not given, and the default follows the protocol, compared
        // case-insensitively: ssh 22, telnet 23, https 4343. The protocol "null" keeps port 0.
        if (cliPort == 0) {
            if (cliProtocol.equalsIgnoreCase("ssh"))
                cliPort = 22;
            if (cliProtocol.equalsIgnoreCase("telnet"))
                cliPort = 23;
            if (cliProtocol.equalsIgnoreCase("https"))
                cliPort = 4343;
        }

        return arguments;
    }

    /**
     * Prints the option list, a pointer to the full help and the optional message, then exits
     * through printHelpExtended; callers never get control back.
     */
    private static void printHelp(String optionalMessage) {
        printHelpExtended(optionalMessage, false);
    }

    /**
     * Every path ends in System.exit(1), even after a full --help listing. Callers rely on this
     * and never return from printHelp, so code after a printHelp call on an error path is not
     * reached.
     */
    private static void printHelpExtended(String optionalMessage, boolean full) {
        if (optionalMessage != null) {
            System.out.println(optionalMessage);
            System.out.println();
        }
        HelpFormatter helpFormatter = new HelpFormatter();
        // The usage line shows the "<commands>@<target>" form that readHostnameCommands splits.
        // HelpFormatter lists options sorted by name, not in registration order.
        helpFormatter.printHelp("AirRecorder [options] [[<commands>@]<targetip> [[<commands>@]<targetip2>] ...]", options);
        if (full) {
            try {
                // Full help appends the bundled AIR-RECORDER-HELP.txt resource after the option
                // list.
                InputStream is = AirRecorder.class.getResourceAsStream("/AIR-RECORDER-HELP.txt");
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = br.readLine()) != null)
                    System.out.println(line);
                br.close();
            }
            catch (IOException e) {
                // nothing to do
            }
        }
        else {
            System.out.println();
            System.out.println("For a full help with usage examples, use -h or --help option.");
        }
        System.exit(1);
    }

    /**
     * Builds the Controller for one target. Credentials come from an info file in the targets
     * folder or from -u, -p, -e and console prompts; protocol, port, timeout, flags and identity
     * file come from the parsed options. A null heading prints no line before the prompts.
     */
    private static Controller readControllerInformation(String hostname, String heading) {
        String username = null;
        String password = null;
        String enablePassword = null;

        File controllerInfoFile = checkFileRelative(hostname);
        File wildcardInfoFile = checkFileRelative("0.0.0.0");

        if (controllerInfoFile == null && wildcardInfoFile == null) {
            // no info file for controller, get credentials from CLI or user input

            Console console = System.console();
            // Only null triggers a prompt; a blank from --ap counts as given and is used as is.
            if (cliUsername == null) {
                if (heading != null)
                    System.out.println(heading);
                System.out.print("Username: ");
                System.out.flush();
                username = console.readLine();
            }
            else
                username = cliUsername;
            if (cliPassword == null) {
                // readPassword does not echo the typed characters.
                char[] _password = console.readPassword("Password: ");
                password = new String(_password);
            }
            else
                password = cliPassword;
            // With the passwordless flag, set for example by --msr, no enable password is read at
            // all.
            if ((cliFlags & Controller.FLAG_PASSWORDLESS_ENABLE_MODE) == 0) {
                if (cliEnablePassword == null) {
                    char[] _enablePassword = console.readPassword("Enable password: ");
                    enablePassword = new String(_enablePassword);
                }
                else
                    enablePassword = cliEnablePassword;
            }
        }
        else
        {
            // The host-specific file takes precedence; the wildcard file is used only when no host
            // file exists.
            if (controllerInfoFile == null)
                controllerInfoFile = wildcardInfoFile;

            try {
                // The file holds plain lines: first username, then password, then enable password;
                // any further lines are ignored.
                InputStream controllerInfo = new FileInputStream(controllerInfoFile);
                DataInputStream dis = new DataInputStream(controllerInfo);
                BufferedReader br = new BufferedReader(new InputStreamReader(dis));
                username = br.readLine();
                password = br.readLine();
                // readLine returns null past the end, so a two-line file leaves the enable
                // password null, while an empty line gives "", which counts as present.
                enablePassword = br.readLine();
                br.close();
            }
            catch (IOException e) {
                System.out.println("Failed to read: " + hostname);
                System.exit(1);
            }

            Console console = System.console();

            // Lines absent from the info file fall back to the CLI value or a prompt, but only for
            // username and password. An enable password absent from the file is not asked for and
            // ends up as null.
            if (username == null) {
                if (cliUsername == null) {
                    if (heading != null)
                        System.out.println(heading);
                    System.out.print("Username: ");
                    System.out.flush();
                    username = console.readLine();
                }
                else
                    username = cliUsername;
            }

            if (password == null) {
                if (cliPassword == null) {
                    char[] _password = console.readPassword("Password: ");
                    password = new String(_password);
                }
                else
                    password = cliPassword;
            }
        }

        // An enable password that is absent, empty, or unwanted because of the passwordless flag
        // becomes null, so the controller is treated as already in enable mode after login.
        if (enablePassword == null || enablePassword.length() == 0 || (cliFlags & Controller.FLAG_PASSWORDLESS_ENABLE_MODE) != 0) {
            // Reached for example by an empty third line, by --ap, --acx or --comware, or by
            // --msr.
            System.out.println("No enable password set, assuming enable mode when connected");
            enablePassword = null;
        }
        // Absent credentials only produce a warning; the controller is still built and the
        // connection attempt is left to report the failure.
        if  (username == null || password == null)
            System.out.println("WARNING: failed to gather username or password: " + hostname);

        // Protocol, port, timeout, flags and identity file come from the global options, so every
        // target in one run shares them.
        Controller controller = new Controller(hostname, cliProtocol, cliPort, username, password, enablePassword, cliTimeout);

        // Every controller of the run gets the same CLI flag set; callers may add more flags
        // afterwards.
        controller.setFlags(cliFlags);
        controller.setIdentityFilepath(cliIdentityFile);

        // The username is compared case-sensitively with equals, and the support-mode flag is
        // added on top of the CLI flags only when the protocol is ssh.
        if ("arubasupportadmin".equals(username) && cliProtocol.equals("ssh"))
            controller.setFlag(Controller.FLAG_SUPPORT_MODE);

        return controller;
    }

    /**
     * Runs for --zip-file during parsing. It refuses to overwrite an existing archive, and once
     * Zipper has run it ends the process with status 0.
     */
    private static void zipFiles(String zipFileName, String logDir) {
        File zipFile = new File(zipFileName);
        if (zipFile.exists()) {
            System.out.println("Zip file: " + zipFileName + " already exists.");
            System.exit(1);
        }
        Zipper zipper = new Zipper(zipFileName, null, logDir);
        zipper.zip();
        System.exit(0);
    }

    /**
     * Uploads each positional argument to Dropbox under one timestamped folder prefix, reporting
     * OK or FAILED per file. A failed file does not stop the loop.
     */
    private static void dropboxUploadFiles(String[] arguments) {

        // check arguments

        if (cliDropboxAuthz == null) {
            System.out.println("Please specify dropbox authorization token");
            System.exit(1);
        }
        if (cliDropboxFolder == null) {
            System.out.println("Please specify dropbox target folder");
            System.exit(1);
        }

        // upload files

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // One timestamp serves the whole run. For example folder "logs" and file "dir/a.log" give
        // "/logs/<yyyyMMdd-HHmmss>-a.log".
        String destinationPrefix = "/" + cliDropboxFolder + "/" + sdf.format(new Date()) + "-";
        for (String uploadFile : arguments) {
            try {
                String destinationPath = destinationPrefix + Paths.get(uploadFile).getFileName();
                System.out.print("Uploading: " + uploadFile + " to " + destinationPath + " ... ");
                System.out.flush();
                Map<String, Object> result = null;
                // File.length returns 0 for a missing file, so such a file takes the single-shot
                // path.
                long uploadSize = new File(uploadFile).length();
                // Files over 32 MiB (33,554,432 bytes) are uploaded in chunks of the chosen size;
                // smaller files go in one request. Both use the derived socket buffer size.
                if (uploadSize > 32*1024*1024) {
                    // chunked
                    result = DropboxUploadHelper.dropboxUploadFileChunked(uploadFile, cliDropboxAuthz, destinationPath, cliDropboxChunkSize, cliDropboxSocketBufferSize);
                }
                else {
                    // single shot
                    result = DropboxUploadHelper.dropboxUploadFile(uploadFile, cliDropboxAuthz, destinationPath, cliDropboxSocketBufferSize);
                }
                // A null result counts as a failure without details.
                if (result == null)
                    System.out.println("FAILED");
                else {
                    // An absent "status" key counts as -1 and is reported with the message; 200 is
                    // success, and any other status is reported together with its code.
                    int status = (Integer)result.getOrDefault("status", -1);
                    if (status == -1)
                        System.out.println("FAILED: " +  result.getOrDefault("message", ""));
                    else
                        if (status == 200)
                            System.out.println("OK: " + result.getOrDefault("id", "n/a") + ", size:"
                                               + result.getOrDefault("size", -1));
                        else
                            System.out.println("FAILED: " + status + " " +  result.getOrDefault("message", ""));
                }
            }
            catch (Throwable t) {
                // An exception fails only this file; the loop continues with the next one.
                System.out.println("FAILED: " + t.getMessage());
            }
        }
    }

    /**
     * A case id is required; the authorization token and URL are passed on as given, possibly
     * null. This returns true only when every file got status 200, which includes an empty
     * argument list because 0 == 0.
     */
    private static boolean tacS3UploadFiles(String destinationPrefix, String[] arguments) {
        if (cliTacCaseId == null) {
            System.out.println("Please specify TAC Case ID");
            System.exit(1);
        }
        int successCount = 0;
        for (String uploadFile : arguments) {
            try {
                // With the "" prefix from the TAC path, the destination is the bare file name of
                // the archive.
                String destinationPath = destinationPrefix + Paths.get(uploadFile).getFileName();
                System.out.print("Uploading: " + uploadFile + " to " + destinationPath + " ... ");
                System.out.flush();
                Map<String, Object> result = TacS3UploadHelper.tacS3UploadFile(cliTacAuthz, cliTacUploadURL, cliTacCaseId, uploadFile, destinationPath);
                if (result == null)
                    System.out.println("FAILED");
                else {
                    int status = (Integer)result.getOrDefault("status", -1);
                    if (status == -1)
                        System.out.println("FAILED: " +  result.getOrDefault("message", ""));
                    else
                        if (status == 200) {
                            System.out.println("OK: " + result.getOrDefault("url", "n/a"));
                            successCount++;
                        }
                        else
                            System.out.println("FAILED: " + status + " " +  result.getOrDefault("message", ""));
                }
            }
            catch (Throwable t) {
                System.out.println("FAILED: " + t.getMessage());
            }
        }
        // For example two files with one failure give 1 == 2, which is false.
        return successCount == arguments.length;
    }

    /**
     * Runs get-show-tech through a CTB provider. The first argument is the Central API file, any
     * further arguments are serials, and the --central-group/label/site values are passed along.
     * It exits with status 0 after the runnable returns, or with status 1 on an argument, file or
     * provider failure.
     */
    private static void supportActionsCentral(int supportActions, String[] arguments)
    {
        // Only get-show-tech is accepted for the Central variant; any other support flag alone
        // exits with status 1.
        boolean gst = (supportActions & CLI_OPT_SUPPORT_ACTION_GST_FLAG) != 0;
        if (! gst) {
            System.out.println("Support actions MUST be one of --" + CLI_OPT_SUPPORT_ACTION_GST + ".");
            System.exit(1);
        }

        // get nargs

        int nargs = arguments.length;

        if (nargs < 1) {
            System.out.println("Please provide Central API information.");
            System.exit(1);
        }

        // The first argument is the Central API file and the rest are serials. Without serials, at
        // least one group, label or site is required.
        if (nargs < 2 && cliCentralGroups == null && cliCentralLabels == null && cliCentralSites == null) {
            System.out.println("Support actions require at least one group or label or site or serial.");
            System.exit(1);
        }

        // read Central API information to use for provider

        Properties centralInfo = readCentralAPIInformation(arguments[0]);
        if (centralInfo == null) {
            System.out.println("Central API information missing.");
            System.exit(1);
        }

        // Shares "<arg>.capi2state" with the CTB and CAPI2 modes for the same argument.
        Path ctbStatePath = Paths.get(cliTargetsFolder, arguments[0] + ".capi2state");
        // Unlike runArCtb, this provider is not added to CentralProviders; it is passed straight
        // to the support runnable.
        CtbProvider ctbProvider = new CtbProvider(arguments[0], ctbStatePath, centralInfo);

        // validate CTB provider

        validateCapi2Provider("CTB", ctbProvider);

        // get serials

        String[] serials = nargs > 1 ? new String[nargs - 1] : null;
        // For example "api.props SN1 SN2" gives serials [SN1, SN2]. With only the API file,
        // serials stays null and the group, label and site arrays are passed on alone.
        for (int argIndex = 1; argIndex < nargs; argIndex++)
            serials[argIndex - 1] = arguments[argIndex];

        // get timeout

        int timeout = cliTimeout;
        // A timeout shorter than 300 seconds is raised to 300.
        if (timeout < 300)
            timeout = 300; // 5 minutes is minimum

        // run support actions
        
        SupportActionsCtbRunnable r = new SupportActionsCtbRunnable(System.out, ctbProvider,
        							cliCentralGroups, cliCentralLabels, cliCentralSites, serials, timeout);
        // Runs on the main thread; after it returns the process exits with status 0.
        r.run();

        System.out.println("All done. Exiting");
        System.exit(0);
    }

    /**
     * Runs the tar and file-download support actions against each positional device over https,
     * using the normal credential rules. One device runs on the main thread with console output,
     * while several run in parallel threads with per-device console logs. The process exits once
     * all have finished.
     */
    private static void supportActions(int supportActions, String[] supportDownloadFiles, String[] arguments) {
        int nargs = arguments.length;
        if (nargs == 0) {
            System.out.println(("Support actions require arguments"));
            System.exit(1);
        }

        List<SupportActionsRunnable> supportActionsRunners = new LinkedList<>();

        // Each argument is a device and its credentials are read through the normal info-file and
        // prompt rules. A single target runs on the main thread inside this loop; several targets
        // each get a thread and a console log file and start only after every credential prompt is
        // done.
        for (String argument : arguments) {
            String heading = "Please enter credentials for " + argument + ":";
            // Prompts happen one target at a time on the main thread, with the target named in the
            // heading.
            Controller controller = readControllerInformation(argument, heading);

            PrintStream printStream = null;
            // For example two devices each log to "air-recorder-<device>-console.log", while a
            // single device writes to the console.
            if (nargs > 1)
                printStream = setupPrintStream(argument);
            else
                printStream = System.out;

            boolean gtc = (supportActions & CLI_OPT_SUPPORT_ACTION_GTC_FLAG) != 0;
            boolean gtl = (supportActions & CLI_OPT_SUPPORT_ACTION_GTL_FLAG) != 0;
            boolean gtlt = (supportActions & CLI_OPT_SUPPORT_ACTION_GTLT_FLAG) != 0;

            SupportActionsRunnable r = new SupportActionsRunnable(printStream, controller, gtc, gtl, gtlt, supportDownloadFiles);
            if (nargs > 1) {
                Thread t = new Thread(r);
                r.setThread(t);
                supportActionsRunners.add(r);
            }
            else {
                // run single target
                r.run();
            }
        }

        // Threads start only after every target has its credentials.
        for (SupportActionsRunnable supportActionsRunner : supportActionsRunners)
            supportActionsRunner.getThread().start();

        int exitCode = 0;

        for (SupportActionsRunnable supportActionsRunner : supportActionsRunners) {
            try {
                // Threads are joined in creation order; an interrupted join moves on to the next
                // thread.
                supportActionsRunner.getThread().join();
            }
            catch (InterruptedException e) {
                // nothing to do
            }
        }

        System.out.println("All done. Exiting");
        System.exit(exitCode);
    }

    /**
     * Discovers cluster members by running one show command on the seed controller and parsing its
     * single table into name, IP and master rows. IAP seeds use "show aps" and the others "show
     * switches". Any failure ends the process with status 1.
     */
    private static List<ClusterMember> fetchClusterMembers(AirRecorderOptions arOptions) {
        // The Instant flag decides both the command and the column layout read below.
        boolean isIAP = arOptions.controller.isFlag(Controller.FLAG_INSTANT);
        List<ClusterMember> members = new LinkedList<>();
        try {
            ProcessorOptions procOptions = new ProcessorOptions();
            procOptions.localTiming = false;
            // The processor is shut down before parsing, so one query session is used per seed.
            // Local timing is disabled so the table parser sees plain command output.
            Processor processor = ProcessorFactory.getProcessor(arOptions.controller, procOptions);
            Query query = isIAP ? new Query("show aps") : new Query("show switches");
            Result result = processor.process(query, false);
            processor.shutdown();
            if (result == null)
                throw new RuntimeException("result null!");
            RowColumnTableParser parser = new RowColumnTableParser(result.getStdout(), null);
            parser.process();
            if (parser.getNumTables() != 1)
                throw new RuntimeException("multiple tables!");
            // Exactly one table is expected in the output. For Instant the member name is column 0
            // and the IP is column 1, where a "*" marks the master and is stripped from the IP.
            // Otherwise the IP is column 0, the name is found by its "Name" header, and a "Type"
            // of master or conductor marks the master. Any failure here exits with status 1.
            Table table = parser.getTable();
            for (Page page : table.getPages()) {
                // Column ids are looked up again for every page of the table.
                int nameId = page.getColumnIdFor("Name");
                int typeId = page.getColumnIdFor("Type");
                for (Row row : page.getRows()) {
                    if (isIAP) {
                        // "show aps": name, IP (master marked with *)
                        boolean master = row.getColumnContent(1).trim().contains("*");
                        members.add(new ClusterMember(row.getColumnContent(0).trim(),
                                row.getColumnContent(1).trim().replace("*", ""), master));
                    }
                    else {
                        // "show switches": IP, Name and Type columns
                        boolean master = row.getColumnContent(typeId).trim().equalsIgnoreCase("master") ||
                                row.getColumnContent(typeId).trim().equalsIgnoreCase("conductor");
                        members.add(new ClusterMember(row.getColumnContent(nameId).trim(),
                                row.getColumnContent(0).trim(), master));
                    }
                }
            }
        }
        catch (Throwable t) {
            // Any Throwable, including the two RuntimeExceptions thrown above, leads here.
            System.out.println("Unable to fetch cluster members for: " + arOptions.controller.getHostname());
            System.exit(1);
        }
        System.out.println("Found " + members.size() + " cluster members for: " + arOptions.controller.getHostname());
        return members;
    }

    /**
     * Comma-separated ranges are expanded in order and concatenated, so an address listed twice is
     * recorded twice.
     */
    private static List<String> parseIpRanges(String ipRangesInput) {
        List<String> targetIps = new LinkedList<>();

        // "".split gives one empty entry, which parseIpRange rejects as not IPv4; "," alone gives
        // an empty array and reaches the else branch.
        String[] ipRanges = ipRangesInput.split(",");
        if (ipRanges != null && ipRanges.length > 0) {
            for (String ipRange : ipRanges)
                targetIps.addAll(parseIpRange(ipRange));
        }
        else {
            System.out.println("IP range must be a.b.c.d-e[,f.g.h.i-j]");
            System.exit(1);
        }

        return targetIps;
    }

    private static List<String> parseIpRange(String ipRangeInput) {
        List<String> targetIps = new LinkedList<>();

        String[] ipBounds = ipRangeInput.split("\\-");
        if (ipBounds == null || ipBounds.length <= 0 || ipBounds.length > 2) {
            System.out.println("IP range must be a.b.c.d-e");
            System.exit(1);
        }

        // handle range start

        String[] ipOctets = ipBounds[0].split("\\.");
        if (ipOctets.length != 4) {
            System.out.println("IP range start must be an IPv4 address");
            System.exit(1);
        }

        Integer ipRangeStart = null;
        try {
            // Only the last octet is parsed; the first three are copied as written into every
            // generated address.
            ipRangeStart = Integer.parseInt(ipOctets[3]);
            if (ipRangeStart < 0 || ipRangeStart > 255) {
                System.out.println("IP range start last octet must be between 0 and 255");
                System.exit(1);
            }
        }
        catch (NumberFormatException e) {
            System.out.println("IP range start last octet must be between 0 and 255");
            System.exit(1);
        }

        // A single address is returned exactly as written.
        if (ipBounds.length == 1) {
            // no range, just a single IP
            targetIps.add(ipBounds[0]);
            return targetIps;
        }

        // handle range end

        Integer ipRangeEnd = null;
        try {
            ipRangeEnd = Integer.parseInt(ipBounds[1]);
            if (ipRangeEnd < 0 || ipRangeEnd > 255) {
                System.out.println("IP range end must be between 0 and 255");
                System.exit(1);
            }
        }
        catch (NumberFormatException e) {
            System.out.println("IP range end must be between 0 and 255");
            System.exit(1);
        }
        // An end equal to the start gives one address.
        if (ipRangeEnd < ipRangeStart) {
            System.out.println("IP range end must be greater or equal to start");
            System.exit(1);
        }

        // build all IPs

        String ipPrefix = ipOctets[0] + "." + ipOctets[1] + "." + ipOctets[2] + ".";
        for (int i = ipRangeStart; i <= ipRangeEnd; i++)
            targetIps.add(ipPrefix + i);

        return targetIps;
    }

    private static String[] readHostnameCommands(String argument) {
        // The limit of 2 splits at the first "@" only, so anything after it stays in the target.
        String[] splits = argument.split("@", 2);
        if (splits.length == 2) {
            // custom commands
            if (checkFile(splits[0]) == null) {
                System.out.println("Specific commands file: " + splits[0] + ": does not exist");
                System.exit(1);
            }
            // Target first, commands file second, which is how callers read [0] and [1].
            return new String[] { splits[1], splits[0] };
        }
        else
            return new String[] { argument, null };
    }

    /**
     * Builds a 256-entry table indexed by AMON message id, where 1 means drop. For example
     * "3,10-12" marks ids 3, 10, 11 and 12. Overlapping or repeated ids are harmless because they
     * only set 1 again.
     */
    private static byte[] parseAmonDropMessages(String amonDropMessagesInput) {
        byte[] amonDropMessageById = new byte[256];
        for (int i = 0; i < amonDropMessageById.length; i++)
            amonDropMessageById[i] = 0;

        // "," alone gives an empty array and exits; a trailing comma as in "3," is dropped by
        // split.
        String[] amonMessageRanges = amonDropMessagesInput.split(",");
        if (amonMessageRanges != null && amonMessageRanges.length > 0) {
            for (String amonMessageRange : amonMessageRanges)
                parseAmonMessageRange(amonDropMessageById, amonMessageRange);
        }
        else {
            System.out.println("AMON message range must be #[,#][,#-#]");
            System.exit(1);
        }

        System.out.print("Dropping AMON messages: ");
        // For example ids 3, 10, 11 and 12 print "Dropping AMON messages: #3 #10 #11 #12 ".
        for (int i = 0; i < amonDropMessageById.length; i++) {
            if (amonDropMessageById[i] > 0) {
                System.out.print("#" + i + " ");
            }
        }
        System.out.println();

        return amonDropMessageById;
    }

    /**
     * A single number marks just that id; "#-#" marks the inclusive range. A bound outside 0..255
     * or an end below the start exits with status 1.
     */
    private static void parseAmonMessageRange(byte[] amonDropMessageById, String amonMessageRangeInput) {
        // For example "10-12" gives ["10","12"] and "7" gives ["7"]; "-5" splits into ["", "5"],
        // and the empty start fails parseInt.
        String[] amonMessageRangeBounds = amonMessageRangeInput.split("\\-");
        if (amonMessageRangeBounds == null || amonMessageRangeBounds.length == 0 || amonMessageRangeBounds.length > 2) {
            System.out.println("AMON message range must be # or #-#");
            System.exit(1);
        }

        // handle range start

        int amonMessageRangeStart = -1;
        try {
            amonMessageRangeStart = Integer.parseInt(amonMessageRangeBounds[0]);
            // The start is checked against the table length of 256, so valid ids are 0 to 255.
            if (amonMessageRangeStart < 0 || amonMessageRangeStart >= amonDropMessageById.length) {
                System.out.println("AMON message range start must be between 0 and " + (amonDropMessageById.length-1));
                System.exit(1);
            }
        }
        catch (NumberFormatException e) {
            System.out.println("AMON message range start must be between 0 and " + (amonDropMessageById.length-1));
            System.exit(1);
        }

        // handle range end

        int amonMessageRangeEnd = -1;
        // Without a second bound the range is just the start id.
        if (amonMessageRangeBounds.length == 2) {
            try {
                amonMessageRangeEnd = Integer.parseInt(amonMessageRangeBounds[1]);
                if (amonMessageRangeEnd < 0 || amonMessageRangeEnd > 255) {
                    System.out.println("AMON message range end must be between 0 and " + (amonDropMessageById.length-1));
                    System.exit(1);
                }
            }
            catch (NumberFormatException e) {
                System.out.println("AMON message range end must be between 0 and " + (amonDropMessageById.length-1));
                System.exit(1);
            }
            if (amonMessageRangeEnd < amonMessageRangeStart) {
                System.out.println("AMON message range end must be greater or equal to start");
                System.exit(1);
            }
        }
        else
            amonMessageRangeEnd = amonMessageRangeStart;

        // set drop message ids

        for (int i = amonMessageRangeStart; i <= amonMessageRangeEnd; i++)
            amonDropMessageById[i] = 1;
    }

    /**
     * A file counts as a Central file only if it has a "central" or "login" key; otherwise this
     * returns null and the caller treats the argument as a device. With "login", username,
     * password and workspace are all required. Any that are absent come from -u, -p and -e, in
     * that order, or from a prompt, and are written back into the returned properties.
     */
    private static Properties readCentralInformation(String hostname, String heading) {
        Properties centralInfoProperties = null;
        // Looked up in the targets folder with the ".txt" fallback, the same lookup
        // readControllerInformation uses for device files.
        File centralInfoFile = checkFileRelative(hostname);
        if (centralInfoFile != null) {
            try {
                InputStream centralInfo = new FileInputStream(centralInfoFile);
                centralInfoProperties = new Properties();
                centralInfoProperties.load(centralInfo);
                centralInfo.close();
            }
            catch (IOException e) {
                // A read failure is treated like a missing file, so the argument falls through to
                // device handling.
                return null;
            }
        }
        else
            // no info file for central
            return null;

        // is this really a central file?

        String centralUrl = centralInfoProperties.getProperty("central");
        String loginUri = centralInfoProperties.getProperty("login");
        if (centralUrl == null && loginUri == null)
            // not a central file
            return null;

        // All three needs depend only on "login"; a file with just "central" is returned with
        // whatever credentials it holds and without prompting.
        boolean needUsername = loginUri != null;
        boolean needPassword = loginUri != null;
        boolean needWorkspace = loginUri != null;

        // get credentials

        String username = centralInfoProperties.getProperty("username");
        String password = centralInfoProperties.getProperty("password");
        String workspace = centralInfoProperties.getProperty("workspace");
        // The heading is printed once, and only when at least one prompt may follow.
        if (heading != null && 
            (
             (needUsername && username == null) ||
             (needPassword && password == null) ||
             (needWorkspace && workspace == null)
            )) {
            System.out.println(heading);
        }

        if (needUsername && username == null) {
            Console console = System.console();
            if (cliUsername == null) {
                System.out.print("Username: ");
                System.out.flush();
                username = console.readLine();
            }
            else
                username = cliUsername;
            // Written back into the returned properties for the caller; the file on disk is not
            // rewritten.
            centralInfoProperties.setProperty("username", username);
        }
        if (needPassword && password == null) {
            Console console = System.console();
            if (cliPassword == null) {
                char[] _password = console.readPassword("Password: ");
                password = new String(_password);
            }
            else
                password = cliPassword;
            centralInfoProperties.setProperty("password", password);
        }
        if (needWorkspace && workspace == null) {
            Console console = System.console();
            // The workspace is taken from the enable-password option (-e) when given.
            if (cliEnablePassword == null) {
                System.out.print("Workspace: ");
                System.out.flush();
                workspace = console.readLine();
            }
            else
                workspace = cliEnablePassword;
            centralInfoProperties.setProperty("workspace", workspace);
        }

        return centralInfoProperties;
    }

    /**
     * Returns null unless all five keys central_apigw, client_id, client_secret, access_token and
     * refresh_token are present. Every caller treats null as fatal.
     */
    private static Properties readCentralAPIInformation(String hostname) {
        Properties centralInfoProperties = null;
        // Same targets-folder lookup with the ".txt" fallback as the other info files.
        File centralInfoFile = checkFileRelative(hostname);
        if (centralInfoFile != null) {
            try {
                InputStream centralInfo = new FileInputStream(centralInfoFile);
                centralInfoProperties = new Properties();
                centralInfoProperties.load(centralInfo);
                centralInfo.close();
            }
            catch (IOException e) {
                return null;
            }
        }
        else
            // no info file for central
            return null;

        // is this really a central file?

        String centralApiGw = centralInfoProperties.getProperty("central_apigw");
        // Keys are checked in order, and the first missing one returns null; an empty value such
        // as "client_id=" counts as present.
        if (centralApiGw == null)
            return null;

        String centralClientId = centralInfoProperties.getProperty("client_id");
        if (centralClientId == null)
            return null;

        String centralClientSecret = centralInfoProperties.getProperty("client_secret");
        if (centralClientSecret == null)
            return null;

        String centralAccessToken = centralInfoProperties.getProperty("access_token");
        if (centralAccessToken == null)
            return null;

        String centralRefreshToken = centralInfoProperties.getProperty("refresh_token");
        if (centralRefreshToken == null)
            return null;

        return centralInfoProperties;
    }

    /**
     * The file is resolved against the targets folder, with a ".txt" fallback. Null is returned
     * unless username, csrftoken and session are all present.
     */
    private static Properties readSupportModeProperties() {
        Properties smInfoProperties = null;
        File smInfoFile = checkFileRelative(cliSupportModePropertiesFile);
        if (smInfoFile != null) {
            try {
                InputStream smInfo = new FileInputStream(smInfoFile);
                smInfoProperties = new Properties();
                smInfoProperties.load(smInfo);
                smInfo.close();
            }
            catch (IOException e) {
                return null;
            }
        }
        else
            return null;

        // get credentials

        String username = smInfoProperties.getProperty("username");
        String csrftoken = smInfoProperties.getProperty("csrftoken");
        String session = smInfoProperties.getProperty("session");

        // An empty value still passes; only absent keys lead to null.
        if (username == null || csrftoken == null || session == null)
            return null;

        return smInfoProperties;
    }
}
