/*
 * Settings screen that loads R.xml.preferences and reacts to changes in the default
 * SharedPreferences while it exists. Changing "reports_enabled" or "gpx_enabled" starts or stops
 * TrackerService, changing "log_enabled" clears "dont_show_debug_mode_alert", and every change
 * then sends a "refresh_prefs" broadcast if the service is running. Starting or stopping the
 * service also broadcasts a TRACKER_UI intent carrying the last known location. The listener is
 * registered in onCreate and unregistered in onDestroy with the same instance.
 */
package com.wellaria.tracker;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerPreferenceActivity extends PreferenceActivity {
    private final static Logger log = LoggerFactory.getLogger(TrackerPreferenceActivity.class);

    private Intent mTrackerServiceIntent;
    private LocationManager mLocationManager;

    /**
     * Kept in a field because SharedPreferences does not hold registered listeners strongly, and
     * unregistering needs the same object.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangedListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                      String key) {
                    // Defaults make reports count as enabled when unset, so with neither key
                    // stored the service is wanted; reports false with gpx true still gives true.
                    boolean state = sharedPreferences.getBoolean("reports_enabled", true)
                            || sharedPreferences.getBoolean("gpx_enabled", false);
                    switch (key) {
                        case "reports_enabled":
                        case "gpx_enabled":
                            // Start tracker service if any enabled, stop if all disabled
                            enableTrackerService(state);
                            break;

                        case "log_enabled":
                            // Fires on any change of log_enabled, on or off. This apply() calls
                            // the listener again with the alert key, which matches no case and
                            // only sends another refresh broadcast.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("dont_show_debug_mode_alert", false);
                            editor.apply();
                            break;
                    }

                    // Notify of updated preferences
                    broadcastPrefsUpdate();
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTrackerServiceIntent = new Intent(this, TrackerService.class);

        // getActionBar() can return null; the catch lets the screen open without the Up button.
        try {
            ActionBar actionBar = getActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Throwable ignored) {
        }

        // Can be null; forceUIUpdate checks before use.
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        addPreferencesFromResource(R.xml.preferences);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(mSharedPreferenceChangedListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangedListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns result code 1 with an empty intent and closes the screen.
                setResult(1, new Intent());
                finish();
                return true;

            default:
                return false;
        }
    }

    /**
     * Starting is skipped when the service already runs, avoiding a redundant UI update; stopping
     * is always issued.
     */
    public void enableTrackerService(boolean enabled) {
        log.debug("enableTrackerService(" + enabled + ")");
        if (enabled) {
            if (!isTrackerServiceRunning()) {
                startService(mTrackerServiceIntent);
                forceUIUpdate();
            }
        } else {
            stopService(mTrackerServiceIntent);
            forceUIUpdate();
        }
    }

    /**
     * Prefers the network provider's last fix and falls back to GPS; the "location" extra is null
     * if neither yields one. setPackage confines the broadcast to this app.
     */
    public void forceUIUpdate() {
        Intent intent = new Intent();
        intent.setAction("com.wellaria.tracker.TRACKER_UI");
        intent.setPackage(getPackageName());

        Location location = null;
        if (mLocationManager != null) {
            if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                location = mLocationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER);
            }

            if ((location == null)
                    && mLocationManager.getAllProviders().contains(
                    LocationManager.GPS_PROVIDER)) {
                location = mLocationManager.getLastKnownLocation(
                        LocationManager.GPS_PROVIDER);
            }
        }

        intent.putExtra("location", location);

        sendBroadcast(intent);
    }

    /**
     * Scans running services for TrackerService by class name.
     */
    public boolean isTrackerServiceRunning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (TrackerService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    public void sendTrackerServiceMessage(String message) {
        // When the service is not running the message is dropped, not queued.
        if (isTrackerServiceRunning()) {
            Intent intent = new Intent();
            intent.setAction("com.wellaria.tracker.TRACKER_SERVICE");
            intent.setPackage(getPackageName());
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }
    }

    public void broadcastPrefsUpdate() {
        sendTrackerServiceMessage("refresh_prefs");
    }
}
