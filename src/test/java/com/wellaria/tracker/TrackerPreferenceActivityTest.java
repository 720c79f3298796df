/*
 * Robolectric test of the settings screen: it checks that each key the service reads has a
 * preference, then clicks preferences through TrackerTesting helpers and follows their effect on
 * TrackerService. Turning GPX on starts the service, an edited idle period reschedules its
 * repeating alarm, and turning reports off while GPX is off stops it. The service is created by
 * hand from the recorded start intent, and stopService destroys it and restores the default
 * uncaught-exception handler.
 */
package com.wellaria.tracker;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static com.wellaria.tracker.TrackerTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerPreferenceActivityTest {
    /**
     * Captured when the test instance is built, before the service runs, so stopService can
     * restore it.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private ServiceController<TrackerService> service;
    private TrackerPreferenceActivity settings;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Every key the code reads is a setting; GPX and reports start and stop the service; changes reach it. */
    @Test
    @SuppressWarnings("deprecation")
    public void settingsDriveTheService() throws Exception {
        grantPermissions();
        location(true);
        settings = Robolectric.buildActivity(TrackerPreferenceActivity.class).setup().get();
        for (String key : new String[]{"reports_enabled", "gpx_enabled", "hide_notification", "idle_update_period",
                "active_update_period", "improve_accuracy_battery_level", "improve_accuracy_only_when_not_idle",
                "movement_detection_sensitivity", "movement_detection_speed_threshold", "recent_movement_threshold",
                "recent_movement_threshold_enabled", "map_hw_accel", "log_enabled", "dont_show_debug_mode_alert"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        click(settings, "gpx_enabled");
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(TrackerService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the start intent, so the service is built and created here from
        // that intent.
        service = Robolectric.buildService(TrackerService.class, start).create();
        markRunning(true);

        EditTextPreference idle = (EditTextPreference) click(settings, "idle_update_period");
        idle.getEditText().setText("60");
        // The positive button saves the typed text; idling lets the change reach the running
        // service.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("60", idle.getText());
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // The 60 entered is in seconds: the alarm repeats every 60000 ms.
        assertEquals(60000, shadowOf(alarms).peekNextScheduledAlarm().interval);

        // The service stops only when both GPX and reports are off: this click leaves it running,
        // the reports click stops it.
        click(settings, "gpx_enabled");
        assertNull(shadowOf(app()).getNextStoppedService());
        click(settings, "reports_enabled");
        assertEquals(TrackerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
