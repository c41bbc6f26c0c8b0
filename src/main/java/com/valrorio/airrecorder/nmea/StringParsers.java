package com.valrorio.airrecorder.nmea;

import java.text.DecimalFormat;

/**
 * Each parser returns null for a wrong field count or a sentence reporting no valid fix. The
 * trailing "*hh" checksum stays attached to the last field.
 */
public class StringParsers {

    /**
     * The last field always holds "*hh", so String.split keeps all blank fields before it. Both
     * example sentences split into 15 tokens.
     */
    public static GpsData parseGGA(String sentence, long timestamp) {
        // $GPGGA,120346.815,3723.7656,S,12204.7429,W,1,07,1.2,19.6,M,-28.0,M,,*64
        // $GPGGA,,,,,,0,,,,,,,,*66
        String[] gga = sentence.split(",");

        // check number of tokens plausibility
        if (gga.length != 15) {
            return null;
        }

        // Field 6 is fix quality, and "0" means no fix, as in the second example.
        if (gga[6].equals("0")) {
            return null;
        }

        // Fields: 1 time, 2/3 latitude and hemisphere, 4/5 longitude and hemisphere, 9 altitude.
        // The unit in field 10 is dropped.
        GpsPosition gpsPosition =
                new GpsPosition(gga[2], gga[3], gga[4], gga[5], gga[9], sentence, timestamp);
        GpsTime gpsTime = new GpsTime(gga[1], null, sentence, timestamp);
        return new GpsData(gpsTime, gpsPosition, null);
    }

    /**
     * Exactly 12 tokens are required: 1 time, 2 status, 3-6 position, 7 speed in knots, 9 date. A
     * sentence with an extra trailing field is rejected.
     */
    public static GpsData parseRMC(String sentence, long timestamp) {
        String[] rmc = sentence.split(",");

        // check number of tokens plausibility
        if (rmc.length !=
                12) {
            return null;
        }

        // Status "A" means valid; "V" or anything else returns null.
        if (!rmc[2].equals("A")) {
            return null;
        }

        // convert speed from knots to km/h
        String speed = null;
        try {
            // Example: 10 knots * 1.852 gives about 18.52 km/h, stored as Double.toString text. An
            // empty speed field throws here, leaving speed null.
            double speedInKms = Double.parseDouble(rmc[7]) * (1.852d); // knots to km/h
            speed = speedInKms + "";
        } catch (NumberFormatException e) {
            // do nothing
        }
        GpsPosition gpsPosition =
                new GpsPosition(rmc[3], rmc[4], rmc[5], rmc[6], null, sentence, timestamp);
        // rmc[9] is the date field, whereas GGA passes null in this position.
        GpsTime gpsTime = new GpsTime(rmc[1], rmc[9], sentence, timestamp);
        GpsVelocity gpsVelocity = null;
        if (speed != null) {
            gpsVelocity = new GpsVelocity(speed, sentence, timestamp);
        }
        return new GpsData(gpsTime, gpsPosition, gpsVelocity);
    }

    public static GpsData parseVTG(String sentence, long timestamp) {
        // VTG
        // $GPVTG,30.67,T,,,,,,,*37
        // $GPVTG,67.54,T,,,0.01,N,0.02,K,A*27
        String[] vtg = sentence.split(",");
        // Both example sentences split into 10 tokens, because the last field carries the
        // checksum.
        if (vtg.length !=
                10) {
            return null;
        }
        // Field 7 is speed in km/h, stored unparsed. It is empty in the first example. Unlike GGA
        // and RMC, there is no validity check.
        GpsVelocity gpsVelocity = new GpsVelocity(vtg[7], sentence, timestamp);
        return new GpsData(null, null, gpsVelocity);
    }

    /**
     * Convert latitude in coded format to degree
     *
     * @param lat latitude in coded format
     * @param latSgn latitude sign (N/S)
     * @return latitude in degree
     */
    public static double latitude2Degrees(String lat, String latSgn) {
        // Input is ddmm.mmmm. Example: "3723.7656","S" gives 37 degrees plus 23.7656/60 =
        // 37.396093, negated to -37.396093.
        double l = Double.parseDouble(lat);
        int intL = (int) l / 100;
        double m = (l / 100 - (double) intL) * 100;
        m *= (100.0 / 60.0);
        l = (double) intL + (m / 100.0);
        // Only an exact "S" negates; any other text is treated as north.
        if (latSgn.equals("S")) {
            l *= -1;
        }
        return l;
    }

    /**
     * Convert longitude in coded format to degree
     *
     * @param lng longitude in coded format
     * @param lngSgn longitude sign (W/E)
     * @return longitude in degree
     */
    public static double longitude2Degrees(String lng, String lngSgn) {
        // Input is dddmm.mmmm. Example: "12204.7429","W" gives 122 + 4.7429/60 = 122.079048,
        // negated to -122.079048.
        double g = Double.parseDouble(lng);
        int intG = (int) g / 100;
        double m = (g / 100 - (double) intG) * 100;
        m *= (100.0 / 60.0);
        g = (double) intG + (m / 100.0);
        if (lngSgn.equals("W")) {
            g *= -1;
        }
        return g;
    }

    /**
     * Format latitude in degrees, minutes, decimal minutes
     *
     * @param lat latitude in degrees
     * @return latitude in (labeled) degrees, minutes, decimal minutes
     */
    public static String getLatitudeInDegMinDec(double lat) {
        // The cast truncates toward zero, so -37.39 gives -37, and the sign comes from lat itself.
        // That keeps values between -1 and 0 labeled S.
        int degree = (int) lat;
        String sgn = lat >= 0 ? "N" : "S";

        // Example: 37.396093 gives fraction 0.396093 * 100 * 0.6 = 23.7656 minutes and the result
        // "N  37''23.77'". The decimal separator follows the default locale.
        double fraction = Math.abs(lat - degree);
        double minutes = (100 * fraction) * (0.6);

        // --- format minutes ---
        DecimalFormat df = new DecimalFormat("00.00");
        String strMinutes = df.format(minutes);

        // --- format labeled, signed degrees, minutes
        df = new DecimalFormat("00");
        return sgn + "  " + df.format(Math.abs(degree)) + "''" + strMinutes + "'";
    }

    /**
     * Format longitude in degrees, minutes, decimal minutes
     *
     * @param lng longitude in degrees
     * @return longitude in (labeled) degrees, minutes, decimal minutes
     */
    public static String getLongitudeInDegMinDec(double lng) {
        // Uses three-digit degrees and a single space. Example: -122.079048 gives "W 122''04.74'".
        int degree = (int) lng;
        String sgn = lng >= 0 ? "E" : "W";

        double fraction = Math.abs(lng - degree);
        double minutes = (100 * fraction) * (0.6);

        // --- format minutes ---
        DecimalFormat df = new DecimalFormat("00.00");
        String strMinutes = df.format(minutes);

        // --- format labeled, signed degrees, minutes
        df = new DecimalFormat("000");
        return sgn + " " + df.format(Math.abs(degree)) + "''" + strMinutes + "'";
    }
}
