package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Stand-in for a serial NMEA GPS: writes $GPGGA, $GPRMC and $GPVTG sentences once a second, with
 * the current UTC time and a position moving east at 36 km/h, to a pseudo-terminal. socat
 * (Debian package socat) makes the pty and links its device to the given path, which
 * --nmea-port takes. With a count N, every N-th second also sends a malformed $GPGGA (a fix
 * without coordinates).
 * Usage: NmeaFeeder <pty link path> [N]
 */
public class NmeaFeeder {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss.SS");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("ddMMyy");

    public static void main(String[] args) throws Exception {
        int badEvery = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        Process socat;
        try {
            socat = new ProcessBuilder("socat", "-u", "STDIN", "PTY,link=" + args[0] + ",raw,echo=0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException e) {
            System.err.println("socat is needed: apt-get install socat (" + e.getMessage() + ")");
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        System.out.println("NMEA feeder on " + args[0]);
        OutputStream out = socat.getOutputStream();
        double latitude = 48.1173, longitude = 11.5166667;
        double speedKmh = 36.0;
        for (long second = 1; socat.isAlive(); second++) {
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            String time = TIME.format(now);
            String lat = coordinate(latitude, 2), lon = coordinate(longitude, 3);
            StringBuilder text = new StringBuilder();
            text.append(sentence("GPGGA," + time + "," + lat + ",N," + lon + ",E,1,08,0.9,545.4,M,46.9,M,,"));
            text.append(sentence(String.format(Locale.ROOT, "GPRMC,%s,A,%s,N,%s,E,%.1f,090.0,%s,,", time, lat, lon, speedKmh / 1.852, DATE.format(now))));
            text.append(sentence(String.format(Locale.ROOT, "GPVTG,090.0,T,,M,%.1f,N,%.1f,K,A", speedKmh / 1.852, speedKmh)));
            if (badEvery > 0 && second % badEvery == 0)
                text.append(sentence("GPGGA," + time + ",,N,,E,1,08,0.9,545.4,M,46.9,M,,"));
            out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // one second east at the speed over ground
            longitude += speedKmh / 3.6 / (111320.0 * Math.cos(Math.toRadians(latitude)));
            Thread.sleep(1000);
        }
    }

    /** ddmm.mmmm or dddmm.mmmm from decimal degrees. */
    private static String coordinate(double degrees, int degreeDigits) {
        int whole = (int) degrees;
        return String.format(Locale.ROOT, "%0" + degreeDigits + "d%07.4f", whole, (degrees - whole) * 60.0);
    }

    /** $body*hh with the XOR checksum of the body, and CR LF. */
    private static String sentence(String body) {
        int checksum = 0;
        for (char c : body.toCharArray())
            checksum ^= c;
        return String.format("$%s*%02X\r\n", body, checksum);
    }
}
