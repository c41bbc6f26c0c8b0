package com.valrorio.airrecorder.nmea;

/**
 * Timestamps come from System.nanoTime in NmeaProcessor. They compare only with other nanoTime
 * values, never with wall-clock time.
 */
public abstract class GpsMeasurement {
    protected String measurementSource = null; // sentence that contains the measurement
    protected long measurementTimestamp =
            Long.MIN_VALUE; // time stamp of the sentence that contains the measurement

    public GpsMeasurement(String measurementSource, long measurementTimestamp) {
        this.measurementSource = measurementSource;
        this.measurementTimestamp = measurementTimestamp;
    }

    public String getMeasurementSource() {
        return measurementSource;
    }

    public long getMeasurementTimestamp() {
        return measurementTimestamp;
    }
}
