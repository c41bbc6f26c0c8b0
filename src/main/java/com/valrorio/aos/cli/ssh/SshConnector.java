/*
 * Gives the same connect, read and disconnect contract as MinaSshConnector, using the ch.ethz.ssh2
 * library. Each instance owns a Connection and a Session: doConnect verifies the host key,
 * authenticates, opens a vt100 shell and exposes its streams as the inherited stdin, stdout and
 * stderr. readCommandResponse polls the session's condition bitmask once a second and uses the
 * same return codes as the MINA version. Host keys are kept in the same file that
 * MinaSshConnector.knownHosts points to, so both connectors see the same entries.
 * readSpuriousPrompt drains and logs stray output left on stdout.
 */
package com.valrorio.aos.cli.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.Session;

import com.valrorio.aos.cli.AbstractConnector;
import com.valrorio.aos.common.Controller;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshConnector extends AbstractConnector {

    private static final Logger logger = LoggerFactory.getLogger(SshConnector.class);
    /**
     * Milliseconds that each waitForCondition call in readCommandResponse waits for a channel
     * event.
     */
    protected static final long WAIT_FOR_CONDITION_TIMEOUT = 1000;

    /**
     * Checks the server key against the known hosts file of MinaSshConnector (~/.ssh/known_hosts):
     * the key of an unknown host is accepted and added to it, a changed key is refused.
     */
    public static final ServerHostKeyVerifier KNOWN_HOSTS = new ServerHostKeyVerifier() {
        @Override
        public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {
            // Uses the path of the MINA verifier, so a test that points knownHosts elsewhere also
            // redirects this check.
            File file = MinaSshConnector.knownHosts.getPath().toFile();
            // Non-default ports use the bracketed form: host sw1 on port 2222 is stored as
            // [sw1]:2222, and on port 22 simply as sw1.
            String host = port == 22 ? hostname : "[" + hostname + "]:" + port;
            // The class lock serialises read, verify and append, so concurrent connects in this
            // class do not interleave writes to the file.
            synchronized (SshConnector.class) {
                // A file that does not exist yet is treated as a new host, and the file is then
                // created by the append.
                int result = file.exists() ? new KnownHosts(file).verifyHostkey(host, serverHostKeyAlgorithm, serverHostKey) : KnownHosts.HOSTKEY_IS_NEW;
                if (result == KnownHosts.HOSTKEY_IS_NEW) {
                    file.getParentFile().mkdirs();
                    KnownHosts.addHostkeyToFile(file, new String[] { host }, serverHostKeyAlgorithm, serverHostKey);
                }
                // A new or matching key returns true; only HOSTKEY_HAS_CHANGED refuses the
                // connection.
                return result != KnownHosts.HOSTKEY_HAS_CHANGED;
            }
        }
    };

    private Connection sshConnection;
    private Session sshSession;

    public SshConnector(Controller controller) {
        this.controller = controller;
    }

    @Override
    public int isAvailable() {
        // Waits 1 ms for CLOSED or EOF; either bit, or an IOException, counts as unavailable (-1),
        // and otherwise 0 is returned.
        if (sshSession == null) {
            return -1;
        } else {
            try {
                int conditions = sshSession.waitForCondition(ChannelCondition.CLOSED | ChannelCondition.EOF, 1);
                if ((conditions & (ChannelCondition.CLOSED | ChannelCondition.EOF)) == 0) {
                    return 0;
                } else {
                    return -1;
                }
            } catch (IOException e) {
                return -1;
            }
        }
    }

    @Override
    protected void doConnect() throws IOException {
        logger.debug("attempting to connect to controller: {} with username: {}", controller.getHostname(), controller.getUsername());
        sshConnection = new Connection(controller.getHostname(), controller.getPort());

        // Any failure after the Connection is created closes it and rethrows the exception.
        try {
            // The controller timeout is in seconds and is converted to milliseconds for both the
            // connect and key-exchange timeouts.
            sshConnection.connect(KNOWN_HOSTS, controller.getTimeout() * 1000, controller.getTimeout() * 1000);

            /* Send an authentication data */
            boolean isAuthenticated;
            if (controller.getIdentityFilepath() != null) {
                // The password is passed with the key file, where the library uses it as the key's
                // passphrase.
                isAuthenticated = sshConnection.authenticateWithPublicKey(controller.getUsername(), new File(controller.getIdentityFilepath()), controller.getPassword());
            } else if (controller.isFlag(Controller.FLAG_ARUBA_SWITCH) && controller.getPassword().length() == 0) {
                // A flagged controller with an empty password uses "none" authentication; the MINA
                // version simply adds no password in this case.
                isAuthenticated = sshConnection.authenticateWithNone(controller.getUsername());
            } else {
                isAuthenticated = sshConnection.authenticateWithPassword(controller.getUsername(), controller.getPassword());
            }
            // A false result is turned into an IOException, so the catch below closes the
            // connection.
            if (!isAuthenticated) {
                throw new IOException("Authentication failed.");
            } else {
                logger.debug("username: {} authenticated successfully", controller.getUsername());
            }

            /* Request a PTY and start a shell */
            sshSession = sshConnection.openSession();
            sshSession.requestPTY("vt100");
            sshSession.startShell();
        } catch (IOException | RuntimeException e) {
            sshConnection.close();
            throw e;
        }

        stdin  = sshSession.getStdin();
        stdout = sshSession.getStdout();
        stderr = sshSession.getStderr();

        logger.debug("connected to controller: {}", controller.getHostname());
    }

    /**
     * Same contract and return codes as the MINA version (-11 timeout, -12 EOF, -13 closed,
     * otherwise the combined buffer length), except that connectorOptions does not delay the
     * prompt check. Conditions are fetched again on every pass and each handled bit is cleared, so
     * any bit left over is treated as an internal error.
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

        logger.debug("starting to read from controller: {}", controller.getHostname());

        int conditions;
        loop:
        while (true) {
            logger.debug("waiting for data");
            // A condition set of -1 has every bit set, so the wait ends on any condition or after
            // WAIT_FOR_CONDITION_TIMEOUT ms, when TIMEOUT is reported.
            conditions = sshSession.waitForCondition(-1, WAIT_FOR_CONDITION_TIMEOUT);

            if ((conditions & ChannelCondition.STDOUT_DATA) != 0) {
                while ((len = stdout.available()) > 0) {
                    if (len > buffer.length) {
                        len = buffer.length;
                    }
                    logger.debug("reading {} bytes from stdout", len);
                    len = stdout.read(buffer, 0, len);
                    stdoutBuffer.append(new String(buffer, 0, len));
                    logger.debug("read [{}] from stdout", new String(buffer, 0, len));
                }
                conditions &= ~ChannelCondition.STDOUT_DATA;
            }

            if ((conditions & ChannelCondition.STDERR_DATA) != 0) {
                while ((len = stderr.available()) > 0) {
                    if (len > buffer.length) {
                        len = buffer.length;
                    }
                    logger.debug("reading {} bytes from stderr", len);
                    len = stderr.read(buffer, 0, len);
                    stderrBuffer.append(new String(buffer, 0, len));
                    logger.debug("read [{}] from stderr", new String(buffer, 0, len));
                }
                conditions &= ~ChannelCondition.STDERR_DATA;
            }

            // A TIMEOUT bit only means the 1 s wait expired; it ends the read only once the
            // overall timeout t1 has passed, and is otherwise cleared.
            if ((conditions & ChannelCondition.TIMEOUT) != 0 || System.currentTimeMillis() > t1) {
                long now = System.currentTimeMillis();
                if (now > t1) {
                    logger.debug("read timeout exceeded");
                    return -11;
                } else {
                    conditions &= ~ChannelCondition.TIMEOUT;
                }
            }

            if ((conditions & ChannelCondition.EXIT_SIGNAL) != 0) {
                String exitSignal = sshSession.getExitSignal();
                logger.debug("exitSignal: {}", exitSignal);
                conditions &= ~ChannelCondition.EXIT_SIGNAL;
            }

            if ((conditions & ChannelCondition.EXIT_STATUS) != 0) {
                int exitStatus = sshSession.getExitStatus();
                logger.debug("exitStatus: {}", exitStatus);
                conditions &= ~ChannelCondition.EXIT_STATUS;
            }

            // EOF is tested before CLOSED, so a channel with both bits set returns -12.
            if ((conditions & ChannelCondition.EOF) != 0) {
                logger.debug("connection eof");
                return -12;
            }

            if ((conditions & ChannelCondition.CLOSED) != 0) {
                logger.debug("connection closed");
                return -13;
            }

            if (conditions > 0) {
                logger.error("Internal Error: conditions: {}", conditions);
                throw new RuntimeException("Internal Error. Check condition processing logic");
            }

            // executionDuration is set to zero after sending, so the stop sequence is written at
            // most once per call.
            if (executionDuration > 0 && System.currentTimeMillis() > t2) {
                logger.debug("sending interrupt");
                char[] chars = executionStopSequence.toCharArray();
                for (char c : chars) {
                    stdin.write(c);
                }
                stdin.flush();
                executionDuration = 0;
            }

            if (stopPrompt != null) {
                int stdoutLength = stdoutBuffer.length();
                int stopPromptLength = stopPrompt.length();
                if (stdoutLength >= stopPromptLength) {
                    String tail = stdoutBuffer.substring(stdoutLength - stopPromptLength);
                    // The prompt is trimmed as soon as it ends stdout, with no delay to check for
                    // more output.
                    if (tail.equals(stopPrompt)) {
                        logger.debug("stop prompt seen: {}", stopPrompt);
                        stdoutBuffer.setLength(stdoutLength - stopPromptLength);
                        logger.debug("reading completed");
                        return stdoutBuffer.length() + stderrBuffer.length();
                    }
                }
            }
        }
    }

    @Override
    protected void doDisconnect() {
        // The session is closed before the connection it runs on.
        sshSession.close();
        sshConnection.close();
    }

    /*
        Drains any data left on stdout, such as an extra prompt from an earlier command,
        and logs it, including whether it ends with the prompt.
     */
    protected void readSpuriousPrompt() throws IOException {
        byte[] buffer = new byte[8192];
        int len;

        // Waits only 25 ms, so only output already arriving is drained, and the call adds little
        // delay when nothing is pending.
        int conditions = sshSession.waitForCondition(-1, 25);
        if ((conditions & ChannelCondition.STDOUT_DATA) != 0) {
            StringBuilder stdoutBuffer = new StringBuilder();
            while ((len = stdout.available()) > 0) {
                if (len > buffer.length) {
                    len = buffer.length;
                }
                logger.debug("reading {} bytes from stdout(spurious)", len);
                len = stdout.read(buffer, 0, len);
                stdoutBuffer.append(new String(buffer, 0, len));
                logger.debug("read [{}] from stdout(spurious)", new String(buffer, 0, len));
            }
            logger.error("spurious data available: {}", stdoutBuffer.length());
            int stdoutLength = stdoutBuffer.length();
            // Uses the inherited prompt field, not a stop prompt argument; it must be non-null
            // here.
            int promptLength = prompt.length();
            if (stdoutLength >= promptLength) {
                String tail = stdoutBuffer.substring(stdoutLength - promptLength);
                if (tail.equals(prompt)) {
                    logger.error("spurious stop prompt seen: {}", prompt);
                }
            }
        }
    }
}
