package com.valrorio.airrecorder.nmea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the latest parsed GGA, RMC and VTG data. The serial listener thread writes the volatile
 * fields while callers read them from other threads.
 */
public class NmeaProcessor extends NmeaReader implements NmeaDevice {
    private static final Logger logger = LoggerFactory.getLogger(NmeaProcessor.class);

    // port settings
    private String portName;
    private long lastMessage;

    private volatile GpsData lastGgaData;
    private long lastGgaTimestamp;

    private volatile GpsData lastRmcData;
    private long lastRmcTimestamp;

    private volatile GpsData lastVtgData;
    private long lastVtgTimestamp;

    public NmeaProcessor(String portName) {
        this.portName = portName;
    }

    public boolean connect() {
        boolean available = super.probe();
        if (!available) {
            // --- port probe failed ---
            return available;
        }

        // open port
        boolean opened = super.open(portName);

        // Starts the silence timer at open, so connected() does not report false before the first
        // sentence can arrive.
        lastMessage = System.nanoTime();

        return opened;
    }

    public boolean connected() {
        boolean connected = !super.needsRestart();

        // Only a nanoTime difference is used, which stays valid across wall-clock changes.
        long dt = System.nanoTime() - lastMessage;

        // if no messages were received for more than 5 seconds
        // we assume that the NMEA reader thread has problems
        // reading data
        if (dt > 5000000000L) {
            // --- consider reader as not connected ---
            connected = false;
        }

        return connected;
    }

    public void disconnect() {
        super.close();
    }

    /**
     * GGA is preferred because RMC positions always carry a null altitude.
     */
    @Override
    public GpsPosition getPosition() {
        // get last position from GGA messages
        if (lastGgaData != null) {
            return lastGgaData.gpsPosition;
        }

        // get last position from RMC messages
        if (lastRmcData != null) {
            return lastRmcData.gpsPosition;
        }

        return null;
    }

    /**
     * Even with RMC data present this can return null, because RMC velocity is omitted when its
     * speed field fails to parse.
     */
    @Override
    public GpsVelocity getVelocity() {
        // get last velocity from VTG message
        if (lastVtgData != null) {
            return lastVtgData.gpsVelocity;
        }

        // get last velocity from RMC messages
        if (lastRmcData != null) {
            return lastRmcData.gpsVelocity;
        }

        return null;
    }

    /**
     * RMC is preferred because it passes the date field to GpsTime, while GGA passes null.
     */
    @Override
    public GpsTime getTime() {
        // get last time from RMC (GPRMC) messages
        if (lastRmcData != null) {
            return lastRmcData.gpsTime;
        }

        // get last time from GGA (GPGGA) messages
        if (lastGgaData != null) {
            return lastGgaData.gpsTime;
        }

        return null;
    }

    @Override
    protected void processSentence(String sentence) {
        // Updated for every line, including unparsable or unrelated sentences. connected()
        // therefore measures line arrival, not valid fixes.
        lastMessage = System.nanoTime();

        // --- parse NMEA string ---
        if (sentence.startsWith("$GPGGA")) {
            // A rejected sentence stores null over earlier good data, so getters fall back to the
            // other sentence type or return null.
            lastGgaData = StringParsers.parseGGA(sentence, lastMessage);
            lastGgaTimestamp = lastMessage;
        }
        if (sentence.startsWith("$GPRMC")) {
            lastRmcData = StringParsers.parseRMC(sentence, lastMessage);
            lastRmcTimestamp = lastMessage;
        }
        if (sentence.startsWith("$GPVTG")) {
            lastVtgData = StringParsers.parseVTG(sentence, lastMessage);
            lastVtgTimestamp = lastMessage;
        }
    }
}
