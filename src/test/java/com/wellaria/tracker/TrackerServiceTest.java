/*
 * Robolectric tests that run TrackerService against servers on the test's own sockets: either a
 * stub GpsHomeServer that acknowledges reports and keeps tracks, or a raw ServerSocket the test
 * answers line by line. They cover sending queued positions and messages, the clock offset learned
 * from server times in acks, the notification text, stopping through a preference broadcast, and
 * GPX track files that must stay valid after each write. Each test grants permissions and enables
 * location first. stopAll tears down whatever activity, service and server a test left set, then
 * restores the default uncaught-exception handler.
 */
package com.wellaria.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import stubs.GpsHomeServer;

import static com.wellaria.tracker.TrackerTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Opens the reports database so the tests can count what is still queued per port.
     */
    private final ReportsDbHelper queue = new ReportsDbHelper(app());
    private ServiceController<TrackerService> service;
    private GpsHomeServer server;
    private ActivityController<MainActivity> activity;

    @After
    public void stopAll() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop();
        }
        // the service makes any uncaught exception end the process
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** After the clock sync the queued position and message reach the server; notification; stop; threads end. */
    @Test
    public void reportsReachTheServer() throws Exception {
        grantPermissions();
        LocationManager lm = location(true);
        // The service should report this last known GPS fix as a stop point.
        shadowOf(lm).setLastKnownLocation("gps", fix("gps", 48.137, 11.575, 8));
        Location written = fix("gps", 48.2, 11.6, 5);
        written.setTime(written.getTime() - 60000);
        // The message text holds '%', ',', '*' and '!', characters that also appear in the report
        // format and frame, so the track must show that the text arrived intact.
        new MessagesDbHelper(app()).saveMessage(new Message(-1, written.getTime(), 0, "50% off, ok!*",
                LocationStatus.AVAILABLE, written));
        server = new GpsHomeServer(20180, 20100, 20130);
        server.start();

        // Send threads left alive by earlier tests set the baseline that the final check compares
        // against.
        long threads = sendThreads();
        service = Robolectric.buildService(TrackerService.class).create();
        // The queue empties once the server has acked, and elapsed_realtime_ms_base is written by
        // the clock sync.
        waitFor("reports acked", () -> queue.getQueuedReportCount(PORT) == 0 && prefs.contains("elapsed_realtime_ms_base"));
        // The stub's clock matches the local one, so the offset is about 0 within 2 s; the default
        // of -9999 makes a missing key fail.
        assertEquals(0, prefs.getLong("system_clock_ms_offset", -9999), 2000);
        // The base is the wall-clock time at which elapsed realtime was zero, the current time
        // minus elapsed realtime.
        assertEquals(System.currentTimeMillis() - SystemClock.elapsedRealtime(), prefs.getLong("elapsed_realtime_ms_base", 0), 2000);

        String track = track(TrackerUtils.getImei(app(), prefs));
        // The lazy .*? takes the first lat after the first stop point.
        assertEquals(48.137, Double.parseDouble(find("type=\"stop\".*?lat=\"([\\d.]+)\"", track)), 1e-4);
        assertEquals(11.575, Double.parseDouble(find("type=\"stop\".*?lon=\"([\\d.]+)\"", track)), 1e-4);
        assertEquals("50% off, ok!*", find("type=\"message\".*?>([^<]+)</point>", track));

        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Notification 1 reads "Not moving" while location is on and "Location is off" once it is
        // disabled.
        assertEquals("Not moving", text(shadowOf(nm).getNotification(1)));
        location(false);
        idle();
        assertEquals("Location is off", text(shadowOf(nm).getNotification(1)));

        // commit writes synchronously, so the preference is stored before the broadcast tells the
        // service to reread its preferences.
        prefs.edit().putBoolean("reports_enabled", false).commit();
        app().sendBroadcast(new Intent("com.wellaria.tracker.TRACKER_SERVICE").putExtra("message", "refresh_prefs"));
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        // Every SendReportsThread started by the service must end once it is destroyed.
        waitFor("send threads ended", () -> sendThreads() <= threads);
    }

    /**
     * Counts live threads with a frame in a class whose name ends in $SendReportsThread anywhere
     * on their stack.
     */
    private static long sendThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("$SendReportsThread"))).count();
    }

    /** A line that is no ack is ignored; an ack of another id keeps the report but its server time is taken. */
    @Test
    public void acksAndClockSync() throws Exception {
        grantPermissions();
        prefs.edit().putBoolean("log_enabled", true).commit();
        LocationManager lm = location(true);
        shadowOf(lm).setLastKnownLocation("gps", fix("gps", 48.137, 11.575, 8));
        try (ServerSocket receiver = new ServerSocket()) {
            // Address reuse lets the bind to PORT succeed right after an earlier test closed a
            // socket there.
            receiver.setReuseAddress(true);
            receiver.bind(new InetSocketAddress(PORT));
            service = Robolectric.buildService(TrackerService.class).create();
            try (Socket socket = receiver.accept()) {
                socket.setSoTimeout(10000);
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                // The first frame on a connection matches a fixed pattern with a 15-digit field
                // and two hex checksum digits after '*'; the "ok" reply is a line that acks no
                // report.
                assertTrue(frame(in).matches("GHA01r,\\d{15},1\\.0,0\\*[0-9A-F]{2}"));
                out.write("ok\n".getBytes());
                String report = frame(in);
                // The report's 29th comma field is its id, which an ack must echo.
                String id = report.split(",")[28];
                // The server time is one hour ahead of the local clock, in seconds.
                long serverTime = System.currentTimeMillis() / 1000 + 3600;
                // An ack with id 999 does not match, so the same report is sent again and stays
                // queued; the service still takes the server time from that line.
                out.write(("999 " + serverTime + "\n").getBytes());
                assertEquals(report, frame(in));
                assertEquals(1, queue.getQueuedReportCount(PORT));
                assertEquals(1, queue.getQueuedReportCount(TrackerService.DBG_PORT)); // a copy while log_enabled
                // The matching ack drops the report, and the offset becomes 3600 s, 3600000 ms
                // within 2 s.
                out.write((id + " " + serverTime + "\n").getBytes());
                waitFor("report dropped", () -> queue.getQueuedReportCount(PORT) == 0);
                assertEquals(3600000, prefs.getLong("system_clock_ms_offset", 0), 2000);

                // a fix 100 s later is reported in server time
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
                shadowOf(lm).simulateLocation(later(fix("gps", 48.2, 11.6, 8), 100));
                idle();
                String[] f = frame(in).split(",");
                SimpleDateFormat utc = new SimpleDateFormat("ddMMyyHHmmss", Locale.US);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Fields 7 and 8 are the date and time as ddMMyy and HHmmss in UTC; the expected
                // value is the server time plus the 100 s, serverTime*1000 + 100000 ms.
                assertEquals(serverTime * 1000 + 100000, utc.parse(f[7] + f[8]).getTime(), 2000);
            }
        }
    }

    /** The GPX buttons set gpx_enabled; the service writes a track file that is a whole GPX after every write. */
    @Test
    public void gpxRecording() throws Exception {
        grantPermissions();
        LocationManager lm = location(true);
        // This network fix, at 48.137, becomes the track's first point.
        shadowOf(lm).setLastKnownLocation("network", fix("network", 48.137, 11.575, 30));
        prefs.edit().putBoolean("reports_enabled", false).putBoolean("log_enabled", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        View startGpx = activity.get().findViewById(R.id.startGpx), pauseGpx = activity.get().findViewById(R.id.pauseGpx);
        startGpx.performClick();
        assertTrue(prefs.getBoolean("gpx_enabled", false));
        assertEquals(View.VISIBLE, pauseGpx.getVisibility());

        // The start click launched the service, so it is built here from the recorded intent.
        service = Robolectric.buildService(TrackerService.class, shadowOf(app()).getNextStartedService()).create();
        markRunning(true);
        // There is exactly one track file under the external storage directory.
        File[] files = new File(Environment.getExternalStorageDirectory(), "GPShomeTracker/track").listFiles();
        assertEquals(1, files.length);
        assertEquals(List.of("48.1370000"), points(files[0]));
        // An NMEA sentence adds no track point; it is written as a comment stamped with its 1 ms
        // time, 1970-01-01T00:00:00.001Z.
        shadowOf(lm).simulateNmeaMessage("$GPGGA,120000.00,4808.220,N,01134.500,E,1,08,0.9,545.4,M,46.9,M,,*47", 1);
        idle();
        assertEquals(List.of("48.1370000"), points(files[0]));
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("<!-- nmea 1970-01-01T00:00:00.001Z $GPGGA,120000.00"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        Location moving = later(fix("network", 48.2, 11.6, 30), 300);
        moving.setSpeed(12.5f);
        moving.setBearing(90);
        // 300 s later, this moving fix, with speed 12.5 and bearing 90, becomes the second point.
        shadowOf(lm).simulateLocation(moving);
        idle();
        assertEquals(List.of("48.1370000", "48.2000000"), points(files[0]));

        // Pausing clears gpx_enabled, so the fix 600 s in adds no point and the count stays at 2.
        pauseGpx.performClick();
        idle();
        assertFalse(prefs.getBoolean("gpx_enabled", true));
        assertEquals(View.VISIBLE, startGpx.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        shadowOf(lm).simulateLocation(later(fix("network", 48.3, 11.7, 30), 600));
        idle();
        assertEquals(2, points(files[0]).size());
    }

    /**
     * Shifts the fix's time in place and returns the same object; the 1000L makes the product a
     * long.
     */
    private static Location later(Location fix, int seconds) {
        fix.setTime(fix.getTime() + seconds * 1000L);
        return fix;
    }

    /** What GPX 1.1 allows in a trkpt from its own namespace; extensions hold only other namespaces. */
    private static final List<String> TRKPT_CHILDREN = List.of("ele", "time", "magvar", "geoidheight", "name",
            "cmt", "desc", "src", "link", "sym", "type", "fix", "sat", "hdop", "vdop", "pdop", "ageofdgpsdata",
            "dgpsid", "extensions");

    /** The latitudes of the file's track points; fails unless the file is well-formed GPX 1.1. */
    private static List<String> points(File gpx) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getElementsByTagNameNS and getLocalName work, so elements are
        // matched by GPX namespace rather than by prefix.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(gpx);
        assertEquals("gpx", doc.getDocumentElement().getTagName());
        List<String> lats = new ArrayList<>();
        NodeList points = doc.getElementsByTagName("trkpt");
        for (int i = 0; i < points.getLength(); i++) {
            Element point = (Element) points.item(i);
            lats.add(point.getAttribute("lat"));
            // Every GPX-namespace element below the point, at any depth, must be a direct child
            // with an allowed name, so content inside extensions must use another namespace.
            NodeList inner = point.getElementsByTagNameNS("http://www.topografix.com/GPX/1/1", "*");
            for (int j = 0; j < inner.getLength(); j++) {
                Node e = inner.item(j);
                assertTrue(e.getNodeName() + " in " + e.getParentNode().getNodeName(),
                        e.getParentNode() == point && TRKPT_CHILDREN.contains(e.getLocalName()));
            }
        }
        return lats;
    }

    /** One report as the receiver reads it, up to its '!'. */
    private static String frame(InputStream in) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Reads one byte at a time and drops the '!'; a -1 means the connection closed mid-frame,
        // and the socket's 10 s timeout stops a stalled read.
        for (int c = in.read(); c != '!'; c = in.read()) {
            assertTrue("connection closed", c >= 0);
            text.write(c);
        }
        return text.toString("US-ASCII");
    }

    /**
     * The notification's text is its EXTRA_TEXT extra.
     */
    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
