package com.wellaria.tracker;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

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

    /** Clicks the preference's row in the settings list, as the user does. */
    @SuppressWarnings("deprecation")
    private Preference click(String key) {
        Preference preference = settings.findPreference(key);
        assertNotNull(key, preference);
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                settings.getListView().performItemClick(null, i, rows.getItemId(i));
                idle();
                return preference;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    /** T7: every key the code reads is a setting; GPX and reports start and stop the service; changes reach it. */
    @Test
    @SuppressWarnings("deprecation")
    public void settingsDriveTheService() throws Exception {
        grantPermissions();
        location(true);
        settings = Robolectric.buildActivity(TrackerPreferenceActivity.class).setup().get();
        for (String key : new String[]{"reports_enabled", "gpx_enabled", "hide_notification", "idle_update_period",
                "active_update_period", "improve_accuracy_battery_level", "improve_accuracy_only_when_not_idle",
                "movement_detection_sensitivity", "movement_detection_speed_threshold", "recent_movement_threshold",
                "recent_movement_threshold_enabled", "map_hw_accel", "log_enabled"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        click("gpx_enabled");
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(TrackerService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(TrackerService.class, start).create();
        markRunning(true);

        EditTextPreference idle = (EditTextPreference) click("idle_update_period");
        idle.getEditText().setText("60");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("60", idle.getText());
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        assertEquals(60000, shadowOf(alarms).peekNextScheduledAlarm().interval);

        click("gpx_enabled");
        assertNull(shadowOf(app()).getNextStoppedService());
        click("reports_enabled");
        assertEquals(TrackerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
