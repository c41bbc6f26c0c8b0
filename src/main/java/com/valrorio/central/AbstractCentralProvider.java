/*
 * Base class for providers of API credentials and request counters. setup renews credentials from
 * saved state or from the configured properties and then starts the subclass's timer. saveState
 * serialises the properties to statePath, and each HTTP status code passed to trackHttpStatusCode
 * increments the counter for its status class. Subclasses supply the host name, access token,
 * state loading, renewal, timer and probe.
 */
package com.valrorio.central;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hc.core5.http.message.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractCentralProvider  {
    private static final Logger logger = LoggerFactory.getLogger(AbstractCentralProvider.class);

    protected String name;

    protected Path statePath;

    protected java.util.Properties centralInfo;

    /**
     * One AtomicLong per status class, so increments from several threads need no lock.
     */
    protected EnumMap<StatusLine.StatusClass, AtomicLong> countersByStatusClass;

    abstract public String getFQDN();
    abstract public String getAccessToken();
    abstract protected Properties loadState();
    abstract protected void startTimer();
    abstract protected boolean renew(Properties credentials);
    abstract public int probe();

    public AbstractCentralProvider(String name, Path statePath, Properties centralInfo ) {
        this.name = name;
        this.statePath = statePath;
        this.centralInfo = centralInfo;
        this.countersByStatusClass = new EnumMap<StatusLine. StatusClass, AtomicLong>(StatusLine.StatusClass.class);
        // Every StatusClass value gets a counter here, so trackHttpStatusCode finds one unless the
        // protected map is changed.
        for (StatusLine.StatusClass statusClass : StatusLine.StatusClass.values()) {
            AtomicLong counter = new AtomicLong(0L);
            this.countersByStatusClass.put(statusClass, counter);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null on success, otherwise a message. Saved state is tried first; if loadState gives
     * null or renewal with it fails, the configured centralInfo is renewed instead. The timer
     * starts only after a successful renewal.
     */
    public String setup() {
        logger.debug("setup loading state {}",statePath.toString());
        Properties stateCentralInfo = loadState();
        if (stateCentralInfo != null) {
            boolean ok = renew(stateCentralInfo);
            if (ok) {
                startTimer();
                return null;
            }
        }
        boolean ok = renew(centralInfo);
        if (ok) {
            startTimer();
            return null;
        }
        return "invalid API credentials";
    }

    public int saveState() {
        FileOutputStream fo = null;
        ObjectOutputStream oo = null;
        try {
            fo = new FileOutputStream(new File(statePath.toString()));
            oo = new ObjectOutputStream(fo);
            // Properties is Serializable, so the whole table is written with Java serialisation,
            // replacing any earlier file at statePath.
            oo.writeObject(centralInfo);
            // centralInfo holds the client secret and the tokens, so only the path is logged
            logger.debug("saveState success {}",statePath.toString());
            return 0;
        } catch (IOException e) {
            // A failed write is reported only through the -1 return value.
            return -1;
        } finally {
            // Closing the object stream also closes the file stream, so the second close has no
            // further effect.
            if (oo != null) {
                try { oo.close(); } catch (IOException e){}
            }
            if (fo != null) {
                try { fo.close(); } catch (IOException e){}
            }
        }
    }

    public void trackHttpStatusCode(int code) {
        StatusLine.StatusClass statusClass = StatusLine.StatusClass.from(code);
        AtomicLong counter = countersByStatusClass.get(statusClass);
        if (counter != null) {
            counter.incrementAndGet();
        } else {
            logger.error("trackHttpStatusCode no counter {} {}",countersByStatusClass,statusClass);
        }
    }

    /**
     * Copies each counter into a new map; the values are read one at a time, so the snapshot is
     * not atomic across classes.
     */
    public Map<StatusLine.StatusClass,Long> getHttpStatusCounters() {
        Map<StatusLine.StatusClass,Long> snapshot = new EnumMap<StatusLine.StatusClass,Long>(StatusLine.StatusClass.class);
        for (StatusLine.StatusClass statusClass : countersByStatusClass.keySet()) {
            AtomicLong counter = countersByStatusClass.get(statusClass);
            long currentValue = counter.get();
            snapshot.put(statusClass, currentValue);
        }
        return snapshot;
    }

}
