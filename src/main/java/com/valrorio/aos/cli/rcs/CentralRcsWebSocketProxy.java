/*
 * Shares WebSocket clients among many channel users and keeps a static list of clients for each
 * provider. get(), which locks the whole class, drops dead clients and reuses the first one that
 * has a free slot. If none has a slot, it opens a new client. It then binds the caller's pipe to
 * the chosen slot. Each proxy instance sends text tagged with its channel id and releases its slot
 * on close.
 */
package com.valrorio.aos.cli.rcs;

import com.valrorio.aos.cli.Connector;
import com.valrorio.central.CentralRcsProvider;

import java.io.IOException;
import java.net.http.WebSocket;
import java.nio.channels.Pipe;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralRcsWebSocketProxy {

    private static final Logger logger = LoggerFactory.getLogger(CentralRcsWebSocketProxy.class);

    /**
     * Keyed by the provider's equals and hashCode; it is read and changed only inside the
     * synchronized get.
     */
    private static Map<CentralRcsProvider, List<CentralRcsWebSocketClientM>> byRcsProvider;

    static {
        byRcsProvider = new HashMap<CentralRcsProvider, List<CentralRcsWebSocketClientM>>();
    }

    private Connector connector;
    private String label;
    private int channelId;
    private CentralRcsWebSocketClientM wsClient;

    public static synchronized CentralRcsWebSocketProxy get(Connector connector, String label, CentralRcsProvider rcsProvider, Pipe pipe) throws IOException {
        logger.debug("get: connector: {}, label: {}", connector, label);
        logger.debug("get: rcsProvider: {}, pipe: {}", rcsProvider.getFQDN(), pipe);
        List<CentralRcsWebSocketClientM> wsClients = byRcsProvider.get(rcsProvider);
        if (wsClients == null) {
            wsClients = new LinkedList<CentralRcsWebSocketClientM>();
            byRcsProvider.put(rcsProvider, wsClients);
            logger.debug("new: linkedList: {}", wsClients);
        }
        // remove stale ones and close them for good measure
        Iterator<CentralRcsWebSocketClientM> it = wsClients.iterator();
        while (it.hasNext()) {
            CentralRcsWebSocketClientM wsClient = it.next();
            // A client turns not alive after close or onClose, for example when the server drops
            // the socket, so it can never serve a channel again.
            if (!wsClient.isAlive()) {
                wsClient.close();
                it.remove();
                logger.debug("del: wsClient: {}", wsClient);
            }
        }
 
        // see if one of our clients has a free channelId
        CentralRcsWebSocketClientM wsClient = null;
        int _channelId = -1;
        for (CentralRcsWebSocketClientM _wsClient : wsClients) {
            _channelId = _wsClient.getFreeChannel();
            if (_channelId >= 0) {
                wsClient = _wsClient;
                break;
            }
        }
        logger.debug("slot: wsClient: {} channelId: {}", wsClient, _channelId);

        CentralRcsWebSocketProxy wsp = null;
        if (wsClient != null) {
            wsp = new CentralRcsWebSocketProxy(connector, label, wsClient, _channelId);
            logger.debug("wsp with existing wsClient: {} channelId: {}", wsClient, _channelId);
        } else {
            wsClient = new CentralRcsWebSocketClientM();
            wsClient.open(rcsProvider);
            // If onOpen has not set alive by the time open() returns, this finds no slot, closes
            // the new client and throws.
            _channelId = wsClient.getFreeChannel();
            if (_channelId == -1) {
                wsClient.close();
                throw new RuntimeException("new wsClient and no free channelId");
            }
            wsClients.add(wsClient);
            logger.debug("wsClients: {}", wsClients.size());
            wsp = new CentralRcsWebSocketProxy(connector, label, wsClient, _channelId);
            logger.debug("wsp with new wsClient: {} channelId: {}", wsClient, _channelId);
        }
        // The slot is claimed while the class lock is still held, so two concurrent calls cannot
        // both be given the same free index.
        wsClient.setChannel(_channelId, pipe);
        return wsp;
    }

    public CentralRcsWebSocketProxy(Connector connector, String label, CentralRcsWebSocketClientM wsClient, int channelId) {
        this.connector = connector;
        this.label = label;
        this.wsClient = wsClient;
        this.channelId = channelId;
    }

    /**
     * The message is code, then channel id, then text; code "0" on channel 3 with text "ls" sends
     * "03ls". The lock on the shared client plus cf.get() lets each send finish before the next
     * starts. The Java WebSocket rejects a new send while one is still pending.
     */
    public void sendText(String code, String text, boolean last) throws InterruptedException, ExecutionException {
        synchronized(wsClient) {
            logger.debug("sendText: {} {}", code+channelId, text);
            CompletableFuture<WebSocket> cf = wsClient.getWebSocket().sendText(code+channelId+text, last);
            cf.get();
        }
    }

    /**
     * Releases the slot so get can hand it out again. After this the proxy cannot send, and a
     * second close fails on the null client.
     */
    public void close() {
        wsClient.setChannel(channelId, null);
        wsClient = null;
        channelId = -1;
        connector = null;
        label = null;
    }
}
