/*
 * Groups time, position and velocity from one NMEA sentence in public fields; StringParsers passes
 * null for parts a sentence lacks.
 */
package com.valrorio.airrecorder.nmea;

public class GpsData {

    public GpsPosition gpsPosition;
    public GpsVelocity gpsVelocity;
    public GpsTime gpsTime;

    public GpsData(GpsTime gpsTime, GpsPosition gpsPosition, GpsVelocity gpsVelocity) {
        this.gpsTime = gpsTime;
        this.gpsPosition = gpsPosition;
        this.gpsVelocity = gpsVelocity;
    }
}
