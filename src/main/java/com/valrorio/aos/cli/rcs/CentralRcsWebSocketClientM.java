/*
 * Carries up to ten byte channels over one secure WebSocket to the provider's host and delivers
 * each channel's incoming data into a caller-supplied pipe. open() connects using the provider's
 * session cookies. The listener then sets alive when the socket opens and splits each complete
 * text message into lines, routing them by channel digit. On close or error it clears alive and
 * closes and frees every pipe. Callers must open first, then find a slot with getFreeChannel and
 * claim it with setChannel. The pipes array and the alive flag are shared between caller threads
 * and the listener's callback thread.
 */
package com.valrorio.aos.cli.rcs;

import com.valrorio.central.CentralCookieStore;
import com.valrorio.central.CentralRcsProvider;

import java.io.IOException;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletionStage;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.hc.client5.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralRcsWebSocketClientM {

    private static final Logger logger = LoggerFactory.getLogger(CentralRcsWebSocketClientM.class);

    /**
     * The number of messages asked from the WebSocket at a time; the listener gets no more
     * messages until more are requested, so every callback and each new channel claim requests
     * again.
     */
    private static final int WS_REQUEST = 128;

    /**
     * Slots indexed by channel id, where null means free; the receive side reads the id as one
     * character, so indexes 0 to 9 each fit in one digit.
     */
    private Pipe[] pipes;
    private WebSocket ws;
    /**
     * Only onOpen sets this true, and close and onClose set it false; getFreeChannel hands out no
     * slot while it is false.
     */
    private boolean alive = false;

    public CentralRcsWebSocketClientM() {
        pipes = new Pipe[10];
        for (int i = 0; i < pipes.length; i++)
            pipes[i] = null;
    }

    /**
     * join() blocks until the handshake completes or fails, and any failure, checked or not,
     * reaches the caller as a RuntimeException that wraps the cause.
     */
    public void open(CentralRcsProvider rcsProvider) throws IOException  {
        try {
            CookieStore cookieStore = new CustomCookieStore(rcsProvider);
            // The cookie manager reads from CustomCookieStore, so the handshake request carries
            // the provider's existing session cookies.
            HttpClient httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(60))
                .cookieHandler(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .sslContext(SSLContext.getDefault())
                .sslParameters(new SSLParameters())
                .build();
            String uri = "wss://" + rcsProvider.getFQDN() + "/rcs/ws";
            this.ws = httpClient.newWebSocketBuilder()
                .buildAsync(URI.create(uri), new WebSocketClientListener())
                .join();
        } catch (Throwable t) {
            logger.debug("open: ws connect {} failed: {}", rcsProvider.getFQDN(), t.getMessage());
            throw new RuntimeException(t);
        }
    }

    public boolean isAlive() {
        return alive;
    }

    public WebSocket getWebSocket() {
        return ws;
    }

    /**
     * Returns the lowest free index, or -1 when the socket is not alive or all ten slots are
     * taken. It does not reserve the slot, so the caller must claim it with setChannel before
     * anyone else can search.
     */
    public int getFreeChannel() {
        if (!alive) {
            logger.debug("getFreeChannel: alive: false");
            return -1;
        }
        for (int i = 0; i < pipes.length; i++)
            if (pipes[i] == null)
                return i;
        logger.debug("getFreeChannel: all pipes busy");
        return -1;
    }

    /**
     * A non-null pipe claims the slot and a null one releases it; claiming a taken slot or
     * releasing a free one throws. An index outside 0 to 9 throws ArrayIndexOutOfBoundsException
     * from the array access.
     */
    public void setChannel(int channelId, Pipe pipe) {
        if (pipe != null && pipes[channelId] != null)
            throw new RuntimeException("channelId: " + channelId + " already taken");
        if (pipe == null && pipes[channelId] == null)
            throw new RuntimeException("channelId: " + channelId + " already clear");
        logger.debug("setChannel: wsClient: {} channelId: {}", this, channelId);
        pipes[channelId] = pipe;
        if (pipe != null) {
            logger.debug("setChannel: triggering webSocket");
            // Asks for more messages, so delivery resumes for the new channel even if earlier
            // demand has run out.
            ws.request(WS_REQUEST);
        }
    }

    /**
     * Aborts the WebSocket, marks the client dead and drops the reference, so the proxy prunes it
     * on its next lookup.
     */
    public void close() {
        logger.debug("close");
        alive = false;
        if (ws != null)
            ws.abort();
        ws = null;
    }

    /**
     * Text can arrive in fragments, so the builder collects them until a call with last set.
     */
    private class WebSocketClientListener implements WebSocket.Listener {

        private StringBuilder text;

        public WebSocketClientListener() {
            this.text = new StringBuilder();
        }

        public Pipe.SinkChannel getSinkChannel(String channelId) {
            // The id is one character from the message line; a non-digit throws
            // NumberFormatException, which onText does not catch.
            int i = Integer.parseInt(channelId);
            Pipe pipe = pipes[i];
            if (pipe != null)
                return pipe.sink();
            logger.error("no sinkChannel for channelId: {}", channelId);
            return null;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            logger.debug("onOpen using subprotocol {}", webSocket.getSubprotocol());
            logger.debug("onOpen signalled");
            alive = true;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            logger.debug("onText received: {}, last: {}", data.length(), last);
            text.append(data.toString());
            if (last) {
                String payload = text.toString();
                // Each line of a complete message is handled on its own by its first character.
                String payloadLines[] = payload.split("\n");
                for (String payloadLine : payloadLines) {
                    // data line: '1', channel digit, base64 payload
                    if (payloadLine.startsWith("1")) {
                        try {
                            // For a line that starts with "13", the text from index 2 on is
                            // Base64-decoded and written to the pipe in slot 3.
                            byte decodedBytes[] = Base64.getDecoder().decode(payloadLine.substring(2));
                            Pipe.SinkChannel sinkChannel = getSinkChannel(payloadLine.substring(1, 2));
                            if (sinkChannel != null) {
                                // A pipe sink starts in blocking mode, so this write can hold the
                                // listener thread until the pipe's reader drains it.
                                int nwritten = sinkChannel.write(ByteBuffer.wrap(decodedBytes));
                                logger.debug("onText sink written: {}", nwritten);
                            }
                        } catch (IOException e) {
                            logger.debug("onText sink failed: {}", e.getMessage());
                        }
                    } else if (payloadLine.matches("^8[0-9]0[Ss][Ss][Hh] session started.*")) {
                        logger.debug("onText payloadLine: {}", payloadLine);
                        try {
                            Pipe.SinkChannel sinkChannel = getSinkChannel(payloadLine.substring(1, 2));
                            if (sinkChannel != null) {
                                ByteBuffer bb = ByteBuffer.wrap("\n".getBytes("utf-8"));
                                int nwritten = sinkChannel.write(bb);
                                logger.debug("onText signalled {}", nwritten);
                            }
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
                // The buffer is reset only after a full message, so the fragments of one message
                // are never split up.
                text = new StringBuilder();
            }
            // Returning null tells the WebSocket the data may be reused at once.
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
            // A failed socket ends the channels as a close does (1006: closed abnormally).
            onClose(webSocket, 1006, String.valueOf(error));
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            logger.debug("onClose: statusCode: {}, reason: {}", statusCode, reason);
            // Closing each sink gives that pipe's reader end-of-stream, and clearing the slots
            // leaves no channel bound to the dead socket.
            alive = false;
            for (int i = 0; i < pipes.length; i++) {
                if (pipes[i] != null) {
                    try {
                        pipes[i].sink().close();
                    } catch (IOException e) {}
                    pipes[i] = null;
                }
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
     * Converts the provider's cookies to HttpCookie once, when it is built. get returns that same
     * list for any URI, so every request sends all of them. add ignores cookies set by responses,
     * and removals change nothing and return false.
     */
    private class CustomCookieStore implements CookieStore {

        private CentralCookieStore ccs;
        private List<HttpCookie> httpCookies;

        public CustomCookieStore(CentralRcsProvider rcsProvider) {
            this.ccs = rcsProvider.getCookieStore();
            List<Cookie> cookies = ccs.getCookies();
            this.httpCookies = new ArrayList<HttpCookie>(cookies.size());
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
            // no-op
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            return this.httpCookies;
        }

        @Override
        public List<HttpCookie> getCookies() {
            return this.httpCookies;
        }

        @Override
        public List<URI> getURIs() {
            return null;
        }

        @Override
        public boolean remove(URI uri, HttpCookie cookie) {
            return false;
        }

        @Override
        public boolean removeAll() {
            return false;
        }
    }
}
