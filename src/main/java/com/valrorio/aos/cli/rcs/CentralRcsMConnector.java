/*
 * Connecting opens a local pipe, registers its source end for reads on a selector, claims a proxy
 * channel that writes the device's output into the pipe's sink, sends the login text with code "6"
 * and then waits for the newline that follows "ssh session". Commands go out as code "1" text
 * through sendCommand. readCommandResponse gathers the pipe's bytes until a stop prompt, a read
 * deadline or the end of the stream. doDisconnect releases the proxy channel and closes the pipe
 * and the selector. Every read, including the one-byte reads of waitForPrompt, shares the
 * selector, its key and a single read buffer.
 */
package com.valrorio.aos.cli.rcs;

import com.valrorio.aos.cli.AbstractConnector;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.CentralRcsProvider;
import com.valrorio.central.CentralRcsProviders;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reaches the device through one channel of a websocket that up to ten devices of the same Central
 * share (--rcs-mux-on). It works as CentralRcs2Connector does: the shared client decodes the
 * channel's output into a local pipe, and all reads select on the pipe's non-blocking source end.
 */
public class CentralRcsMConnector extends AbstractConnector {
    private static final Logger logger = LoggerFactory.getLogger(CentralRcsMConnector.class);
    /**
     * In seconds; waitForPrompt turns it into a deadline of 60 * 1000 = 60000 ms.
     */
    private static final int DEFAULT_TIMEOUT = 60;
    /**
     * The most bytes one read in readCommandResponse can take from the pipe.
     */
    private static final int RCR_BUFFER_SIZE = 65535;
    /**
     * Used as both the select timeout and the sleep after it, so an instant device can add up to
     * 5000 + 5000 ms to doConnect.
     */
    private static final int IAP_TIMEOUT_MS = 5000;

    /**
     * Pipe, selector, key and source channel stay null until doConnect creates them.
     */
    private Pipe pipe;
    private Selector selector;
    private SelectionKey selectionKey;
    private Pipe.SourceChannel sourceChannel;
    private ByteBuffer rcrReadBuffer;

    private PrintStream printStream;

    /**
     * Null before doConnect and again after doDisconnect has released the channel.
     */
    private CentralRcsWebSocketProxy proxy;
    private CentralRcsProvider rcsProvider;

    /**
     * Does no I/O; the provider lookup by port throws IndexOutOfBoundsException when no provider
     * was added at that position.
     */
    public CentralRcsMConnector(Controller controller, PrintStream printStream) {
        this.controller = controller;
        this.printStream = printStream;
        // The provider is chosen by the controller's port.
        rcsProvider = CentralRcsProviders.get(controller.getPort());
        // Allocated once and cleared before each read, so bytes are copied into a String before
        // the next read reuses the array.
        rcrReadBuffer = ByteBuffer.allocate(RCR_BUFFER_SIZE);
    }

    @Override
    protected void doConnect() throws IOException {
        pipe = Pipe.open();
        sourceChannel = pipe.source();
        // A channel must be non-blocking before it can be registered with a selector, otherwise
        // register throws IllegalBlockingModeException.
        sourceChannel.configureBlocking(false);

        selector = Selector.open();
        selectionKey = sourceChannel.register(selector, SelectionKey.OP_READ);

        // Claims a free channel of an open socket of this provider, or opens a new socket.
        proxy = CentralRcsWebSocketProxy.get(this, controller.getHostname(), rcsProvider, pipe);

        // The same login as CentralRcs2Connector, on this connector's channel.
        String type = "MC";
        // Instant wins over the switch flags; with none of the three flags the type stays "MC".
        if (controller.isFlag(Controller.FLAG_INSTANT)) {
            type = "AP";
        } else if (controller.isFlag(Controller.FLAG_ARUBA_SWITCH)) {
            type = "HPPC";
        } else if (controller.isFlag(Controller.FLAG_ARUBA_OSCX)) {
            type = "CX";
        }

        // The recorder name is "<user>@<host> [AirRecorder <yyyyMMdd-HHmmss>]".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String recorderName = String.format("%s@%s [AirRecorder %s]",
                controller.getUsername(), controller.getHostname(), sdf.format(new Date()));
        // Username, password, hostname and recorder name pass through jsonEscape; w and h are sent
        // as 0 and r as JSON null.
        String text = String.format("{\"u\":\"%s\",\"p\":\"%s\",\"s\":\"%s\",\"t\":\"%s\",\"r\":null,\"w\":%d,\"h\":%d,\"n\":\"%s\"}",
                jsonEscape(controller.getUsername()), jsonEscape(controller.getPassword()),
                jsonEscape(controller.getHostname()), type, 0, 0, jsonEscape(recorderName));
        sendText("6", text);
        logger.debug("doConnect: connected with {}, username: {}, type: {}", controller.getHostname(), controller.getUsername(), type);

        // Consumes the newline that the shared client writes on the session-started line.
        waitForPrompt("ssh session", "\n");

        // For instant devices, waits up to 5 s for the first data and then always sleeps another 5
        // s; an interrupt only cuts the sleep short.
        if (controller.isFlag(Controller.FLAG_INSTANT)) {
            logger.debug("waiting for data from remote");
            int rc = selector.select(IAP_TIMEOUT_MS);
            logger.debug("got data from remote: {} waiting {} ms", rc, IAP_TIMEOUT_MS);
            try {
                Thread.sleep(IAP_TIMEOUT_MS);
            } catch (InterruptedException e) {
                // Do nothing.
            }
        }

        // No newline here: setupProcessor continues the same console line with ", setup: " and
        // ends it with "done".
        if (printStream != null) {
            printStream.print("done");
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again; a"b\ becomes a\"b\\.
     */
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    protected void setupProcessor() throws IOException {
        if (printStream != null) {
            printStream.print(", setup: ");
            printStream.flush();
        }

        super.setupProcessor();

        if (printStream != null) {
            printStream.println("done");
        }
    }

    /**
     * Read from device, with the deadlines and status codes of CentralRcs2Connector.
     */
    @Override
    protected int readCommandResponse(String stopPrompt, long timeout, StringBuilder stdoutBuffer, StringBuilder stderrBuffer, long executionDuration, ConnectorOptions connectorOptions, String executionStopSequence) throws IOException {
        long startMillis = System.currentTimeMillis();
        long readDeadline = startMillis + timeout;
        long executionDeadline = startMillis + executionDuration;

        logger.debug("starting to read from device: {}", controller.getHostname());
        while (true) {
            // The one-second select bounds each pass, so the deadlines are checked at least once a
            // second even when nothing arrives. When the key isn't readable, rc keeps select's
            // count, which is never negative, so -1 can only come from read.
            int rc = selector.select(1000);
            if (selectionKey.isReadable()) {
                rcrReadBuffer.clear();
                rc = sourceChannel.read(rcrReadBuffer);
                if (rc > 0) {
                    String str = new String(rcrReadBuffer.array(), 0, rc);
                    logger.debug("read [{}] from stdout", str);
                    stdoutBuffer.append(str);
                }
            }

            // checked on every pass short of the end of the stream, so steady output cannot keep
            // the loop running past the deadline
            if (rc >= 0 && System.currentTimeMillis() > readDeadline) {
                logger.debug("read timeout exceeded");
                // Status codes take the place of a length: -11 for the read timeout, -12 for the
                // end of the stream.
                return -11;
            }

            // read returns -1 once the shared client has closed the sink.
            if (rc == -1) {
                logger.debug("connection eof");
                return -12;
            }

            // Sends the stop sequence once: executionDuration is set to 0 afterwards, and the loop
            // keeps reading until the prompt or the read deadline. With executionDuration 30000 it
            // fires on the first pass after 30 s.
            if (executionDuration > 0 && System.currentTimeMillis() > executionDeadline) {
                logger.debug("sending interrupt");
                sendText("1", executionStopSequence);
                executionDuration = 0;
            }

            // The prompt only counts at the very end of the buffer, and it is cut off. For a
            // buffer ending in "(host) #" with that prompt, the last 8 characters are removed.
            if (stopPrompt != null && stdoutBuffer.length() >= stopPrompt.length()
                    && stdoutBuffer.substring(stdoutBuffer.length() - stopPrompt.length()).equals(stopPrompt)) {
                logger.debug("stop prompt seen: {}", stopPrompt);
                stdoutBuffer.setLength(stdoutBuffer.length() - stopPrompt.length());
                break;
            }
        }

        logger.debug("reading completed");
        // The total number of characters gathered; 0 when the prompt arrived alone.
        return stdoutBuffer.length() + stderrBuffer.length();
    }

    /**
     * Frees the channel for another device and closes this connector's end of the pipe. The shared
     * socket stays open.
     */
    @Override
    protected void doDisconnect() {
        logger.debug("doDisconnect start");
        try {
            // The proxy is released before the sink is closed.
            if (proxy != null) {
                proxy.close();
                proxy = null;
            }
            if (pipe != null) {
                pipe.sink().close();
            }
            if (selector != null) {
                selector.close();
            }
            if (sourceChannel != null) {
                sourceChannel.close();
            }
        } catch (IOException | RuntimeException e) {
            logger.error("doDisconnect: {}", e.getMessage());
        }
        logger.debug("doDisconnect done");
    }

    @Override
    protected void sendCommand(String command, boolean hideCommand) throws IOException {
        // With hideCommand set, the command text stays out of the debug log.
        if (hideCommand) {
            logger.debug("sending command: (hidden)");
        } else {
            logger.debug("sending command: {}", command);
        }

        // Instant devices get a carriage return, others a newline.
        if (controller.isFlag(Controller.FLAG_INSTANT)) {
            sendText("1", command + "\r");
        } else {
            sendText("1", command + "\n");
        }
    }

    /**
     * InterruptedException and ExecutionException come back as RuntimeException, since callers
     * declare only IOException.
     */
    private void sendText(String code, String text) {
        try {
            proxy.sendText(code, text, true);
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("ws send {} failed: {}", controller.getHostname(), e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads one byte at a time until the stop prompt, for at most 60 s.
     */
    private void waitForPrompt(String whichPrompt, String stopPrompt) throws IOException {
        // Reads a single byte at a time so that nothing after the stop prompt is taken from the
        // pipe; whatever follows stays for the next reader.
        logger.debug("waiting for prompt {}", whichPrompt);
        StringBuilder stdoutBuffer = new StringBuilder();
        long timeoutAt = System.currentTimeMillis() + (DEFAULT_TIMEOUT * 1000);

        int rc;
        while (true) {
            rc = selector.select(1000);
            if (selectionKey.isReadable()) {
                rcrReadBuffer.clear();
                // A limit of 1 makes the read take at most one byte.
                rcrReadBuffer.limit(1);
                rc = sourceChannel.read(rcrReadBuffer);
                if (rc > 0) {
                    stdoutBuffer.append(new String(rcrReadBuffer.array(), 0, rc));
                    if (stdoutBuffer.toString().endsWith(stopPrompt)) {
                        rc = 0;
                        break;
                    }
                    // This text ends the wait as a failure (rc -1) instead of waiting for the
                    // timeout.
                    if (stdoutBuffer.toString().endsWith("closed by remote host.")) {
                        rc = -1;
                        break;
                    }
                } else if (rc < 0) {
                    break;
                }
            }
            // Checked on every pass, whether or not a byte arrived.
            if (System.currentTimeMillis() > timeoutAt) {
                rc = -11;
                break;
            }
        }

        // A remote close, the end of the stream and the timeout all give the same "Timeout after
        // connect." message.
        if (rc < 0) {
            logger.debug("waiting for prompt {} failed, status: {}", whichPrompt, rc);
            throw new IOException("Timeout after connect.");
        }
        logger.debug("done: waiting for prompt {}", whichPrompt);
    }
}
