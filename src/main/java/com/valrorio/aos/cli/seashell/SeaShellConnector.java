/*
 * Runs CLI queries against a remote HTTP command service and turns each reply into a Result with
 * stdout, stderr, a status and tags. connect must run first: it logs in by posting a key as JSON
 * and then runs "central info" to fill a map whose values become tags on every later result. Each
 * command goes through the inner client, which posts JSON to /command and keeps the status, output
 * and header tags of the last reply as state that the next command overwrites, so callers read
 * that state right after sending. For queries with a path, send looks up the device behind that
 * path with "pwd -v" and an inventory command, and caches a label and serial per path.
 */
package com.valrorio.aos.cli.seashell;

import com.valrorio.aos.cli.Connector;
import com.valrorio.aos.cli.Query;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpCoreContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client instance is shared by send, isAvailable and the path look-up, and each command any of
 * them runs replaces the client's last-reply state.
 */
public class SeaShellConnector implements Connector {
    private static final Logger logger = LoggerFactory.getLogger(SeaShellConnector.class);

    /**
     * Markers that bracket a troubleshooting session in a plain-text reply; each command inside a
     * session is introduced by TS_CMD.
     */
    private static final String TS_BEGIN = "=== Troubleshooting session started ===\n";
    private static final String TS_END = "\n=== Troubleshooting session completed ===";
    private static final String TS_CMD = "\nCOMMAND=";

    /**
     * Header lines that can precede a command's output inside a session and are stripped by
     * removeGarbageFromCommandOutput.
     */
    private static final String TS_GARBAGE_COMMAND = "## Command: ";
    private static final String TS_GARBAGE_EQUALS = "====================================================";

    /**
     * Keys as stored by extractCentralInfo, which lower-cases the left side of each "key : value"
     * line.
     */
    private static final String CENTRAL_INFO_APP_URL = "app url";
    private static final String CENTRAL_INFO_VERSION = "version";
    private static final String CENTRAL_INFO_ACCOUNT = "account";
    private static final String CENTRAL_INFO_CUSTOMERID = "customer id";

    protected static final long PROMPT_POLL_TIMEOUT = 1000;

    private SeaShellClient seaShellClient;
    /**
     * Filled by extractCentralInfo, plus a derived "source" key holding the host of the app url.
     */
    private Map<String, String> centralInfo;
    /**
     * Only non-null look-up results are cached, including the empty pair for a path whose device
     * serial is "None", so such a path is not looked up again while a failed look-up is retried on
     * the next send.
     */
    private Map<String, PathLabelSerial> labelByPath;

    /**
     * Builds the client but does not log in; connect does that.
     */
    public SeaShellConnector(Controller controller, PrintStream output) {
        seaShellClient = new SeaShellClient(controller);
        centralInfo = new HashMap<String, String>();
        labelByPath = new HashMap<String, PathLabelSerial>();
    }

    @Override
    public void connect() throws IOException {
        // login returns false only on a non-200 reply; I/O errors inside it surface as
        // RuntimeException instead.
        boolean loggedIn = seaShellClient.login();
        if (!loggedIn) {
            throw new IOException("unable to login in seashell.");
        }

        // Runs through send, so it needs the login above to have succeeded.
        extractCentralInfo();
    }

    @Override
    public void send(Result result) throws IOException {
        result.setLocalBeginTime(System.currentTimeMillis());

        sendCommand(result.getQuery(), false);
        // the path label look-up below runs commands of its own, which replace the client's tags
        Map<String, String> tags = new HashMap<String, String>(seaShellClient.getTags());

        // The status is the length of the output, so only a non-empty reply copies stdout and
        // stderr; an empty reply gives 0 and a failed request leaves -1.
        int rc = seaShellClient.getStatus();
        if (rc > 0) {
            result.setStdout(seaShellClient.getStdout());
            result.setStderr(seaShellClient.getStderr());
        }
        result.setLocalEndTime(System.currentTimeMillis());
        // Stored even when it is 0 or -1, so callers can tell an empty reply from a failed one.
        result.setStatus(rc);

        // An explicit label in the query takes precedence, and in that case no path look-up runs
        // and no device serial tag is added.
        if (result.getQuery().getData("label") != null) {
            result.setData("label", result.getQuery().getData("label"));
        } else {
            String path = (String) result.getQuery().getData("path");
            if (path != null) {
                PathLabelSerial pathLabelSerial = labelByPath.get(path);
                if (pathLabelSerial == null) {
                    // Runs two extra commands, which is why the tags of the query's own reply were
                    // copied beforehand.
                    pathLabelSerial = extractPathLabel(path);
                    if (pathLabelSerial != null) {
                        logger.debug("caching path: {} labelSerial: {}", path, pathLabelSerial);
                        labelByPath.put(path, pathLabelSerial);
                    }
                }

                if (pathLabelSerial != null) {
                    String label = pathLabelSerial.getLabel();
                    String serial = pathLabelSerial.getSerial();
                    logger.debug("auto-label path: {} labelSerial: {}", path, pathLabelSerial);
                    // The cached pair for a "None" serial has a null label and serial, so neither
                    // the label nor the device tag is set for it.
                    if ((label != null) && (label.length() > 0)) {
                        result.setData("label", label);
                    }
                    if ((serial != null) && (serial.length() > 0)) {
                        result.addResultTag("central.deviceid", serial);
                    }
                }
            }
        }

        // The label may have come from the query or from the path look-up; either way it is also
        // added as a tag.
        String autoLabel = (String) result.getData("label");
        if (autoLabel != null) {
            result.addResultTag("airrecorder.label", autoLabel);
        }

        // "source" is only present when the app url parsed and had a host.
        if (centralInfo.get("source") != null) {
            result.setData("source", centralInfo.get("source"));
        }
        if (centralInfo.get(CENTRAL_INFO_APP_URL) != null) {
            result.addResultTag("central.url", centralInfo.get(CENTRAL_INFO_APP_URL));
        }
        if (centralInfo.get(CENTRAL_INFO_VERSION) != null) {
            result.addResultTag("central.version", centralInfo.get(CENTRAL_INFO_VERSION));
        }
        if (centralInfo.get(CENTRAL_INFO_ACCOUNT) != null) {
            result.addResultTag("central.username", centralInfo.get(CENTRAL_INFO_ACCOUNT));
        }
        if (centralInfo.get(CENTRAL_INFO_CUSTOMERID) != null) {
            result.addResultTag("central.customerid", centralInfo.get(CENTRAL_INFO_CUSTOMERID));
        }

        // Tags from the reply's own headers, for example a header "SeaShell-Foo-Bar" arrives here
        // as "seashell.foo.bar"; they are added after the central tags.
        for (String key : tags.keySet()) {
            result.addResultTag(key, tags.get(key));
        }

        // Tags supplied with the query are added last of all.
        @SuppressWarnings("unchecked")
        Map<String, String> resultTags = (Map<String, String>) result.getQuery().getData("result-tags");
        if (resultTags != null) {
            for (String k : resultTags.keySet()) {
                result.addResultTag(k, resultTags.get(k));
            }
        }
    }

    @Override
    public boolean supportsSendAsync() {
        return false;
    }

    @Override
    public CompletableFuture<Result> sendAsync(Result result) {
        // Matches supportsSendAsync returning false, so callers are expected to use send.
        throw new RuntimeException("unsupported");
    }

    @Override
    public void sendHelp(Result result) throws IOException {
        throw new RuntimeException("not implemented");
    }

    @Override
    public void disconnect() {
        boolean loggedOut = seaShellClient.logout();
        if (!loggedOut) {
            logger.error("disconnect from seashell failed.");
        }
    }

    @Override
    public void telnetShell(boolean enabled) throws IOException {
        throw new RuntimeException("not implemented");
    }

    @Override
    public int isAvailable() {
        if (seaShellClient == null) {
            return -1;
        } else {
            // need to actually try something to see if this is working
            try {
                // Probes the service with a real command on the default path "/"; any non-empty
                // output counts as available and yields 0, everything else yields -1.
                Query pathInfoQuery = new Query("pwd -v");
                sendCommand(pathInfoQuery, false);

                int rc = seaShellClient.getStatus();
                if (rc > 0) {
                    return 0;
                } else {
                    logger.debug("pwd -v failed: {}", rc);
                }
            } catch (IOException e) {
                logger.error("pwd -v failed {}", e.getMessage());
            } catch (Throwable t) {
                logger.error("pwd -v failed {}", t.getMessage());
            }

            return -1;
        }
    }

    /**
     * hideCommand only changes the debug log; the command itself is always sent.
     */
    protected void sendCommand(Query query, boolean hideCommand) throws IOException {
        if (hideCommand) {
            logger.debug("sending command: (hidden)");
        } else {
            logger.debug("sending command: {}", query.getCommand());
        }

        // Starts from the defaults path "/", json false and no timerange, and overrides them from
        // query data; any non-null "json" value turns json on.
        SeaShellCommand seaShellCommand = new SeaShellCommand();
        if (query.getData("json") != null) {
            seaShellCommand.json = true;
        }
        if (query.getData("path") != null) {
            seaShellCommand.path = (String) query.getData("path");
        }
        if (query.getData("timerange") != null) {
            seaShellCommand.timerange = (String) query.getData("timerange");
        }
        seaShellCommand.command = query.getCommand();
        seaShellClient.command(seaShellCommand);
    }

    private void extractCentralInfo() {
        // Cleared so a reconnect does not keep values from an earlier session.
        centralInfo.clear();

        Query centralInfoQuery = new Query("central info");
        // During this send the map is empty, so this internal result gets no central tags of its
        // own.
        Result centralInfoResult = new Result(centralInfoQuery);
        try {
            send(centralInfoResult);
            if (centralInfoResult.getStatus() > 0) {
                StringReader sr = new StringReader(centralInfoResult.getStdout());
                BufferedReader br = new BufferedReader(sr);
                String line;
                while ((line = br.readLine()) != null) {
                    // Only lines splitting into exactly two parts are kept, e.g. "Version : 2"
                    // becomes key "version" and value "2"; a value that itself contains " : "
                    // gives three parts and is skipped.
                    String[] splits = line.split(" : ");
                    if (splits.length == 2) {
                        centralInfo.put(splits[0].trim().toLowerCase(), splits[1].trim());
                    }
                }
                br.close();
            }
            logger.debug("central info: {}", centralInfo);
        } catch (IOException e) {
            logger.error("central info failed {}", e.getMessage());
        }

        if (centralInfo.get(CENTRAL_INFO_APP_URL) != null) {
            try {
                // A value without a host stores null under "source", which send treats the same as
                // absent.
                URI centralUri = new URI(centralInfo.get(CENTRAL_INFO_APP_URL));
                centralInfo.put("source", centralUri.getHost());
            } catch (URISyntaxException e) {
                // no source when the app url is malformed
            }
        }
    }

    /**
     * Label and serial resolved for a path; either may be null.
     */
    private class PathLabelSerial {
        private String label;
        private String serial;

        public PathLabelSerial(String label, String serial) {
            this.label = label;
            this.serial = serial;
        }

        public String getLabel() {
            return label;
        }

        public String getSerial() {
            return serial;
        }

        @Override
        public String toString() {
            // Produces e.g. "label=IAP/default,serial=X", or ",serial=X" when only the serial is
            // set.
            String text = "";
            if (label != null) {
                text += "label=" + label;
            }
            if (serial != null) {
                text += ",serial=" + serial;
            }
            return text;
        }
    }

    /**
     * Returns null when nothing could be learned (not cached), an empty pair when the path has no
     * device, or a label chosen from the device's inventory class.
     */
    private PathLabelSerial extractPathLabel(String path) {
        Query pathInfoQuery = new Query("pwd -v");
        // The path is sent with the command, so the reply describes that path rather than "/".
        pathInfoQuery.setData("path", path);
        Map<String, String> pwdInfo = new HashMap<String, String>();
        try {
            sendCommand(pathInfoQuery, false);
            int rc = seaShellClient.getStatus();
            if (rc > 0) {
                StringReader sr = new StringReader(seaShellClient.getStdout());
                BufferedReader br = new BufferedReader(sr);
                String line;
                while ((line = br.readLine()) != null) {
                    String[] splits = line.split(" : ");
                    if (splits.length == 2) {
                        // Keys keep their case here, so the look-up below must match
                        // "current_device serial" exactly.
                        pwdInfo.put(splits[0].trim(), splits[1].trim());
                    }
                }
                br.close();
            } else {
                logger.debug("pwd -v failed: {}", rc);
                return null;
            }
            logger.debug("pwd -v: {}", pwdInfo);
        } catch (IOException e) {
            // After an I/O error the map stays empty, the serial is null, and null is returned
            // below.
            logger.error("pwd -v failed {}", e.getMessage());
        }

        // e.g. IN > pwd -v
        // path : /
        // cwd : /
        // current_device name : None
        // current_device serial : None
        // current_device type : None
        // number of files : 25
        // total file size : 64654

        String serial = pwdInfo.get("current_device serial");
        // "None" means the path has no device; the empty pair is cached by send so the path is not
        // queried again.
        if ("None".equals(serial)) {
            logger.debug("pwd -v returned None");
            return new PathLabelSerial(null, null);
        } else if (serial == null) {
            logger.debug("pwd -v returned nothing");
            return null;
        }

        Query inventoryQuery = new Query("debug central inventory serial=" + serial);
        try {
            sendCommand(inventoryQuery, false);
            int rc = seaShellClient.getStatus();
            if (rc > 0) {
                String stdout = seaShellClient.getStdout();

                // The inventory reply may carry text around the JSON, so the object is cut from
                // the first "{" to the last "}".
                int leftBracket = stdout.indexOf("{");
                if (leftBracket == -1) {
                    logger.debug("missing left bracket");
                    return null;
                }

                int rightBracket = stdout.lastIndexOf("}");
                if (rightBracket == -1) {
                    logger.debug("missing right bracket");
                    return null;
                }

                // For example a reply "found {...} ok" is parsed from "{...}" only.
                JSONObject obody = new JSONObject(stdout.substring(leftBracket, rightBracket + 1));
                String seaShellCls = "";
                if (obody.has("_cls")) {
                    seaShellCls = (String) obody.get("_cls");
                }
                String seaShellArch = "";
                if (obody.has("arch")) {
                    seaShellArch = (String) obody.get("arch");
                }

                PathLabelSerial pathLabelSerial = null;
                // Switch maps to "ASW/default" when the arch is PVOS and to "ACX/default"
                // otherwise, IAP to "IAP/default" and Gateway to "AOS/default"; any other class
                // leaves null, so the path is looked up again next time.
                if (seaShellCls.equalsIgnoreCase("Switch")) {
                    if (seaShellArch.equalsIgnoreCase("PVOS")) {
                        pathLabelSerial = new PathLabelSerial("ASW/default", serial);
                    } else {
                        pathLabelSerial = new PathLabelSerial("ACX/default", serial);
                    }
                } else if (seaShellCls.equalsIgnoreCase("IAP")) {
                    pathLabelSerial = new PathLabelSerial("IAP/default", serial);
                } else if (seaShellCls.equalsIgnoreCase("Gateway")) {
                    pathLabelSerial = new PathLabelSerial("AOS/default", serial);
                }
                return pathLabelSerial;
            } else {
                logger.debug("debug central inventory serial: {} rc: {}", serial, rc);
            }
        } catch (JSONException e) {
            // Parse failures and non-positive statuses both end in null, so nothing is cached for
            // the path.
            logger.error("debug central inventory serial failed {}", e.getMessage());
        } catch (IOException e) {
            logger.error("debug central inventory serial failed {}", e.getMessage());
        }

        return null;
    }

    /**
     * Request fields for one command; the defaults apply when the query carries no matching data.
     */
    private class SeaShellCommand {
        public boolean json = false;
        public String timerange = null;
        public String path = "/";
        public String command;

        @Override
        public String toString() {
            return "path=" + path + ",json:" + json + ", timerange: " + timerange + ",command=" + command;
        }
    }

    /**
     * One HTTP session against the service; the cookie store and context are shared by login,
     * every command and logout, so the session cookie set by login is sent on later requests.
     */
    private class SeaShellClient {
        private CloseableHttpClient httpclient;
        private HttpCoreContext localContext;
        private BasicCookieStore cookieStore;
        RequestConfig globalConfig;
        RedirectStrategy redirectStrategy;

        private String seaShellUrl;
        private String key;
        private String stdout;
        private String stderr;
        private int status;
        private Map<String, String> tags;

        public SeaShellClient(Controller controller) {
            // Plain http on the controller's host and port; the controller's password is used as
            // the login key.
            seaShellUrl = "http://" + controller.getHostname() + ":" + controller.getPort();
            key = controller.getPassword();

            cookieStore = new BasicCookieStore();
            // Redirects are off; waiting for a pooled connection is allowed 15 seconds more than
            // connect and response, e.g. a timeout of 30 gives 45, 30 and 30 seconds.
            globalConfig = RequestConfig.custom().setRedirectsEnabled(false)
                    .setConnectionRequestTimeout(controller.getTimeout() + 15, TimeUnit.SECONDS)
                    .setConnectTimeout(controller.getTimeout(), TimeUnit.SECONDS)
                    .setResponseTimeout(controller.getTimeout(), TimeUnit.SECONDS).build();
            redirectStrategy = new DefaultRedirectStrategy();

            localContext = new HttpCoreContext();
            // Binding the store to the context is what carries cookies between requests executed
            // with this context.
            localContext.setAttribute("http.cookie-store", cookieStore);

            tags = new HashMap<String, String>();
        }

        /**
         * The field is nulled even when close throws, so a later login always builds a fresh
         * client.
         */
        private void _closeHttpClient() {
            if (httpclient != null) {
                try {
                    httpclient.close();
                } catch (Throwable e) {
                    // ignore close failures
                } finally {
                    httpclient = null;
                }
            }
        }

        public boolean login() {
            try {
                // close potential previous session
                _closeHttpClient();

                // A new client per login, but the same cookie store, so cookies from an earlier
                // session remain.
                httpclient = HttpClients.custom().setDefaultRequestConfig(globalConfig).setDefaultCookieStore(cookieStore)
                        .setRedirectStrategy(redirectStrategy).build();

                HttpPost request = new HttpPost(seaShellUrl + "/login");
                logger.debug("login {}", request.getUri());
                request.setHeader("Content-Type", "application/json");

                // JSONObject.quote escapes the key, so quotes or backslashes in it keep the body
                // valid JSON.
                String ibody = "{\"key\":" + JSONObject.quote(key) + "}";
                request.setEntity(new StringEntity(ibody));

                CloseableHttpResponse response = httpclient.execute(request, localContext);
                // The body is consumed to release the connection even though it is not used.
                EntityUtils.consume(response.getEntity());
                if (response.getCode() != 200) {
                    logger.debug("login failed {}", response);
                    return false;
                }

                logger.debug("login succeeded");
                return true;
            } catch (IOException e) {
                // I/O errors become unchecked, so connect's callers see a RuntimeException rather
                // than its declared IOException.
                throw new RuntimeException(e);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The client is closed in the finally block whether logout succeeds or not, so a new login
         * is needed afterwards.
         */
        public boolean logout() {
            try {
                HttpPost request = new HttpPost(seaShellUrl + "/logout");
                logger.debug("logout {}", request.getUri());
                request.setHeader("Content-Type", "application/json");

                CloseableHttpResponse response = httpclient.execute(request, localContext);
                EntityUtils.consume(response.getEntity());
                if (response.getCode() != 200) {
                    logger.debug("logout failed {}", response);
                    return false;
                }

                logger.debug("logout succeeded");
                return true;
            } catch (IOException e) {
                logger.error("logout failed {}", e.getMessage());
                return false;
            } catch (URISyntaxException e) {
                logger.error("logout failed {}", e.getMessage());
                return false;
            } finally {
                _closeHttpClient();
            }
        }

        /**
         * State is reset before the request, so any failure leaves status -1, empty outputs and no
         * tags rather than the previous reply's values.
         */
        public void command(SeaShellCommand seaShellCommand) throws IOException {
            logger.debug("command: [{}]", seaShellCommand);

            status = -1;
            stderr = "";
            stdout = "";
            tags.clear();

            try {
                HttpPost request = new HttpPost(seaShellUrl + "/command");
                logger.debug("command {}", request.getUri());
                request.setHeader("Content-Type", "application/json");

                String optionTimerange = "";
                if (seaShellCommand.timerange != null) {
                    optionTimerange = ",\"timerange\":" + JSONObject.quote(seaShellCommand.timerange);
                }
                // For example {"path":"/","command":"pwd -v","options":{"json":false}}; a
                // timerange adds "timerange" inside options.
                String ibody = "{\"path\":" + JSONObject.quote(seaShellCommand.path) + ",\"command\":"
                        + JSONObject.quote(seaShellCommand.command)
                        + ",\"options\":{\"json\":" + seaShellCommand.json + optionTimerange + "}}";
                request.setEntity(new StringEntity(ibody));

                CloseableHttpResponse response = httpclient.execute(request, localContext);
                // The body is read before the status check so it is logged even for a failed
                // reply.
                String obody_text = EntityUtils.toString(response.getEntity());
                logger.debug(obody_text);
                if (response.getCode() != 200) {
                    logger.debug("command failed {}", response);
                    // Callers see an IOException while the state stays at the reset values.
                    throw new IOException(response.toString());
                }

                logger.debug("command succeeded {}", obody_text.length());

                Header[] rheaders = response.getHeaders();
                for (Header rheader : rheaders) {
                    String name = rheader.getName();
                    // Only headers starting "SeaShell-" become tags, lower-cased with dashes
                    // turned into dots.
                    if (name.startsWith("SeaShell-")) {
                        name = name.toLowerCase().replace('-', '.');
                        String value = rheader.getValue().trim();
                        tags.put(name, value);
                    }
                }

                // The content type must equal "application/json" exactly; anything else, including
                // a missing header, takes the text path.
                String contentType = "text/html";
                if (response.containsHeader("Content-Type")) {
                    contentType = response.getHeader("Content-Type").getValue();
                }
                if (contentType.equalsIgnoreCase("application/json")) {
                    JSONObject obody = new JSONObject(obody_text);
                    // Status is the combined output length, e.g. 12 characters of stdout and empty
                    // stderr give 12.
                    status = 0;
                    if (obody.has("stdout")) {
                        stdout = obody.getString("stdout");
                        status += stdout.length();
                    }
                    if (obody.has("stderr")) {
                        stderr = obody.getString("stderr");
                        status += stderr.length();
                    }
                } else {
                    // Plain-text replies may wrap the output in troubleshooting sessions, which
                    // are cut down to this command's output when found.
                    obody_text = processText(obody_text, seaShellCommand);

                    // the length of the processed text serves as a successful status
                    status = obody_text.length();
                    stdout = obody_text;
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            } catch (ProtocolException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Falls back to the whole reply when no session contains the command.
         */
        private String processText(String text, SeaShellCommand seaShellCommand) {
            String commandOutput = processTroubleshootingSessionOutput(text, seaShellCommand.command);
            if (commandOutput == null) {
                return text;
            }
            return commandOutput;
        }

        /**
         * Searches sessions from the last one backwards and returns the first match, so the newest
         * session containing the command wins.
         */
        private String processTroubleshootingSessionOutput(String text, String command) {
            int currentLength = text.length();
            do {
                // extract most recent troubleshooting session
                String currentText = text.substring(0, currentLength);
                int tsBegin = currentText.lastIndexOf(TS_BEGIN);
                if (tsBegin == -1) {
                    return null;
                }
                // The end marker is searched only after this begin marker; without one the session
                // runs to the current end.
                int tsEnd = currentText.indexOf(TS_END, tsBegin + TS_BEGIN.length());
                if (tsEnd == -1) {
                    tsEnd = currentLength;
                    logger.error("missing troubleshooting end marker, assuming end of output");
                }
                String tsText = currentText.substring(tsBegin + TS_BEGIN.length(), tsEnd);

                String extractedOutput = extractTroubleshootingCommandOutput(command, tsText);
                if (extractedOutput != null) {
                    return extractedOutput;
                }

                // restart text reading before last match
                currentLength -= (currentLength - tsBegin);
            } while (currentLength > 0);

            return null;
        }

        /**
         * Walks every COMMAND= line in the session and keeps the output of the last one whose
         * command matches, since the loop continues after a match.
         */
        private String extractTroubleshootingCommandOutput(String command, String text) {
            int commandBegin = 0;
            String extractedOutput = null;

            while (true) {
                commandBegin = text.indexOf(TS_CMD, commandBegin);
                if (commandBegin == -1) {
                    break;
                }
                // The command text runs to the next newline; without one the scan stops.
                int commandEnd = text.indexOf("\n", commandBegin + TS_CMD.length());
                if (commandEnd == -1) {
                    logger.error("missing COMMAND end marker, skipping");
                    break;
                }
                String extractedCommand = text.substring(commandBegin + TS_CMD.length(), commandEnd);
                // Compared after trimming both sides, so surrounding spaces do not prevent a
                // match.
                if (command.trim().equals(extractedCommand.trim())) {
                    // Output starts after the command line's newline and runs to the next COMMAND=
                    // marker or the end of the session text.
                    int commandOutputEnd = text.indexOf(TS_CMD, commandEnd);
                    if (commandOutputEnd == -1) {
                        extractedOutput = text.substring(commandEnd + 1, text.length());
                    } else {
                        extractedOutput = text.substring(commandEnd + 1, commandOutputEnd);
                    }
                    extractedOutput = removeGarbageFromCommandOutput(extractedOutput);
                }

                // Resumes after this command line so the same marker is not found again.
                commandBegin = commandEnd;
            }

            return extractedOutput;
        }

        /**
         * Drops a leading header block only when "## Command: " starts within the first 10
         * characters and an equals line follows it; the text is cut at the newline ending the
         * equals line, which is kept.
         */
        private String removeGarbageFromCommandOutput(String text) {
            int commandLine = text.indexOf(TS_GARBAGE_COMMAND);
            int equalsLine = text.indexOf(TS_GARBAGE_EQUALS);
            if (commandLine != -1 && equalsLine != -1 && commandLine < 10 && commandLine < equalsLine) {
                int eol = text.indexOf('\n', equalsLine);
                if (eol != -1) {
                    return text.substring(eol);
                }
            }

            return text;
        }

        /**
         * Status of the last command: -1 after a failure, otherwise the output length.
         */
        public int getStatus() {
            return this.status;
        }

        public String getStdout() {
            return this.stdout;
        }

        public String getStderr() {
            return this.stderr;
        }

        /**
         * Returns the live map, which the next command clears, so it must be copied to outlast
         * another command.
         */
        public Map<String, String> getTags() {
            return this.tags;
        }
    }
}
