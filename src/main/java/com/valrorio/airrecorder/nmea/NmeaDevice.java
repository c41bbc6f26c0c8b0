/*
 * Read-only access to the latest position, velocity and time; NmeaProcessor returns null until a
 * matching sentence arrives.
 */
package com.valrorio.airrecorder.nmea;

public interface NmeaDevice {
    GpsPosition getPosition();

    GpsVelocity getVelocity();

    GpsTime getTime();
}
