package com.wellaria.tracker;

import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one GPX 1.1 track of one segment. Each location is a trkpt; each NMEA sentence is an XML
 * comment between them. The file is a complete GPX document after every write.
 */
public class GPXWriter extends TrackFileWriter {
    private final static Logger log = LoggerFactory.getLogger(GPXWriter.class);

    /** The app's own namespace for the extensions, which GPX 1.1 requires to be other than its own. */
    private static final String NAMESPACE = "http://wellaria.com/tracker/gpx";

    private static final String FOOTER =
            "    </trkseg>\n" +
            "  </trk>\n" +
            "</gpx>\n";

    private final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    private final DateFormat nmeaTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    GPXWriter(File file, String name) throws IOException {
        super(file, header(name), FOOTER, TrackerUtils.UTF_8);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        nmeaTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        log.debug("GPXWriter(): " + file.getAbsolutePath());
    }

    private static String header(String name) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<gpx version=\"1.1\" creator=\"Android GPS tracker\" xmlns=\"http://www.topografix.com/GPX/1/1\"" +
                " xmlns:tracker=\"" + NAMESPACE + "\">\n" +
                "  <trk>\n" +
                "    <name>" + escape(name) + "</name>\n" +
                "    <trkseg>\n";
    }

    /**
     * Writes a trkpt with time, and ele, speed (m/s), course (degrees) and accuracy (m) only when
     * the location has them; the last three go in the point's extensions, in the app's own
     * {@link #NAMESPACE}.
     */
    void writeLocation(Location location) throws IOException {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format(Locale.US, "      <trkpt lat=\"%.7f\" lon=\"%.7f\">\n",
                location.getLatitude(), location.getLongitude()));
        if (location.hasAltitude()) {
            sb.append(String.format(Locale.US, "        <ele>%.1f</ele>\n", location.getAltitude()));
        }
        sb.append("        <time>").append(timeFormat.format(location.getTime())).append("</time>\n");

        if (location.hasSpeed() || location.hasBearing() || location.hasAccuracy()) {
            sb.append("        <extensions>\n");
            if (location.hasSpeed()) {
                sb.append(String.format(Locale.US, "          <tracker:speed>%.2f</tracker:speed>\n", location.getSpeed()));
            }
            if (location.hasBearing()) {
                sb.append(String.format(Locale.US, "          <tracker:course>%.1f</tracker:course>\n", location.getBearing()));
            }
            if (location.hasAccuracy()) {
                sb.append(String.format(Locale.US, "          <tracker:accuracy>%.1f</tracker:accuracy>\n", location.getAccuracy()));
            }
            sb.append("        </extensions>\n");
        }
        sb.append("      </trkpt>\n");

        writeChunk(sb.toString());
    }

    /**
     * Writes the sentence as a comment with its UTC time, e.g.
     * {@code <!-- nmea 2024-05-01T10:00:00.000Z $GPGGA,... -->}. Line ends are dropped and "--",
     * which a comment may not hold, becomes "- -".
     */
    void writeNmea(String nmea, long timestamp) throws IOException {
        String text = nmea.trim();

        while (text.contains("--")) {
            text = text.replace("--", "- -");
        }
        writeChunk("      <!-- nmea " + nmeaTimeFormat.format(timestamp) + " " + text + " -->\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
