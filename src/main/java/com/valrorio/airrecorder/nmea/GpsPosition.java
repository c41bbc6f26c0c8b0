/*
 * Holds one position fix in two forms: the raw coordinate strings joined with their hemisphere
 * letter, and signed decimal degrees computed once in the constructor through StringParsers.
 */
package com.valrorio.airrecorder.nmea;

public class GpsPosition extends GpsMeasurement {
    private String latitude;
    private double latitudeInDegrees;
    private String longitude;
    private double longitudeInDegrees;
    private String altitude;

    public GpsPosition(String latitude,
            String latitudeSign,
            String longitude,
            String longitudeSign,
            String altitude,
            String measurementSource,
            long measurementTimestamp) {
        super(measurementSource, measurementTimestamp);
        this.latitude = latitude + "," + latitudeSign;
        // The conversion runs eagerly, so a non-numeric latitude makes Double.parseDouble throw
        // NumberFormatException out of the constructor. For example, 4807.038 with S gives 48 +
        // 7.038/60 ≈ -48.1173.
        this.latitudeInDegrees = StringParsers.latitude2Degrees(latitude, latitudeSign);
        this.longitude = longitude + "," + longitudeSign;
        this.longitudeInDegrees = StringParsers.longitude2Degrees(longitude, longitudeSign);
        this.altitude = altitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public double getLatitudeInDegrees() {
        return latitudeInDegrees;
    }

    public String getLongitude() {
        return longitude;
    }

    public double getLongitudeInDegrees() {
        return longitudeInDegrees;
    }

    public String getAltitude() {
        return altitude;
    }

    @Override
    public String toString() {
        // altitude is null for positions built from RMC sentences, which then print N/A in third
        // place.
        return (latitude != null ? latitude : "N/A") + " "
                + (longitude != null ? longitude : "N/A") + " "
                + (altitude != null ? altitude : "N/A");
    }
}
