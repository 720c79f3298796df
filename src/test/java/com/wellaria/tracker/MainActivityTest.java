/*
 * Tests MainActivity's pages and menus under Robolectric, with location permissions granted and a
 * last GPS fix at 48.137, 11.575 with 8 m accuracy set before each test. The info page shows
 * tracker and location status and drives the reports switch and the TrackerService start; the map
 * page centres on the fix and zooms; the history page shows one day's messages that have a fix as
 * markers. Dialogs, the settings screen and menu items lead to the other screens. start builds the
 * activity with setup and idles the main looper, and @After pauses, stops and destroys it if a
 * test started one.
 */
package com.wellaria.tracker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.wellaria.tracker.TrackerTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app's default shared preferences, read to check what the reports switch and the debug
     * alert write.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    private ActivityController<MainActivity> controller;

    @Before
    public void precisePosition() throws Exception {
        grantPermissions();
        // The 8 m accuracy gives the "Good accuracy (±8 m)" and "±8 m" texts the info and map
        // pages check.
        shadowOf(location(true)).setLastKnownLocation("gps", fix("gps", 48.137, 11.575, 8));
    }

    @After
    public void stopActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity start(Intent intent) {
        // setup runs create, start and resume; idling afterwards runs queued main-looper work so
        // pages and dialogs are in place.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Status texts, location (also off), IMEI, version; the switch turns reports off and on, starting the service;
     * readme; the fix asked for on resume is dropped on pause.
     */
    @Test
    public void infoPage() {
        MainActivity a = start(null);
        LocationManager lm = app().getSystemService(LocationManager.class);
        // Pausing drops the GPS request made on resume; resuming makes exactly one again.
        controller.pause();
        assertEquals(List.of(), shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER));
        controller.resume();
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // Setup started TrackerService; clearing the started services lets the switch checks below
        // see only new starts.
        assertEquals(TrackerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        shadowOf(app()).clearStartedServices();
        assertEquals("Tracker is on", text(a, R.id.trackerStatusTextView));
        assertTrue(text(a, R.id.trackerDetailsTextView).startsWith("Running since "));
        assertEquals("Location available", text(a, R.id.locationStatusTextView));
        assertTrue(text(a, R.id.locationDetailsTextView).startsWith(
                "Good accuracy (±8 m)\nLatitude: 48.13700° N\nLongitude: 11.57500° E\n"));
        String imei = text(a, R.id.imeiTextView);
        assertTrue(imei.matches("\\d{15}"));
        assertEquals("Version 1.0", text(a, R.id.versionTextView));

        // Switching off stores reports_enabled as false and starts no service; switching on stores
        // true and starts the service again.
        a.findViewById(R.id.trackerEnableSwitch).performClick();
        assertFalse(prefs.getBoolean("reports_enabled", true));
        assertEquals("Tracker is off", text(a, R.id.trackerStatusTextView));
        assertNull(shadowOf(app()).getNextStartedService());
        a.findViewById(R.id.trackerEnableSwitch).performClick();
        assertTrue(prefs.getBoolean("reports_enabled", false));
        assertEquals(TrackerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // The status text follows location going off once the looper runs; the details button then
        // opens the location settings screen.
        location(false);
        idle();
        assertEquals("Location is off", text(a, R.id.locationStatusTextView));
        a.findViewById(R.id.locationDetailsButton).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        click(a.findViewById(R.id.infoPage), "Read me");
        assertEquals("Please read", title(dialog()));
        // The readme includes the IMEI shown on the info page.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(imei));
    }

    /** The map page shows the position; zoom in and out. */
    @Test
    public void mapPage() {
        MainActivity a = start(null);
        click(a.findViewById(R.id.viewPagerTabStrip), "Map");
        // The Map tab is page 1 of the pager.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        MapView map = a.findViewById(R.id.mapView);
        assertEquals(48.137, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(11.575, map.getMapCenter().getLongitude(), 1e-4);
        // Keeps the last MyLocationNewOverlay among the overlays; if none exists the latitude
        // check below fails with a NullPointerException.
        MyLocationNewOverlay overlay = null;
        for (Overlay o : map.getOverlays()) {
            overlay = o instanceof MyLocationNewOverlay ? (MyLocationNewOverlay) o : overlay;
        }
        assertEquals(48.137, overlay.getMyLocation().getLatitude(), 1e-6);
        assertTrue(text(a, R.id.locationTextView).startsWith("Good accuracy, ±8 m, "));

        // Each zoom button moves the level by one; idling the looper for a second lets the change
        // finish before the level is read, within 0.01.
        double zoom = map.getZoomLevelDouble();
        click(a.findViewById(R.id.mapPage), "+");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(zoom + 1, map.getZoomLevelDouble(), 0.01);
        click(a.findViewById(R.id.mapPage), "−");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(zoom, map.getZoomLevelDouble(), 0.01);
    }

    /** The day's messages that have a fix as markers; a tapped message opens history with its bubble; the date picker. */
    @Test
    public void historyPage() {
        MessagesDbHelper db = new MessagesDbHelper(app());
        // A message at this time one day back; offset is the default zone's offset at that moment
        // and is reused for all three messages.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        int offset = TimeZone.getDefault().getOffset(yesterday.getTimeInMillis());
        db.saveMessage(new Message(-1, yesterday.getTimeInMillis(), offset, "yesterday", LocationStatus.AVAILABLE,
                fix("gps", 47.0, 11.0, 5)));
        db.saveMessage(new Message(-1, System.currentTimeMillis(), offset, "today", LocationStatus.AVAILABLE,
                fix("gps", 48.2, 11.6, 5)));
        // Saved with status OFF and no fix, so it gets no marker.
        db.saveMessage(new Message(-1, System.currentTimeMillis(), offset, "sent as is", LocationStatus.OFF, null));
        MainActivity a = start(null);
        ListView list = a.findViewById(R.id.messagesListView);
        MapView map = a.findViewById(R.id.historyMapView);
        // Tapping the message without a fix still switches to the history page, index 3, where
        // today's single fixed message is a marker without an open bubble and the map is centred
        // away from 0°, 0°.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2)); // the message without a fix
        idle();
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        List<Marker> markers = markers(map);
        assertEquals(1, markers.size());
        assertFalse(markers.get(0).isInfoWindowShown());
        assertNotEquals(0, map.getMapCenter().getLatitude(), 1); // not at 0°, 0°
        click(a.findViewById(R.id.viewPagerTabStrip), "Messages");
        // The row at position 1 is expected to be today's message; tapping it opens its marker's
        // bubble.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        idle();
        markers = markers(map);
        assertEquals("today", markers.get(0).getSnippet());
        assertEquals(48.2, markers.get(0).getPosition().getLatitude(), 1e-6);
        assertTrue(markers.get(0).isInfoWindowShown());

        // Picking yesterday shows that day's single marker, without a bubble, and TrackerUtils'
        // formatted date as the period.
        click(a.findViewById(R.id.historyPage), "Date…");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        markers = markers(map);
        assertEquals(1, markers.size());
        assertEquals("yesterday", markers.get(0).getSnippet());
        assertFalse(markers.get(0).isInfoWindowShown());
        assertEquals(TrackerUtils.formatDate(yesterday.getTimeInMillis()), text(a, R.id.historyPeriodTextView));
    }

    /**
     * Collects the Marker overlays in overlay order, leaving out every other overlay.
     */
    private static List<Marker> markers(MapView map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker) {
                markers.add((Marker) o);
            }
        }
        return markers;
    }

    /**
     * The debug-mode alert stays away once its setting is ticked, until logging is switched again; it turns
     * logging off and tells the service; About and Readme from the menu.
     */
    @Test
    public void aboutReadmeAndDebugAlert() {
        // With logging on when the activity starts, the debug-mode alert shows at once.
        prefs.edit().putBoolean("log_enabled", true).commit();
        MainActivity a = start(null);
        assertEquals("Debug mode", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TrackerPreferenceActivity settings = Robolectric.buildActivity(TrackerPreferenceActivity.class).setup().get();
        // Once the don't-show setting is ticked, the next resume shows no alert.
        click(settings, "dont_show_debug_mode_alert");
        controller.pause().resume();
        idle();
        assertFalse(dialog().isShowing());
        // Switching logging off and on again brings the alert back on the next resume.
        click(settings, "log_enabled");
        click(settings, "log_enabled");
        controller.pause().resume();
        idle();
        assertTrue(dialog().isShowing());
        markRunning(true);
        // The alert's negative button turns logging off; the latest broadcast carries the
        // TRACKER_SERVICE action with refresh_prefs as its message.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("log_enabled", true));
        Intent refresh = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("com.wellaria.tracker.TRACKER_SERVICE", refresh.getAction());
        assertEquals("refresh_prefs", refresh.getStringExtra("message"));

        String imei = text(a, R.id.imeiTextView);
        // About shows the version and the same IMEI; the readme from the menu also contains it.
        menu(a, R.id.action_about);
        assertEquals("Tracker", title(dialog()));
        assertEquals("Version 1.0\nIMEI " + imei, shadowOf(dialog()).getMessage().toString());
        menu(a, R.id.action_readme);
        assertEquals("Please read", title(dialog()));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(imei));
    }

    /** From the launcher's menu to the tracker, and from the tracker's menu to settings and monitoring. */
    @Test
    public void menusSwitchScreens() {
        // Built outside controller, so this class's @After does not tear it down; its tracker menu
        // item starts MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        menu(login, R.id.action_tracker);
        Intent tracker = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tracker.getComponent().getClassName());

        MainActivity a = start(tracker);
        menu(a, R.id.action_settings);
        assertEquals(TrackerPreferenceActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening monitoring from the menu also leaves the tracker activity finishing.
        menu(a, R.id.action_monitoring);
        assertEquals(MonitoringActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
