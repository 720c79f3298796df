package com.wellaria.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;

import java.io.File;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the activities and the tracker service: charsets, device id, logging setup,
 * display formats, location status and age, the report checksum and media scanning of written
 * files.
 */
final class TrackerUtils {
    private static final Logger log = LoggerFactory.getLogger(TrackerUtils.class);

    static final Charset UTF_8 = Charset.forName("UTF-8");
    static final Charset US_ASCII = Charset.forName("US-ASCII");

    /** Preference holding the generated id used when the phone gives no IMEI. */
    private static final String PREF_GENERATED_IMEI = "generated_imei";

    /** Fixes with accuracy up to this many meters count as AVAILABLE, as in MainActivity. */
    private static final float PRECISE_ACCURACY_METERS = 20;

    /** The app's output folder on external storage; GPX tracks go to its track subfolder. */
    private static final String OUTPUT_DIR = "GPShomeTracker";

    private static final Set<String> touchedFiles = new LinkedHashSet<>();

    private TrackerUtils() {
    }

    /**
     * The telephony device id when the phone gives one, else a 15-digit id generated once and
     * kept in prefs. Never null.
     */
    static synchronized String getImei(SharedPreferences prefs, TelephonyManager telephonyManager) {
        if (telephonyManager != null) {
            try {
                @SuppressWarnings({"deprecation", "MissingPermission"})
                String deviceId = telephonyManager.getDeviceId();

                if (deviceId != null && !deviceId.isEmpty()) {
                    return deviceId;
                }
            } catch (SecurityException e) {
                log.debug("getImei(): no device id: " + e.getMessage());
            }
        }

        String imei = prefs.getString(PREF_GENERATED_IMEI, null);

        if (imei == null) {
            imei = String.format(Locale.US, "%015d",
                    (new SecureRandom().nextLong() & Long.MAX_VALUE) % 1000000000000000L);
            prefs.edit().putString(PREF_GENERATED_IMEI, imei).apply();
            log.debug("getImei(): generated " + imei);
        }

        return imei;
    }

    static String getImei(Context context, SharedPreferences prefs) {
        return getImei(prefs, (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Replaces the logback setup with a logcat appender and, when logEnabled, a file appender
     * writing to logs/tracker_IMEI.log under the app's external files folder.
     */
    static void configureLogback(Context context, String imei, boolean logEnabled) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();

        ch.qos.logback.classic.Logger root = lc.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.DEBUG);

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(encoder(lc, "%msg"));
        logcatAppender.start();
        root.addAppender(logcatAppender);

        File logDir = logEnabled ? context.getExternalFilesDir("logs") : null;

        if (logDir != null) {
            FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
            fileAppender.setContext(lc);
            fileAppender.setFile(new File(logDir, "tracker_" + imei + ".log").getAbsolutePath());
            fileAppender.setEncoder(encoder(lc, "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{0} - %msg%n"));
            fileAppender.start();
            root.addAppender(fileAppender);
        }

        log.debug("configureLogback(): logEnabled " + logEnabled + ", log folder " + logDir);
    }

    private static PatternLayoutEncoder encoder(LoggerContext lc, String pattern) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        encoder.setPattern(pattern);
        encoder.start();
        return encoder;
    }

    /** Short date in the device zone, e.g. 12/17/25. */
    static String formatDate(long millis) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(millis);
    }

    /** Time in the device zone, e.g. 14:05:09. */
    static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(millis);
    }

    /** Time and date in the device zone, in the form of Message.formatDateTime. */
    static String formatDateTime(long millis) {
        return formatTime(millis) + "  |  " + formatDate(millis);
    }

    /** E.g. 48.13743° N. */
    static String formatLatitude(double latitude) {
        return String.format(Locale.US, "%.5f° %s", Math.abs(latitude), latitude < 0 ? "S" : "N");
    }

    /** E.g. 11.57549° E. */
    static String formatLongitude(double longitude) {
        return String.format(Locale.US, "%.5f° %s", Math.abs(longitude), longitude < 0 ? "W" : "E");
    }

    @SuppressWarnings("deprecation")
    static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * OFF when both GPS and network providers are disabled, else UNAVAILABLE for no fix, AVAILABLE
     * for accuracy of 20 m or less (the limit of MainActivity.isMessageLocationPrecise), else
     * LOW_ACCURACY.
     */
    static LocationStatus locationStatus(Location location, LocationManager locationManager) {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationStatus.OFF;
        }
        if (location == null) {
            return LocationStatus.UNAVAILABLE;
        }
        return location.getAccuracy() <= PRECISE_ACCURACY_METERS ?
                LocationStatus.AVAILABLE : LocationStatus.LOW_ACCURACY;
    }

    static long locationAgeMillis(Location location) {
        return (systemElapsedRealtimeNanos() - locationElapsedRealtimeNanos(location)) / 1000000L;
    }

    static long systemElapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * The fix's elapsed-realtime stamp; a fix without one (0) is placed by its wall-clock time.
     */
    static long locationElapsedRealtimeNanos(Location location) {
        long nanos = location.getElapsedRealtimeNanos();

        if (nanos != 0) {
            return nanos;
        }
        return systemElapsedRealtimeNanos() - (System.currentTimeMillis() - location.getTime()) * 1000000L;
    }

    /**
     * XOR of all characters of the text (low 8 bits), as two upper-case hex digits, e.g. "A,42"
     * gives "6B".
     */
    static String reportChecksum(String text) {
        int checksum = 0;

        for (int i = 0; i < text.length(); i++) {
            checksum ^= text.charAt(i);
        }
        return String.format(Locale.US, "%02X", checksum & 0xFF);
    }

    /** Remembers a written file for the next rescanTouchedFiles. */
    static void touchFile(String path) {
        synchronized (touchedFiles) {
            touchedFiles.add(path);
        }
    }

    /** Hands the remembered files to the media scanner, then forgets them. */
    static void rescanTouchedFiles(Context context) {
        String[] paths;

        synchronized (touchedFiles) {
            paths = touchedFiles.toArray(new String[0]);
            touchedFiles.clear();
        }
        scanFiles(context, paths);
    }

    /** Hands every file under the output folder to the media scanner. */
    static void rescanAllOutputFiles(Context context) {
        List<String> paths = new ArrayList<>();

        collectFiles(new File(Environment.getExternalStorageDirectory(), OUTPUT_DIR), paths);
        scanFiles(context, paths.toArray(new String[0]));
    }

    private static void collectFiles(File dir, List<String> paths) {
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collectFiles(file, paths);
                } else {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
    }

    private static void scanFiles(Context context, String[] paths) {
        if (paths.length > 0) {
            log.debug("scanFiles(): " + paths.length + " files");
            MediaScannerConnection.scanFile(context, paths, null, null);
        }
    }

    /** Adds a scale bar centred at the top of the map and returns it. */
    static ScaleBarOverlay addScaleBarOverlay(Context context, MapView mapView) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mapView);

        scaleBarOverlay.setCentred(true);
        scaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, (int) (10 * dm.density));
        mapView.getOverlays().add(scaleBarOverlay);
        return scaleBarOverlay;
    }

    /** App name, version and this phone's IMEI. */
    static void showAbout(Activity activity, SharedPreferences prefs) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.utils_about_text,
                        getVersionName(activity), getImei(activity, prefs)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** A short guide to the app, with this phone's IMEI. */
    static void showReadme(Activity activity, SharedPreferences prefs) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.readme_dialog_title)
                .setMessage(fromHtml(activity.getString(R.string.utils_readme_text,
                        getImei(activity, prefs))))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
