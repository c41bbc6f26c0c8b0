/*
 * Feeds a recorded NMEA byte stream through the processor's port listener and checks the position,
 * altitude, ground speed and time it keeps. It also checks that connect fails on a missing path
 * and on a path that is not a serial port. The second test uses socat to create a pseudo-terminal
 * and connects to it, disconnects and connects again; it is skipped when socat is not installed.
 */
package com.valrorio.airrecorder.nmea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NmeaProcessorTest {

    @Test
    void keepsReadingPastABadSentenceAndAnOverlongLine() throws Exception {
        NmeaProcessor gps = new NmeaProcessor("test");
        // The second sentence has empty latitude and longitude and the third is over 1100
        // characters long. Reading must go on past both, so the final values come from the later
        // RMC, VTG and GGA sentences.
        String input = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
                + "$GPGGA,123520,,N,,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
                + "$GPTXT," + "x".repeat(1100) + "\r\n"
                + "$GPRMC,123521,A,4807.100,N,01131.200,E,022.4,084.4,230394,003.1,W*6A\r\n"
                + "$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K,A*25\r\n"
                + "$GPGGA,123522,4807.200,N,01131.300,E,1,08,0.9,546.0,M,46.9,M,,*47\r\n";
        ByteArrayInputStream in = new ByteArrayInputStream(input.getBytes(StandardCharsets.US_ASCII));
        NmeaReader.NmeaPortListener listener = gps.new NmeaPortListener();
        // as the serial port does, one data event after another while bytes are available
        while (in.available() > 0)
            listener.read(in, in.available());

        assertEquals("4807.200,N", gps.getPosition().getLatitude());
        // 01131.300 is 11 degrees and 31.300 minutes; 31.300 / 60 = 0.52167, which gives 11.52167.
        assertEquals(11.52167, gps.getPosition().getLongitudeInDegrees(), 1e-5);
        assertEquals("546.0", gps.getPosition().getAltitude());
        assertEquals("010.2", gps.getVelocity().getGroundSpeed());
        // The time comes from the RMC's time and date fields; the later GGA's 123522 does not
        // replace it.
        assertEquals("123521 230394", gps.getTime().toString());
        assertFalse(new NmeaProcessor("/dev/no-such-gps").connect());
        // a path that is there but is no serial port
        assertFalse(new NmeaProcessor("/dev/null").connect());
    }

    @Test
    void reconnectsToTheSamePort(@TempDir Path dir) throws Exception {
        assumeTrue(new File("/usr/bin/socat").canExecute(), "socat makes the serial port");
        Path tty = dir.resolve("ttyGPS");
        // With -u, data flows one way from socat's stdin to the PTY, and link= makes the tty path
        // appear inside the temp directory.
        Process socat = new ProcessBuilder("socat", "-u", "STDIN", "PTY,link=" + tty + ",raw,echo=0").start();
        try {
            // Waits until the link exists, and stops early if socat has exited.
            while (!Files.exists(tty) && socat.isAlive())
                Thread.sleep(50);
            NmeaProcessor gps = new NmeaProcessor(tty.toString());
            assertTrue(gps.connect());
            gps.disconnect();
            assertTrue(gps.connect());
            gps.disconnect();
        } finally {
            socat.destroy();
        }
    }
}
