package com.valrorio.airrecorder.nmea;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses receive each line, without CR or LF, through processSentence on the serial library's
 * event thread.
 */
public abstract class NmeaReader {
    private static final Logger logger = LoggerFactory.getLogger(NmeaReader.class);

    // restart flag
    private volatile boolean needsRestart;

    // --- serial port and its input stream ---
    private SerialPort serialPort;
    private InputStream nmeaInputStream;

    protected NmeaReader() {}

    /**
     * Always reports available, so connect() detects failure only through open().
     */
    protected boolean probe() {
        return true;
    }

    /**
     * Any RuntimeException from port lookup or setup becomes false, and the cause is logged only
     * at debug level.
     */
    protected boolean open(String portName) {
        try {
            _open(portName);
            return true;
        } catch (RuntimeException e) {
            logger.debug("RuntimeException: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Closes the input stream, then removes the listener and closes the port. The finally block
     * resets the stream and the restart flag even if close throws.
     */
    protected void close() {
        if (nmeaInputStream != null) {
            try {
                nmeaInputStream.close();
            } catch (IOException e) {
                // do nothing
            } finally {
                serialPort.removeDataListener();
                serialPort.closePort();
                nmeaInputStream = null;
                needsRestart = false;
            }
        }
    }

    protected boolean needsRestart() {
        return needsRestart;
    }

    /**
     * Process NMEA sentence
     *
     * @param sentence NMEA sentence
     */
    protected abstract void processSentence(String sentence);

    private void _open(String portName) {
        logger.debug("opening port: {}", portName);

        // open and initialize port
        try {
            serialPort = SerialPort.getCommPort(portName);
        } catch (SerialPortInvalidPortException e) {
            logger.debug("invalid port: {}", e.getMessage());
            throw new RuntimeException(e);
        }

        try {
            // A false return from openPort (port busy or not a serial port) throws, so open()
            // returns false; one from setComPortParameters is only logged.
            boolean opened = serialPort.openPort();
            logger.debug("opened port: {} {}", portName, opened);
            if (!opened) {
                throw new IOException("cannot open port: " + portName);
            }

            // 4800 baud, 8 data bits, 1 stop bit, parity 0, which is no parity in jSerialComm.
            // 4800 is the usual NMEA 0183 rate.
            boolean settings = serialPort.setComPortParameters(4800, 8, 1, 0);
            logger.debug("port settings: {} {}", portName, settings);
        } catch (Throwable t) {
            logger.debug("port setup failed: {}", t.getMessage());
            throw new RuntimeException(t);
        }

        // obtain input stream
        nmeaInputStream = serialPort.getInputStream();

        // add data listener
        serialPort.addDataListener(new NmeaPortListener());

        logger.debug("port: {} opened", portName);
    }

    /**
     * Package-private so that a test can feed the reader's input through read().
     */
    class NmeaPortListener implements SerialPortDataListener {
        /**
         * buffer and len persist across events, so a sentence split over several data events is
         * reassembled. len counts the whole line, also past the end of the buffer.
         */
        private int len = 0;
        private byte[] buffer = new byte[1024];

        @Override
        public void serialEvent(SerialPortEvent serialPortEvent) {
            // only process available data events
            if (serialPortEvent.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                // discard event
                return;
            }

            try {
                SerialPort serialPort = serialPortEvent.getSerialPort();
                read(nmeaInputStream, serialPort.bytesAvailable());
            } catch (IOException e) {
                logger.debug("NMEA reader error");
                // Only an IOException sets the flag. connected() then reports false until close()
                // resets it.
                needsRestart = true;
            }
        }

        /**
         * Reads at most avail bytes and stops after the first complete line. Any remaining bytes
         * are not read in this call.
         */
        void read(InputStream in, int avail) throws IOException {
            while (avail-- > 0) {
                // get data from input stream
                int data = in.read();
                if (data <= -1) {
                    // no more data
                    break;
                }
                // Dropping CR makes CRLF and bare LF endings give the same sentence text.
                if (data == '\r') {
                    // ignore
                    continue;
                }
                if (data == '\n') {
                    // end of NMEA line reached; a line longer than the buffer is dropped
                    if (len <= buffer.length) {
                        String sentence = new String(buffer, 0, len);
                        logger.debug("NMEA sentence: [{}]", sentence);

                        // --- process sentence ---
                        // A sentence that fails to parse is dropped, and reading goes on.
                        try {
                            processSentence(sentence);
                        } catch (RuntimeException e) {
                            logger.debug("NMEA sentence dropped: {}", e.toString());
                        }
                    }

                    len = 0;
                    break;
                }
                if (len < buffer.length)
                    buffer[len] = (byte) data;
                len++;
            }
        }

        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
        }
    }
}
