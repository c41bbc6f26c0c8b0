/*
 * Connects to a remote command session over a secure websocket and turns its callbacks into a byte
 * stream that the connector's read loops can poll with timeouts. doConnect creates a pipe and
 * selector first, then opens the websocket with cookies copied from the provider's cookie store,
 * waits for the listener's open signal, sends a login text frame prefixed "60", and waits for a
 * second signal that the session has started. The listener base64-decodes incoming lines that
 * start with "1" into the pipe's sink and writes a bare newline for each signal. Closing the sink
 * ends the stream that the reader sees. Commands and stop sequences go out as text frames prefixed
 * "10". The selector, selection key and read buffer are shared by waitForPrompt and
 * readCommandResponse, so doConnect must run before any command is sent or read, and doDisconnect
 * releases them.
 */
package com.valrorio.aos.cli.rcs;

import com.valrorio.aos.cli.AbstractConnector;
import com.valrorio.aos.common.Controller;
import com.valrorio.central.CentralCookieStore;
import com.valrorio.central.CentralRcsProvider;
import com.valrorio.central.CentralRcsProviders;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.hc.client5.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralRcs2Connector extends AbstractConnector {
    private static final Logger logger = LoggerFactory.getLogger(CentralRcs2Connector.class);
    /**
     * Seconds waitForPrompt allows for each prompt: 60 * 1000 gives a 60000 ms deadline.
     */
    private static final int DEFAULT_TIMEOUT = 60;
    /**
     * Capacity of the shared read buffer, and so the most bytes readCommandResponse takes from the
     * pipe on one pass.
     */
    private static final int RCR_BUFFER_SIZE = 65535;
    /**
     * Number of messages requested from the websocket at a time; each listener callback requests
     * this many again, so delivery keeps going while frames arrive.
     */
    private static final int WS_REQUEST = 128;
    /**
     * Used twice for instant devices in doConnect, as an upper bound on the wait for data and then
     * as a fixed sleep, so that step can take up to 10 s.
     */
    private static final int IAP_TIMEOUT_MS = 5000;

    /**
     * The listener writes into this pipe's sink; the connector reads its source through the
     * selector.
     */
    private Pipe pipe;
    private Selector selector;
    private SelectionKey selectionKey;
    private Pipe.SourceChannel sourceChannel;
    /**
     * Reused by both read loops; each pass clears it before reading, so nothing carries over
     * between reads.
     */
    private ByteBuffer rcrReadBuffer;

    /**
     * Optional progress output; every use checks for null.
     */
    private PrintStream printStream;

    private WebSocket ws;
    private CentralRcsProvider rcsProvider;

    /**
     * The constructor.
     *
     * @param controller  The controller.
     */
    public CentralRcs2Connector(Controller controller, PrintStream printStream) {
        this.controller = controller;
        this.printStream = printStream;
        // The provider is chosen by the controller's port and supplies both the host name and the
        // cookies for the connection.
        rcsProvider = CentralRcsProviders.get(controller.getPort());
        rcrReadBuffer = ByteBuffer.allocate(RCR_BUFFER_SIZE);
    }

    @Override
    protected void doConnect() throws IOException {
        // The pipe must exist before the websocket is built, because the listener takes its sink
        // and writes to it as soon as the socket opens.
        pipe = Pipe.open();
        sourceChannel = pipe.source();
        // A channel must be non-blocking to be registered with a selector; register would throw
        // otherwise.
        sourceChannel.configureBlocking(false);

        selector = Selector.open();
        selectionKey = sourceChannel.register(selector, SelectionKey.OP_READ);

        try {
            // Cookies are copied once, here; this store ignores any cookie the server sets later.
            CookieStore cookieStore = new CustomCookieStore(rcsProvider);

            HttpClient httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(controller.getTimeout()))
                    .cookieHandler(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .sslContext(SSLContext.getDefault())
                    .sslParameters(new SSLParameters())
                    .build();

            String uri = "wss://" + rcsProvider.getFQDN() + "/rcs/ws";
            // join blocks until the handshake completes; a failure surfaces as an unchecked
            // exception and is caught below.
            ws = httpClient.newWebSocketBuilder().buildAsync(URI.create(uri), new WebSocketClient(pipe)).join();
        } catch (Throwable t) {
            logger.debug("doConnect: ws connect {} failed: {}", controller.getHostname(), t.getMessage());
            throw new RuntimeException(t);
        }

        // onOpen below does not call request, so without this initial demand no text frame would
        // ever reach onText.
        ws.request(WS_REQUEST);

        // Consumes the newline that onOpen writes into the pipe.
        waitForPrompt("ws open", "\n");

        // Flags are tested in order and the first match wins: instant gives "AP", then "HPPC",
        // then "CX"; with none set the type stays "MC".
        String type = "MC";
        if (controller.isFlag(Controller.FLAG_INSTANT)) {
            type = "AP";
        } else if (controller.isFlag(Controller.FLAG_ARUBA_SWITCH)) {
            type = "HPPC";
        } else if (controller.isFlag(Controller.FLAG_ARUBA_OSCX)) {
            type = "CX";
        }

        int w = 0;
        int h = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String recorderName = String.format("%s@%s [AirRecorder %s]",
                controller.getUsername(), controller.getHostname(), sdf.format(new Date()));
        // Login frame: the "60" prefix followed by a JSON object. Strings are escaped so a quote
        // in a value cannot end its field early; for example a username a"b is sent as a\"b. Width
        // and height go out as 0.
        String text = String.format("60{\"u\":\"%s\",\"p\":\"%s\",\"s\":\"%s\",\"t\":\"%s\",\"r\":null,\"w\":%d,\"h\":%d,\"n\":\"%s\"}",
                jsonEscape(controller.getUsername()), jsonEscape(controller.getPassword()),
                jsonEscape(controller.getHostname()), type, w, h, jsonEscape(recorderName));
        try {
            CompletableFuture<WebSocket> cf = ws.sendText(text, true);
            // get waits until the frame has been sent; interruption or a send failure is rethrown
            // unchecked.
            cf.get();
            String info = String.format("username: %s, type: %s", controller.getUsername(), type);
            logger.debug("doConnect: connected with {}, {}", controller.getHostname(), info);
        } catch (InterruptedException e) {
            logger.debug("doConnect: ws send {} failed: {}", controller.getHostname(), e.getMessage());
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            logger.debug("doConnect: ws send {} failed: {}", controller.getHostname(), e.getMessage());
            throw new RuntimeException(e);
        }

        // Consumes the newline that the listener writes when it sees the session-started line.
        waitForPrompt("ssh session", "\n");

        // For instant devices this waits up to 5 s for data, logs only the select result, then
        // always sleeps 5 s more. Nothing is read here, so any data stays in the pipe for the
        // first command read.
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

        // Printed without a newline; setupProcessor continues the same line with ", setup: done".
        if (printStream != null) {
            printStream.print("done");
        }
    }

    /**
     * Escapes backslashes and double quotes for use inside a JSON string value.
     */
    private static String jsonEscape(String value) {
        // Null passes through unchanged.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a\b"c becomes a\\b\"c.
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
     * Read from device.
     */
    @Override
    protected int readCommandResponse(String stopPrompt, long timeout, StringBuilder stdoutBuffer, StringBuilder stderrBuffer, long executionDuration, ConnectorOptions connectorOptions, String executionStopSequence) throws IOException {
        // Both deadlines count from entry. Example: with timeout 30000 and executionDuration 5000,
        // the stop sequence goes out after 5 s. The method gives up on the first pass after 30 s.
        long startMillis = System.currentTimeMillis();
        long readDeadline = startMillis + timeout;
        long executionDeadline = startMillis + executionDuration;

        logger.debug("starting to read from device: {}", controller.getHostname());
        while (true) {
            logger.debug("waiting for data");
            // Waits at most 1 s, so the deadlines are checked at least once a second even when no
            // data arrives.
            int rc = selector.select(1000);
            if (selectionKey.isReadable()) {
                rcrReadBuffer.clear();
                // rc becomes the number of bytes read, 0 when nothing is waiting, or -1 once the
                // listener has closed the sink.
                rc = sourceChannel.read(rcrReadBuffer);
                if (rc > 0) {
                    // Bytes are turned into text with the platform default charset.
                    String str = new String(rcrReadBuffer.array(), 0, rc);
                    logger.debug("read [{}] from stdout", str);
                    stdoutBuffer.append(str);
                }
            }

            // The read deadline is checked on every pass that is not at the end of the stream, so a
            // steady stream of data does not keep the loop running past it.
            if (rc >= 0) {
                long now = System.currentTimeMillis();
                if (now > readDeadline) {
                    logger.debug("read timeout exceeded");
                    // Negative results are status codes; a zero or positive result is a character
                    // count.
                    return -11;
                }
            }

            // End of stream means the websocket closed or failed and the listener closed the sink.
            if (rc == -1) {
                logger.debug("connection eof");
                return -12;
            }

            if (rc == -2) {
                logger.debug("connection closed");
                return -13;
            }

            // The stop sequence is sent once: setting executionDuration to 0 makes this test false
            // on later passes. The read deadline still applies afterwards.
            if (executionDuration > 0 && System.currentTimeMillis() > executionDeadline) {
                logger.debug("sending interrupt");
                try {
                    // Uses the same "10" input prefix as sendCommand.
                    CompletableFuture<WebSocket> cf = ws.sendText("10" + executionStopSequence, true);
                    cf.get();
                    executionDuration = 0;
                } catch (InterruptedException e) {
                    logger.debug("sending interrupt: ws send {} failed: {}", controller.getHostname(), e.getMessage());
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    logger.debug("sending interrupt: ws send {} failed: {}", controller.getHostname(), e.getMessage());
                    throw new RuntimeException(e);
                }
            }

            // The prompt only counts when it is at the very end of the collected output. Example:
            // buffer "abc# " with prompt "# " gives lengths 5 and 2, the last two characters
            // match, and the buffer is cut to "abc", so the prompt is not returned.
            if (stopPrompt != null) {
                int stdoutLength = stdoutBuffer.length();
                int stopPromptLength = stopPrompt.length();
                if (stdoutLength >= stopPromptLength) {
                    String p = stdoutBuffer.substring(stdoutLength - stopPromptLength);

                    if (p.equals(stopPrompt)) {
                        logger.debug("stop prompt seen: {}", stopPrompt);
                        stdoutBuffer.setLength(stdoutLength - stopPromptLength);
                        break;
                    }
                }
            }
        }

        logger.debug("reading completed");
        // The count of collected characters, zero or more, which keeps success apart from the
        // negative codes above.
        return stdoutBuffer.length() + stderrBuffer.length();
    }

    /**
     * Disconnect from device.
     */
    @Override
    protected void doDisconnect() {
        // The websocket is aborted, so it does not stay open when the remote side keeps it, and
        // the selector and both ends of the pipe are closed.
        logger.debug("doDisconnect start");
        // Each resource is checked for null because doConnect can throw before creating it.
        if (ws != null) {
            ws.abort();
        }
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                logger.error("doDisconnect: {}", e);
            }
        }
        if (sourceChannel != null) {
            try {
                sourceChannel.close();
                pipe.sink().close();
            } catch (IOException e) {
                logger.error("doDisconnect: {}", e);
            }
        }
        logger.debug("doDisconnect done");
    }

    /**
     * Send command to device.
     */
    @Override
    protected void sendCommand(String command, boolean hideCommand) throws IOException {
        if (hideCommand) {
            logger.debug("sending command: (hidden)");
        } else {
            logger.debug("sending command: {}", command);
        }

        String commandToSend = null;
        // Instant devices get a carriage return as the line end; all others get a newline.
        if (controller.isFlag(Controller.FLAG_INSTANT)) {
            commandToSend = command + "\r";
        } else {
            commandToSend = command + "\n";
        }

        try {
            // hideCommand only affects logging; the command text is sent either way.
            CompletableFuture<WebSocket> cf = ws.sendText("10" + commandToSend, true);
            cf.get();
        } catch (InterruptedException e) {
            logger.debug("sendCommand: ws send {} failed: {}", controller.getHostname(), e.getMessage());
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            logger.debug("sendCommand: ws send {} failed: {}", controller.getHostname(), e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Wait 60 seconds for the prompt.
     * 
     * @param whichPrompt The prompt's symbolic name, for use by error messages.
     * @param stopPrompt Read until this prompt is detected.
     * @throws IOException if the prompt is not detected in time or the connection is closed.
     */
    private void waitForPrompt(String whichPrompt, String stopPrompt) throws IOException {
        logger.debug("waiting for prompt {}", whichPrompt);

        StringBuilder stdoutBuffer = new StringBuilder();

        // Deadline fixed at entry from DEFAULT_TIMEOUT.
        long timeoutAt = System.currentTimeMillis() + (DEFAULT_TIMEOUT * 1000);

        int rc;
        while (true) {
            rc = selector.select(1000);

            if (selectionKey.isReadable()) {
                rcrReadBuffer.clear();
                // Reads one byte at a time, so nothing after the prompt is consumed; later bytes
                // stay in the pipe for the next read.
                rcrReadBuffer.limit(1);
                rc = sourceChannel.read(rcrReadBuffer);
                if (rc > 0) {
                    String str = new String(rcrReadBuffer.array(), 0, rc);
                    logger.debug("read [{}] from stdout", str);
                    stdoutBuffer.append(str);
                    // rc 0 marks success for the check after the loop.
                    if (stdoutBuffer.toString().endsWith(stopPrompt)) {
                        rc = 0;
                        break;
                    }

                    // This text in the output is treated as a failure, the same as end of stream.
                    if (stdoutBuffer.toString().endsWith("closed by remote host.")) {
                        rc = -1;
                        break;
                    }
                } else if (rc < 0) {
                    break;
                }
            }

            long now = System.currentTimeMillis();
            if (now > timeoutAt) {
                rc = -11;
                break;
            }
        }

        // Timeout, end of stream and the closed-by-host text all produce the same exception
        // message.
        if (rc < 0) {
            logger.debug("waiting for prompt {} failed, status: {}", whichPrompt, rc);
            throw new IOException("Timeout after connect.");
        }

        logger.debug("done: waiting for prompt {}", whichPrompt);
    }

    /**
     * Runs on the websocket's threads and shares only the pipe sink with the connector. It is
     * static, so it does not reach the connector's fields.
     */
    private static class WebSocketClient implements WebSocket.Listener {
        private Pipe.SinkChannel sinkChannel;
        /**
         * Holds the parts of a text message until the part marked last arrives.
         */
        private StringBuilder text = new StringBuilder();

        public WebSocketClient(Pipe pipe) {
            sinkChannel = pipe.sink();
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            logger.debug("onOpen using subprotocol {}", webSocket.getSubprotocol());

            try {
                // Signal the waiting reader that the socket is open.
                ByteBuffer bb = ByteBuffer.wrap("\n".getBytes("utf-8"));
                int nwritten = sinkChannel.write(bb);
                logger.debug("onOpen signalled {}", nwritten);
            } catch (UnsupportedEncodingException e) {
                logger.debug("onOpen failed {}", e.getMessage());
                throw new RuntimeException(e);
            } catch (IOException e) {
                logger.debug("onOpen failed {}", e.getMessage());
                throw new RuntimeException(e);
            }
       }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            logger.debug("onText received: {}, last: {}", data.length(), last);
            text.append(data.toString());
            if (last) {
                String payload = text.toString();
                // A message can hold several lines. For a line starting with "1", the text from
                // its third character on is base64-decoded and the bytes go into the pipe as
                // device output.
                String[] payloadLines = payload.split("\n");
                for (String payloadLine : payloadLines) {
                    if (payloadLine.startsWith("1")) {
                        try {
                            byte[] decodedBytes = Base64.getDecoder().decode(payloadLine.substring(2));
                            int nwritten = sinkChannel.write(ByteBuffer.wrap(decodedBytes));
                            logger.debug("onText sink written: {}", nwritten);
                        } catch (IOException e) {
                            logger.debug("onText sink failed: {}", e.getMessage());
                        }
                    } else if (payloadLine.startsWith("800Ssh session started") || payloadLine.startsWith("800SSH session started")) {
                        try {
                            // Signal the waiting reader that the session has started.
                            ByteBuffer bb = ByteBuffer.wrap("\n".getBytes("utf-8"));
                            int nwritten = sinkChannel.write(bb);
                            logger.debug("onText signalled {}", nwritten);
                        } catch (UnsupportedEncodingException e) {
                            logger.debug("onText signal failed {}", e.getMessage());
                            throw new RuntimeException(e);
                        } catch (IOException e) {
                            logger.debug("onText signal failed {}", e.getMessage());
                            throw new RuntimeException(e);
                        }
                    } else {
                        logger.debug("onText payloadLine: {}", payloadLine);
                    }
                }
                // Reset so the next message starts empty.
                text = new StringBuilder();
            }
            // Renews demand for each part, whole or not; otherwise delivery would stop once the
            // current demand ran out.
            webSocket.request(WS_REQUEST);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            logger.debug("onBinary received: {}, last: {}", data.remaining(), last);
            webSocket.request(WS_REQUEST);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            logger.debug("onError: {}", error.getMessage());
            // A failed socket ends the pipe as a close does (1006: closed abnormally).
            onClose(webSocket, 1006, String.valueOf(error));
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            logger.debug("onClose: statusCode: {}, reason: {}", statusCode, reason);
            try {
                sinkChannel.close();
            } catch (IOException e) {
                // Do nothing.
            }
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
            logger.debug("onPing");
            webSocket.request(WS_REQUEST);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            logger.debug("onPong");
            webSocket.request(WS_REQUEST);
            return null;
        }
    }

    /**
     * Read-only snapshot of the provider's cookies: adds are ignored, nothing is removed, and the
     * same list is returned for every URI.
     */
    private class CustomCookieStore implements CookieStore {
        private CentralCookieStore ccs;
        private List<HttpCookie> httpCookies;

        public CustomCookieStore(CentralRcsProvider rcsProvider) {
            ccs = rcsProvider.getCookieStore();
            // Each cookie keeps only its name, value, domain, path and secure flag.
            List<Cookie> cookies = ccs.getCookies();
            httpCookies = new ArrayList<HttpCookie>(cookies.size());
            for (Cookie cookie : cookies) {
                HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());
                httpCookie.setDomain(cookie.getDomain());
                httpCookie.setPath(cookie.getPath());
                httpCookie.setSecure(cookie.isSecure());
                httpCookies.add(httpCookie);
            }
        }

        @Override
        public void add(URI uri, HttpCookie cookie) {
            // Do nothing.
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            return httpCookies;
        }

        @Override
        public List<HttpCookie> getCookies() {
            return httpCookies;
        }

        @Override
        public List<URI> getURIs() {
            return null;
        }

        @Override
        public boolean remove(URI uri, HttpCookie cookie) {
            // Reports that nothing was removed; the list never changes after construction.
            return false;
        }

        @Override
        public boolean removeAll() {
            return false;
        }
    }
}
