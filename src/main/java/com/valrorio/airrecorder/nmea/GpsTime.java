package com.valrorio.airrecorder.nmea;

/**
 * UTC time "hhmmss[.sss]" and, from RMC only, the date "ddmmyy", both as received.
 */
public class GpsTime extends GpsMeasurement {
    private String time = null;
    private String date = null;

    public GpsTime(String time, String date, String measurementSource, long measurementTimestamp) {
        super(measurementSource, measurementTimestamp);
        this.time = time;
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    @Override
    public String toString() {
        return time + " " + (date != null ? date : "N/A");
    }
}
