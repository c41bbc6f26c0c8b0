/*
 * Connects to a controller over SSH with Apache MINA SSHD, opens a vt100 shell, and reads command
 * output until a stop prompt, a timeout or the end of the channel. All instances share one
 * SshClient, which is built and started the first time an instance is constructed. Each instance
 * holds its own session and shell channel. doConnect must run first: it creates the channel and
 * sets the inherited stdin, stdout and stderr streams that readCommandResponse reads and writes.
 * The shared client's identity, password and key providers return nothing, so each session
 * authenticates with the identities that doConnect adds to it.
 */
package com.valrorio.aos.cli.ssh;

import com.valrorio.aos.cli.AbstractConnector;
import com.valrorio.aos.common.Controller;

import java.io.File;
import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.auth.password.PasswordIdentityProvider;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.config.hosts.HostConfigEntry;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.config.hosts.KnownHostEntry;
import org.apache.sshd.client.config.keys.ClientIdentityLoader;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.KnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientProxyConnector;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.channel.ChannelPipedInputStream;
import org.apache.sshd.common.channel.PtyChannelConfiguration;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.loader.KeyPairResourceLoader;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaSshConnector extends AbstractConnector {

    private static final Logger logger = LoggerFactory.getLogger(MinaSshConnector.class);
    /**
     * Read timeout in milliseconds set on the stdout stream, so a blocked read in
     * readCommandResponse returns control to the loop about once a second.
     */
    protected static final long WAIT_FOR_CONDITION_TIMEOUT = 1000;

    /**
     * Checks the server key against the user's known hosts file (~/.ssh/known_hosts): the key of an
     * unknown host is accepted and added to it, a changed key is refused. Tests point it at another file.
     */
    public static KnownHostsServerKeyVerifier knownHosts = new KnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE, KnownHostEntry.getDefaultKnownHostsFile());

    /**
     * Shared by every instance and created once under the lock in the constructor; each session is
     * opened from this client.
     */
    private static SshClient sshClient;

    private ClientChannel sshChannel;
    private ClientSession session;

    public MinaSshConnector(Controller controller) {
        this.controller = controller;
        // The static logger acts as a class-wide lock, so two threads constructing at once cannot
        // both see null and build two clients.
        synchronized(logger) {
            if (sshClient == null) {
                setupSshClient();
            }
        }
    }

    @Override
    public int isAvailable() {
        // Returns -1 before doConnect or after doDisconnect (channel null), and also once the
        // channel state includes CLOSED or EOF; otherwise returns 0.
        if (sshChannel == null) {
            return -1;
        } else {
            Set<ClientChannelEvent> conditions = sshChannel.getChannelState();
            if (conditions.contains(ClientChannelEvent.CLOSED) || conditions.contains(ClientChannelEvent.EOF)) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    protected void doConnect() throws IOException {
        logger.debug("attempting to connect to controller: {} with username: {}", controller.getHostname(), controller.getUsername());

        /* Create Session */
        session = sshClient.connect(controller.getUsername(), controller.getHostname(), controller.getPort())
                .verify(Duration.ofSeconds(controller.getTimeout()))
                .getSession();

        // From here, any IOException or RuntimeException closes the session at once and is
        // rethrown, so a failed login or channel open leaves no session open.
        try {
            /* Send an authentication data */
            if (controller.getIdentityFilepath() != null) {
                try {
                    // Every key pair the parser finds in the identity file is added as a
                    // public-key identity; no password provider is passed to the loader.
                    KeyPairResourceLoader loader = SecurityUtils.getKeyPairResourceParser();
                    Path identityFilePath = new File(controller.getIdentityFilepath()).toPath();
                    FilePasswordProvider filePasswordProvider = null;
                    Collection<KeyPair> keys = loader.loadKeyPairs(session, identityFilePath, filePasswordProvider);
                    for (KeyPair kp: keys) {
                        session.addPublicKeyIdentity(kp);
                    }
                } catch (GeneralSecurityException e) {
                    // A key-parsing error is wrapped unchecked, so the outer catch still closes
                    // the session before it propagates.
                    throw new RuntimeException(e);
                }
            }
            else if (!(controller.isFlag(Controller.FLAG_ARUBA_SWITCH) && controller.getPassword().length() == 0)) {
                // Adds the password unless the controller has the ARUBA_SWITCH flag and an empty
                // password; then no password identity is added. getPassword() must be non-null
                // here.
                session.addPasswordIdentity(controller.getPassword());
            }

            // Blocks for up to the controller timeout in seconds and throws if authentication does
            // not finish or fails.
            session.auth().verify(Duration.ofSeconds(controller.getTimeout()));
            logger.debug("username: {} authenticated successfully", controller.getUsername());

            /* Request a PTY and start a shell */
            PtyChannelConfiguration ptyConfig = new PtyChannelConfiguration();
            // Asks for a vt100 terminal with all dimensions set to zero and no terminal modes.
            ptyConfig.setPtyType("vt100");
            ptyConfig.setPtyWidth(0);
            ptyConfig.setPtyColumns(0);
            ptyConfig.setPtyLines(0);
            ptyConfig.setPtyHeight(0);
            ptyConfig.setPtyModes(null);

            // An empty environment is passed, so no variables are set on the remote shell.
            Map<String,String> env = new HashMap<String,String>();

            sshChannel = session.createShellChannel(ptyConfig, env);
            // The open must succeed before the inverted streams below are taken from the channel.
            sshChannel.open().verify(Duration.ofSeconds(controller.getTimeout()));
        } catch (IOException | RuntimeException e) {
            session.close(true);
            throw e;
        }

        // The inverted streams face the remote shell: writes to stdin reach the shell, and stdout
        // and stderr yield its output.
        stdin  = sshChannel.getInvertedIn();
        stdout = sshChannel.getInvertedOut();
        stderr = sshChannel.getInvertedErr();
        /* Reads on stdout give up after this timeout so the read loop can check the channel state */
        ((ChannelPipedInputStream)stdout).setTimeout(WAIT_FOR_CONDITION_TIMEOUT);

        logger.debug("connected to controller: {}", controller.getHostname());
    }

    /**
     * Appends output to the buffers until stdout ends with stopPrompt, then returns the combined
     * character length of both buffers with the prompt removed. It returns -11 once timeout
     * milliseconds have passed, -12 on EOF and -13 on close. If executionDuration is positive,
     * executionStopSequence is written once after that many milliseconds. Example: with timeout
     * 5000 and executionDuration 2000, the stop sequence goes out after about 2 s, and the method
     * gives up after about 5 s if no prompt appears.
     */
    @Override
    protected int readCommandResponse(String stopPrompt, long timeout, StringBuilder stdoutBuffer, StringBuilder stderrBuffer,
                                      long executionDuration, ConnectorOptions connectorOptions,
                                      String executionStopSequence) throws IOException {
        byte[] buffer = new byte[8192];
        int len;

        long t0 = System.currentTimeMillis();
        long t1 = t0 + timeout;
        long t2 = t0 + executionDuration;

        // Conditions carry over between passes. Each handled event is removed, and anything left
        // over stops the loop with an internal error.
        EnumSet<ClientChannelEvent> conditions = EnumSet.noneOf(ClientChannelEvent.class);

        logger.debug("starting to read from controller: {}", controller.getHostname());

        loop:
        while (true) {
            logger.debug("waiting for data");

            /* A read that times out is recorded as a TIMEOUT condition; it only ends the loop once the overall timeout has passed */
            try {
                // Blocks for up to WAIT_FOR_CONDITION_TIMEOUT; only a positive count is appended,
                // because read returns -1 at end of stream.
                len = stdout.read(buffer, 0, buffer.length);
                logger.debug("reading {} bytes from stdout", len);
                if (len > 0) {
                    stdoutBuffer.append(new String(buffer, 0, len));
                    logger.debug("read [{}] from stdout", new String(buffer, 0, len));
                }
            } catch (SocketException se) {
                logger.debug("stdout timeout exceeded");
                conditions.add(ClientChannelEvent.TIMEOUT);
            }

            // Drains what is already buffered without blocking, at most one buffer (8192 bytes)
            // per read.
            while ((len = stdout.available()) > 0) {
                if (len > buffer.length) {
                    len = buffer.length;
                }
                logger.debug("reading {} bytes from stdout", len);
                len = stdout.read(buffer, 0, len);
                stdoutBuffer.append(new String(buffer, 0, len));
                logger.debug("read [{}] from stdout", new String(buffer, 0, len));
            }

            // stderr is only polled, never blocked on, so stderr output is picked up only during
            // passes driven by stdout reads or timeouts.
            while ((len = stderr.available()) > 0) {
                if (len > buffer.length) {
                    len = buffer.length;
                }
                logger.debug("reading {} bytes from stderr", len);
                len = stderr.read(buffer, 0, len);
                stderrBuffer.append(new String(buffer, 0, len));
                logger.debug("read [{}] from stderr", new String(buffer, 0, len));
            }

            // Merges the channel's current state into the conditions, so states such as OPENED
            // come back on every pass.
            conditions.addAll(sshChannel.getChannelState());

            if (conditions.contains(ClientChannelEvent.TIMEOUT) || System.currentTimeMillis() > t1) {
                long now = System.currentTimeMillis();
                if (now > t1) {
                    logger.debug("read timeout exceeded");
                    return -11;
                } else {
                    // overall timeout not reached yet, keep reading
                    conditions.remove(ClientChannelEvent.TIMEOUT);
                }
            }

            // The exit signal and exit status are only logged and cleared; the loop ends on EOF or
            // CLOSED, not on these.
            if (conditions.contains(ClientChannelEvent.EXIT_SIGNAL)) {
                String exitSignal = sshChannel.getExitSignal();
                logger.debug("exitSignal: {}", exitSignal);
                conditions.remove(ClientChannelEvent.EXIT_SIGNAL);
            }

            if (conditions.contains(ClientChannelEvent.EXIT_STATUS)) {
                int exitStatus = sshChannel.getExitStatus();
                logger.debug("exitStatus: {}", exitStatus);
                conditions.remove(ClientChannelEvent.EXIT_STATUS);
            }

            // OPENED is the normal state of a live channel; it is cleared every pass so it never
            // reaches the internal error check.
            if (conditions.contains(ClientChannelEvent.OPENED)) {
                conditions.remove(ClientChannelEvent.OPENED);
            }

            // EOF is checked before CLOSED, so a channel reporting both returns -12.
            if (conditions.contains(ClientChannelEvent.EOF)) {
                logger.debug("connection eof");
                return -12;
            }

            if (conditions.contains(ClientChannelEvent.CLOSED)) {
                logger.debug("connection closed");
                return -13;
            }

            if (conditions.size() > 0) {
                logger.error("Internal Error: conditions: {}", conditions);
                throw new RuntimeException("Internal Error. Check condition processing logic");
            }

            // Setting executionDuration to zero makes the stop sequence go out only once. Each
            // char goes through write(int), which keeps only its low eight bits.
            if (executionDuration > 0 && System.currentTimeMillis() > t2) {
                logger.debug("sending interrupt");
                char[] chars = executionStopSequence.toCharArray();
                for (char c : chars) {
                    stdin.write(c);
                }
                stdin.flush();
                executionDuration = 0;
            }

            // The prompt matches only at the very end of stdout, so any text after it puts off the
            // match until a later pass.
            if (stopPrompt != null) {
                int stdoutLength = stdoutBuffer.length();
                int stopPromptLength = stopPrompt.length();
                if (stdoutLength >= stopPromptLength) {
                    String tail = stdoutBuffer.substring(stdoutLength - stopPromptLength);
                    if (tail.equals(stopPrompt)) {
                        // With options set, the method waits delayStopPrompt ms. If more output
                        // has arrived by then, the prompt was not the last output, so the loop
                        // keeps reading and leaves the prompt in the buffer.
                        if (connectorOptions != null) {
                            try {
                                Thread.sleep(connectorOptions.delayStopPrompt);
                            } catch (InterruptedException e) {
                            }
                            int avail = stdout.available();
                            logger.debug("stop prompt seen, delaying: {} {}", stopPrompt, avail);
                            if (avail != 0) {
                                continue loop;
                            } else {
                                stdoutBuffer.setLength(stdoutLength - stopPromptLength);
                            }
                        } else {
                            logger.debug("stop prompt seen: {}", stopPrompt);
                            stdoutBuffer.setLength(stdoutLength - stopPromptLength);
                        }
                        logger.debug("reading completed");
                        // Example: stdout "ok\n# " with stopPrompt "# " is trimmed to "ok\n"; with
                        // empty stderr, the method returns 3.
                        return stdoutBuffer.length() + stderrBuffer.length();
                    }
                }
            }
        }
    }

    @Override
    protected void doDisconnect() {
        // Setting the fields to null makes isAvailable report -1 afterwards; an IOException from
        // either close is dropped.
        try {
            sshChannel.close();
            sshChannel = null;
            session.close();
            session = null;
        } catch (IOException e) {
            /* Eat it on the way out */
        }
    }

    /**
     * Builds the shared client and replaces its identity, proxy, password, host-config and
     * interaction hooks with ones that supply nothing, then routes server-key checks through
     * knownHosts. It must finish, including start(), before any connect.
     */
    protected static void setupSshClient() {
        sshClient = ClientBuilder.builder().build();
        // Treats no location as valid and returns no identities, so the client loads no key files
        // of its own.
        sshClient.setClientIdentityLoader(new ClientIdentityLoader() {
            @Override
            public boolean isValidLocation(NamedResource namedResource) throws IOException {
                return false;
            }

            @Override
            public Iterable<KeyPair> loadClientIdentities(SessionContext sessionContext, NamedResource namedResource, FilePasswordProvider filePasswordProvider) throws IOException, GeneralSecurityException {
                return null;
            }
        });

        // Sends no proxy metadata before the SSH exchange.
        sshClient.setClientProxyConnector(new ClientProxyConnector() {
            @Override
            public void sendClientProxyMetadata(ClientSession clientSession) throws Exception {

            }
        });

        sshClient.setFilePasswordProvider(new FilePasswordProvider(){

            @Override
            public String getPassword(SessionContext session, NamedResource resource, int index) throws IOException {
                return null;
            }
        });

        // Returns no host config entry for any host.
        sshClient.setHostConfigEntryResolver(new HostConfigEntryResolver() {
            @Override
            public HostConfigEntry resolveEffectiveHost(String host, int port, SocketAddress localAddress, String username, String proxyJump, AttributeRepository attributeRepository) throws IOException {
                return null;
            }
        });

        sshClient.setKeyIdentityProvider(new KeyIdentityProvider() {
            @Override
            public Iterable<KeyPair> loadKeys(SessionContext sessionContext) throws IOException, GeneralSecurityException {
                return null;
            }
        });

        sshClient.setPasswordIdentityProvider(new PasswordIdentityProvider() {
            @Override
            public Iterable<String> loadPasswords(SessionContext sessionContext) throws IOException, GeneralSecurityException {
                return null;
            }
        });

        // The known-hosts directory is created first, so the delegate can write to the file when
        // it does not exist yet.
        sshClient.setServerKeyVerifier(new ServerKeyVerifier() {
            @Override
            public boolean verifyServerKey(org.apache.sshd.client.session.ClientSession clientSession, SocketAddress remoteAddress, PublicKey serverKey) {
                knownHosts.getPath().getParent().toFile().mkdirs();
                return knownHosts.verifyServerKey(clientSession, remoteAddress, serverKey);
            }
        });

        // Answers keyboard-interactive prompts and password-change requests with null.
        sshClient.setUserInteraction(new UserInteraction() {
            @Override
            public String[] interactive(ClientSession clientSession, String name, String instruction, String lang, String[] prompt, boolean[] echo) {
                return null;
            }

            @Override
            public String getUpdatedPassword(ClientSession clientSession, String prompt, String lang) {
                return null;
            }
        });

        // Starts the client; connect calls made before this point cannot use it.
        sshClient.start();
    }
}
