/*
 * Holds one ground speed as text, with its source sentence and timestamp. Speeds derived from RMC
 * are in km/h, while VTG supplies its field as given.
 */
package com.valrorio.airrecorder.nmea;

public class GpsVelocity extends GpsMeasurement {
    private String groundSpeed = null;

    public GpsVelocity(String groundSpeed, String measurementSource, long measurementTimestamp) {
        super(measurementSource, measurementTimestamp);
        this.groundSpeed = groundSpeed;
    }

    public String getGroundSpeed() {
        return groundSpeed;
    }

    @Override
    public String toString() {
        return (groundSpeed != null ? groundSpeed : "N/A");
    }
}
