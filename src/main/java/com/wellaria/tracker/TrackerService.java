/*
 * Runs as a sticky foreground service that collects locations from the platform LocationManager
 * or, once connected, the Google Play services fused provider, and turns selected fixes into
 * comma-separated report lines. Sensor listeners, activity recognition, battery broadcasts and
 * location fixes all feed one bitmask, mStateFlags, through setStateFlags. Each change there
 * re-derives the wakeup interval, the location request settings, the repeating alarm and the
 * notification. Reports are stored in a database and sent by two background threads over TCP
 * sockets, one per port, which delete a report when the server's acknowledgement line names it.
 * Acknowledgements may also carry server time, from which persisted clock corrections for report
 * timestamps are derived, and fixes can also be appended, with NMEA sentences, to a GPX file under
 * mGpxWriterLock.
 */
package com.wellaria.tracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the GoogleApiClient callbacks itself, so onConnected, onConnectionSuspended and
 * onConnectionFailed decide whether the fused provider or LocationManager supplies continuous
 * locations.
 */
public class TrackerService
		extends Service
		implements GoogleApiClient.ConnectionCallbacks,
				           GoogleApiClient.OnConnectionFailedListener
{
	private static final Logger log = LoggerFactory.getLogger(TrackerService.class);

	/**
	 * The same id is used by startForeground, every notify and the cancel in onDestroy, so the
	 * ongoing notification is replaced in place rather than duplicated.
	 */
	private static final int TRACKER_NOTIFICATION_ID = 1;

	// report server port
	public static final int PORT = 20100;
	// Debug port
	public static final int DBG_PORT = 20130;

	private PowerManager mPowerManager;
	private AlarmManager mAlarmManager;
	/**
	 * Broadcast PendingIntent for the TRACKER_ALARM action; every setInexactRepeating call reuses
	 * it, so each reschedule replaces the previous alarm, and onDestroy cancels it.
	 */
	private PendingIntent mAlarmIntent;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mGyroscope;
	/**
	 * Looked up only on API 24 and above; below that it stays null when startSensors registers
	 * listeners for it.
	 */
	private Sensor mMotionDetect;
	private Sensor mStationaryDetect;
	/**
	 * Shared request for continuous fused updates; updateLocationRequests rewrites its priority
	 * and intervals before every re-request.
	 */
	private LocationRequest mLocationRequest;
	private LocationManager mLocationManager;
	private TelephonyManager mTelephonyManager;
	private NotificationManager mNotificationManager;
	/**
	 * Opens MainActivity when the notification is tapped.
	 */
	private PendingIntent mMainActivityPendingIntent;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Created in onConnected for the DETECTED_ACTIVITY broadcast and needed again in onDestroy to
	 * remove activity updates.
	 */
	private PendingIntent mActivityRecognitionPendingIntent;

	/**
	 * Application context, used for system services and notification strings.
	 */
	private Context mContext;
	private SharedPreferences mPrefs;

	/**
	 * Database to keep reports to be sent until they are ACKed.
	 */
	ReportsDbHelper mReportDbHelper;
	/**
	 * Database of messages to be reported.
	 */
	private MessagesDbHelper mMessagesDbHelper;

	// interval between wakeups when no movement is detected
	private int mIdleUpdatePeriodMillis = 300000;
	// interval between wakeups when movement is detected
	private int mActiveUpdatePeriodMillis = 30000;
	// if battery level falls below this, limit location discovery to network
	private int mAllowHighAccuracyAboveBatteryLevel = 50;
	// only improve location accuracy when not idle?
	private boolean mOnlyAllowHighAccuracyWhenNotIdle = true;
	// use the GMS location client?
	private boolean mUseLocationClient = false;
	// battery level as percent
	int mBatteryLevel = 100;
	// screen on/off state
	boolean mEnableUIUpdates = true;
	// output file
	GPXWriter mGpxWriter = null;
	/**
	 * Guards mGpxWriter and the writes through it, which happen from queueReport, the NMEA
	 * callback and onDestroy.
	 */
	final Object mGpxWriterLock = new Object();

	/**
	 * Handles system broadcasts and the app's own actions registered in onCreate. Battery, screen
	 * and provider changes update state, TRACKER_SERVICE carries a command in its message extra,
	 * TRACKER_ALARM drives the periodic work, and DETECTED_ACTIVITY delivers activity recognition
	 * results.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			log.debug("BroadcastReceiver: " + intent.getAction());

			if (intent.getAction()
			          .equals(Intent.ACTION_BATTERY_CHANGED))
			{
				// EXTRA_PLUGGED defaults to -1 when absent; any value other than the three plugged
				// types or 0 leaves FLAG_EXT_POWER as it was.
				int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC ||
						    chargePlug == BatteryManager.BATTERY_PLUGGED_USB ||
						    chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS)
					setStateFlags(mStateFlags | FLAG_EXT_POWER);
				else if (chargePlug == 0)
					setStateFlags(mStateFlags & ~FLAG_EXT_POWER);

				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Normalises to a percentage: level 45 on scale 50 gives 90. Integer division
				// truncates, so 2 of 3 gives 66.
				mBatteryLevel = level * 100 / scale;
			}
			else if (intent.getAction()
			               .equals(Intent.ACTION_SCREEN_ON))
			{
				// Screen state gates updateUI, so broadcasts to the activity are skipped while the
				// screen is off.
				mEnableUIUpdates = true;
			}
			else if (intent.getAction()
			               .equals(Intent.ACTION_SCREEN_OFF))
			{
				mEnableUIUpdates = false;
			}
			else if (intent.getAction()
			               .equals(LocationManager.PROVIDERS_CHANGED_ACTION))
			{
				// Forced, so the notification is rebuilt with the current location-off state even
				// if the cached state matches.
				updateNotification(true);
			}
			else if (intent.getAction()
			               .equals("com.wellaria.tracker.TRACKER_SERVICE"))
			{
				String message = intent.getStringExtra("message");
				if (message == null)
					return;

				// New preferences can change both update periods and the accuracy limits, so
				// timers and location requests are re-derived right after reloading.
				if (message.equals("refresh_prefs"))
				{
					refreshPrefs();
					forceTimerUpdate();
				}
				else if (message.equals("update_ui"))
				{
					updateUI();
				}
				else if (message.equals("request_precise_location"))
				{
					requestPreciseLocation();
				}
			}
			else if (intent.getAction()
			               .equals("com.wellaria.tracker.TRACKER_ALARM"))
			{
				log.debug("TRACKER_ALARM");
				performPeriodicTasks();
			}
			else if (intent.getAction()
			               .equals("com.wellaria.tracker.DETECTED_ACTIVITY"))
			{
				log.debug("DETECTED_ACTIVITY");

				// Only intents that actually carry a recognition result are handled; any others
				// are ignored.
				if (ActivityRecognitionResult.hasResult(intent))
				{
					ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
					handleDetectedActivities(result.getMostProbableActivity(), result.getProbableActivities());
				}
			}
		}
	};

	// speed in m/s above which a location counts as movement
	private float mMotionSpeedThreshold = 1.0f;

	/**
	 * Records a fix as the newest for its provider and, when the fix is fresh, sets or clears the
	 * speed-based movement flag. Null fixes, such as an empty getLastKnownLocation result, are
	 * ignored entirely.
	 */
	private void storeLocation(Location location)
	{
		if (location != null)
		{
			// Stale fixes, such as last-known locations from pollUpdates, still fill the
			// per-provider slots but leave movement state alone. For example, a fix 6 s old with
			// speed 5 m/s leaves FLAG_MOVEMENT_SPEED as it was.
			if (TrackerUtils.locationAgeMillis(location) < 5000)
			{
				// Only set the movement state if the location is recent (< 5s).
				log.debug("storeLocation(): location is recent and has speed of " + (location.hasSpeed() ? location.getSpeed() : 0.0f));
				// A fix without speed counts as stationary. With the default threshold of 3 km/h,
				// about 0.83 m/s, a speed of 0.5 m/s clears the flag and 1.2 m/s sets it.
				if (location.hasSpeed() && location.getSpeed() >= mMotionSpeedThreshold)
				{
					log.debug("storeLocation(): detected movement");
					setStateFlags(mStateFlags | FLAG_MOVEMENT_SPEED);
				}
				else
				{
					log.debug("storeLocation(): detected stationary state");
					setStateFlags(mStateFlags & ~FLAG_MOVEMENT_SPEED);
				}
			}

			switch (location.getProvider())
			{
				case LocationManager.GPS_PROVIDER:
					mLastGpsLocation = location;
					break;
				case LocationManager.NETWORK_PROVIDER:
					mLastNetworkLocation = location;
					break;
				// Fused-provider fixes are matched by the literal provider string "fused".
				case "fused":
					mLastFusedLocation = location;
					break;
				default:
					log.error("storeLocation(): unrecognized location provider: " + location);
					break;
			}
		}
	}

	// last known locations per provider
	private Location mLastFusedLocation = null;
	/**
	 * Written only by storeLocation and read by bestRecentLocation; each slot holds the newest fix
	 * seen from that provider, fresh or not.
	 */
	private Location mLastGpsLocation = null;
	private Location mLastNetworkLocation = null;

	/**
	 * Chooses which stored fix to report. The candidate is the fused fix when the location client
	 * is in use and has one, otherwise the network fix; a GPS fix then overrides that candidate
	 * under accuracy and age conditions. Returns null only when there is neither a candidate nor a
	 * GPS fix.
	 */
	private Location bestRecentLocation()
	{
		final long nanosPerMillis = 1000000L;

		Location best = null;

		if (useLocationClient() && mLastFusedLocation != null)
			best = mLastFusedLocation;
		else
			best = mLastNetworkLocation;

		long currentElapsedRealtimeNanos = TrackerUtils.systemElapsedRealtimeNanos();
		if (mLastGpsLocation != null)
		{
			final long deltaMs = (currentElapsedRealtimeNanos - TrackerUtils.locationElapsedRealtimeNanos(mLastGpsLocation)) / nanosPerMillis;
			log.debug("bestRecentLocation(): gps age " + deltaMs + " ms");
		}

		if (best != null)
		{
			final long deltaMs = (currentElapsedRealtimeNanos - TrackerUtils.locationElapsedRealtimeNanos(best)) / nanosPerMillis;
			log.debug("bestRecentLocation(): fused/network age " + deltaMs + " ms");
		}

		// prefer the GPS location unless it is less accurate or considerably older than the other one
		final long maxAgeDifferenceNanos = (long) Math.min(60000.0, currentWakeupIntervalMillis() * 2.5) * nanosPerMillis;
		// GPS wins when there is no other candidate. It also wins when its accuracy radius is no
		// worse than the larger of the other's and 100 m, and it is not older than the other fix
		// by the allowed gap or more. Example: GPS at 20 m, network at 900 m, GPS 40 s older with
		// a 60 s gap, so GPS is returned.
		if (mLastGpsLocation != null && (best == null || mLastGpsLocation.getAccuracy() <= Math.max(best.getAccuracy(), 100.0) &&
				                                (TrackerUtils.locationElapsedRealtimeNanos(mLastGpsLocation) + maxAgeDifferenceNanos > TrackerUtils.locationElapsedRealtimeNanos(
						                                best))))
		{
			log.debug("bestRecentLocation(): using gps location: " + mLastGpsLocation);
			return mLastGpsLocation;
		}
		if (best != null)
		{
			log.debug("bestRecentLocation(): using fused/network location: " + best);
			return best;
		}

		log.debug("bestRecentLocation(): no location available");

		return null;
	}

	/**
	 * Previously reported location.
	 */
	Location mLastReportedLocation = null;
	/**
	 * Elapsed-realtime milliseconds of the last queued report, not wall-clock time.
	 */
	long mLastReportedLocationTimestamp = 0l;

	/**
	 * Limits how often reports are queued, relative to the current wakeup interval. By Java
	 * precedence the condition reads as follows: at least 78% of the interval since the last
	 * report; or a GPS fix that is not the same object as the last reported one, with at least 32%
	 * elapsed; or nothing reported yet. With a 30 s interval the two thresholds are 23.4 s and 9.6
	 * s.
	 */
	private void perhapsQueueAReport()
	{
		Location location = bestRecentLocation();

		if (location != null)
		{
			final long requestedInterval = currentWakeupIntervalMillis();
			final long currentElapsedRealtime = SystemClock.elapsedRealtime();

			if (currentElapsedRealtime - mLastReportedLocationTimestamp >= requestedInterval * 0.78 ||
					    ((location.getProvider()
					              .equals(LocationManager.GPS_PROVIDER) &&
							      currentElapsedRealtime - mLastReportedLocationTimestamp >= requestedInterval * 0.32)) &&
							    location != mLastReportedLocation || mLastReportedLocation == null)
			{
				log.debug("perhapsQueueAReport(): " + location + (mLastReportedLocation != null ?
						                                                  " distance to previously reported one: " + location.distanceTo(
								                                                  mLastReportedLocation) : "") + " " + (currentElapsedRealtime - mLastReportedLocationTimestamp) + " ms ago");

				log.debug("perhapsQueueAReport(): previous report was " + (currentElapsedRealtime - mLastReportedLocationTimestamp) + " ms ago (" +
						          (currentElapsedRealtime - mLastReportedLocationTimestamp - requestedInterval) +
						          " ms from the requested interval)");

				// queueReport compares the new fix with mLastReportedLocation to choose the repeat
				// status, so the field must still hold the previous report while it runs. The
				// bookkeeping after it also happens when queueReport skips a duplicate or location
				// reports are disabled, so the rate limit still applies.
				queueReport(location);
				mLastReportedLocation = location;
				mLastReportedLocationTimestamp = currentElapsedRealtime;

				// report (probably) successfully queued, update UI
				updateUI();
			}
		}
	}

	/**
	 * Broadcasts TRACKER_UI with the last reported fix, the number of acknowledged main-port
	 * reports, the pending count and the time the last report was sent (0 if unset). Does nothing
	 * while the screen is off.
	 */
	private void updateUI()
	{
		if (!mEnableUIUpdates)
			return;

		// update UI
		Intent uiIntent = new Intent();
		uiIntent.setAction("com.wellaria.tracker.TRACKER_UI");
		if (mLastReportedLocation != null)
		{
			// Locks the Location object itself while it is put into the intent extras.
			synchronized (mLastReportedLocation)
			{
				uiIntent.putExtra("location", mLastReportedLocation);
			}
		}
		uiIntent.putExtra("sent_report_count", mSentReportCount);
		uiIntent.putExtra("pending_report_count", getQueuedReportCount(PORT));
		uiIntent.putExtra("last_report_sent_timestamp", mLastReportSent != null ? mLastReportSent.getTime() : 0);
		log.debug("updateUI(): " + uiIntent.getExtras()
		                                   .toString());
		sendBroadcast(uiIntent);
	}

	/**
	 * Asks for one extra fix on top of the continuous requests. With the location client it
	 * requests a single high-accuracy fused update and, if the device has a GPS provider, a single
	 * GPS fix. Without it, it requests a single network and a single GPS fix from whichever of
	 * those providers exist. Results arrive through the precise listeners and follow the same path
	 * as ordinary fixes.
	 */
	private void requestPreciseLocation()
	{
		log.debug("requestPreciseLocation(): useLocationClient(): " + useLocationClient());

		if (useLocationClient())
		{
			LocationRequest fusedLocationRequest = LocationRequest.create();
			fusedLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			long interval = currentWakeupIntervalMillis();
			fusedLocationRequest.setInterval(interval);
			// Uses half the interval as the fastest rate, for example 15 s for a 30 s interval;
			// setNumUpdates(1) ends the request after one fix.
			fusedLocationRequest.setFastestInterval(interval / 2);
			fusedLocationRequest.setNumUpdates(1);
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, fusedLocationRequest, mPreciseGmsLocationListener);

			if (mLocationManager.getAllProviders()
			                    .contains(LocationManager.GPS_PROVIDER))
				mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mPreciseLocationListener, null);
		}
		else
		{
			if (mLocationManager.getAllProviders()
			                    .contains(LocationManager.NETWORK_PROVIDER))
				mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mPreciseLocationListener, null);

			if (mLocationManager.getAllProviders()
			                    .contains(LocationManager.GPS_PROVIDER))
				mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mPreciseLocationListener, null);
		}
	}

	/**
	 * Continuous-update listener for LocationManager. Each fix is stored and possibly reported,
	 * then triggers the periodic tasks, which throttle themselves to once per half interval.
	 */
	private LocationListener mLocationListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			log.debug("LocationListener::onLocationChanged(): " + location.toString());
			storeLocation(location);
			perhapsQueueAReport();
			performPeriodicTasks();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) { }

		public void onProviderEnabled(String provider) { }

		public void onProviderDisabled(String provider) { }
	};

	/**
	 * Receives the single-shot fixes from requestPreciseLocation. Because it is a separate
	 * listener, removeUpdates(mLocationListener) in updateLocationRequests leaves a pending
	 * single-shot request in place.
	 */
	private LocationListener mPreciseLocationListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			log.debug("(precise) LocationListener::onLocationChanged(): " + location.toString());
			storeLocation(location);
			perhapsQueueAReport();
			performPeriodicTasks();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) { }

		public void onProviderEnabled(String provider) { }

		public void onProviderDisabled(String provider) { }
	};

	/**
	 * Fused-provider counterpart of mLocationListener, registered together with mLocationRequest
	 * in updateLocationRequests.
	 */
	private com.google.android.gms.location.LocationListener mGmsLocationListener =
			location ->
			{
				log.debug("GmsLocationListener::onLocationChanged(): " + location.toString());
				storeLocation(location);
				perhapsQueueAReport();
				performPeriodicTasks();
			};

	/**
	 * Fused counterpart of mPreciseLocationListener for the one-shot high-accuracy request;
	 * removed in onDestroy.
	 */
	private com.google.android.gms.location.LocationListener mPreciseGmsLocationListener =
			location ->
			{
				log.debug("(precise) GmsLocationListener::onLocationChanged(): " + location.toString());
				storeLocation(location);
				perhapsQueueAReport();
				performPeriodicTasks();
			};

	/**
	 * Corrections count as stale while the elapsed-realtime base is 0, that is, before any server
	 * time has arrived or after refreshPrefs detects a reboot. While they are stale, each sender
	 * thread first sends an empty report to obtain server time.
	 */
	private boolean areClockCorrectionsStale()
	{
		return mElapsedRealtimeMsBase == 0;
	}

	/**
	 * Called from the sender threads with server time in milliseconds; derives a wall-clock offset
	 * and an elapsed-realtime base. Example: server time 1,000,000, currentTimeMillis 998,000 and
	 * elapsedRealtime 50,000 give an offset of 2,000 and a base of 950,000. Both are stored with
	 * the elapsed realtime at which they were taken, so refreshPrefs can detect a reboot.
	 */
	private void updateClockCorrections(long correctedUtcTimestampMillis)
	{
		// SystemClock.elapsedRealtime() returns a value the base of which is unknown, but is probably boot time.
		// System.currentTimeMillis() returns UTC in millis.
		// This means that timestamps created with SystemClock.elapsedRealtime() can be converted to UTC, but the
		// base needs to be known.

		long currentElapsedRealtime = SystemClock.elapsedRealtime();
		mSystemClockMsOffset = correctedUtcTimestampMillis - System.currentTimeMillis();
		mElapsedRealtimeMsBase = correctedUtcTimestampMillis - currentElapsedRealtime;
		log.debug("updateClockCorrections(): system clock offset: " + mSystemClockMsOffset + ", elapsed realtime base: " + mElapsedRealtimeMsBase);

		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putLong("system_clock_ms_offset", mSystemClockMsOffset);
		edit.putLong("elapsed_realtime_ms_base", mElapsedRealtimeMsBase);
		edit.putLong("elapsed_realtime_ms", currentElapsedRealtime);
		edit.apply();
	}

	/**
	 * From API 17 with a known base, it adds the base to the fix's elapsed-realtime nanoseconds
	 * converted to ms, or to the current elapsed realtime when location is null. This result does
	 * not depend on the device wall clock. Otherwise it adds the wall-clock offset to the fix time
	 * or to currentTimeMillis. Example: base 950,000 and a fix at 60,000,000,000 ns give 1,010,000
	 * ms.
	 */
	private long getCorrectedUtcTimestamp(Location location)
	{
		// must be at API 17
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mElapsedRealtimeMsBase > 0)
		{
			log.debug("getCorrectedUtcTimestamp(" + (location != null ? location.getProvider() : "") + "): using elapsed realtime base of " +
					          mElapsedRealtimeMsBase + " location.getElapsedRealtimeNanos() is " +
					          (location != null ? location.getElapsedRealtimeNanos() : 0) + " SystemClock.elapsedRealtime() is " +
					          SystemClock.elapsedRealtimeNanos() + " result is " + (mElapsedRealtimeMsBase +
							                                                                (location != null ? location.getElapsedRealtimeNanos() /
									                                                                1000000 : SystemClock.elapsedRealtime())) +
					          " System.currentTimeMillis() is " + System.currentTimeMillis());
			return mElapsedRealtimeMsBase +
					       (location != null ? location.getElapsedRealtimeNanos() / 1000000 : SystemClock.elapsedRealtime());
		}
		else
		{
			log.debug("getCorrectedUtcTimestamp(" + (location != null ? location.getProvider() : "") + "): using system clock offset of " +
					          mSystemClockMsOffset);
			return (location != null ? location.getTime() : System.currentTimeMillis()) + mSystemClockMsOffset;
		}
	}

	private long getCorrectedUtcTimestamp()
	{
		return getCorrectedUtcTimestamp(null);
	}

	/**
	 * Applies only the wall-clock offset to a raw epoch-millisecond value; used for the report
	 * creation time.
	 */
	private long getCorrectedUtcTimestamp(long l)
	{
		return l + mSystemClockMsOffset;
	}

	/**
	 * Reloads all tunables from shared preferences. Periods are stored as strings of seconds and
	 * converted to ms (the default "300" gives 300000), and a non-numeric string makes parseInt
	 * throw. It also restores the clock corrections, reconfigures logging and the notification,
	 * and requests a stop when reports, GPX output and the queue are all off.
	 */
	private void refreshPrefs()
	{
		log.debug("refreshPrefs()");

		mIdleUpdatePeriodMillis = Integer.parseInt(mPrefs.getString("idle_update_period", "300")) * 1000;
		mActiveUpdatePeriodMillis = Integer.parseInt(mPrefs.getString("active_update_period", "30")) * 1000;
		mAllowHighAccuracyAboveBatteryLevel = Integer.parseInt(mPrefs.getString("improve_accuracy_battery_level", "50"));
		mOnlyAllowHighAccuracyWhenNotIdle = mPrefs.getBoolean("improve_accuracy_only_when_not_idle", true);
		mMovementDetectionSensitivity = Float.parseFloat(mPrefs.getString("movement_detection_sensitivity", "1"));
		// km/h to m/s
		mMotionSpeedThreshold = Float.parseFloat(mPrefs.getString("movement_detection_speed_threshold", "3")) * 0.277778f;
		mRecentMovementThresholdMillis = Integer.parseInt(mPrefs.getString("recent_movement_threshold", "300")) * 1000;
		mRecentMovementThresholdEnabled = mPrefs.getBoolean("recent_movement_threshold_enabled", false);

		mLogEnabled = mPrefs.getBoolean("log_enabled", false);
		mGpxEnabled = mPrefs.getBoolean("gpx_enabled", false);
		mGpxNmeaEnabled = mPrefs.getBoolean("log_enabled", false);
		mHideNotification = mPrefs.getBoolean("hide_notification", false);

		mSystemClockMsOffset = mPrefs.getLong("system_clock_ms_offset", 0);
		// for elapsed realtime base: take into account the possibility of reboots
		final long storedElapsedRealtimeMs = mPrefs.getLong("elapsed_realtime_ms", 0L);
		final long currentElapsedRealtimeMs = SystemClock.elapsedRealtime();
		mElapsedRealtimeMsBase = mPrefs.getLong("elapsed_realtime_ms_base", 0L);
		// Elapsed realtime counts from boot, so a current value no larger than the stored one
		// means a reboot has happened since the base was saved. Zeroing the base then marks the
		// corrections stale.
		if (currentElapsedRealtimeMs <= storedElapsedRealtimeMs) mElapsedRealtimeMsBase = 0L;

		TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mLogEnabled);

		updateNotification(false);

		// check if should stop
		if (!areReportsEnabled() && !isGpxEnabled() && !hasQueuedReports())
		{
			log.debug("refreshPrefs(): background tracking is not enabled; terminating");
			// stopSelf only requests the stop, and onDestroy runs later; when this is reached from
			// onCreate, the rest of onCreate still completes.
			stopSelf();
		}
	}

	/**
	 * Picks one of three appearances in priority order: the pending-report count while only the
	 * queue is being drained, a location-off message, or an active or idle text chosen by the
	 * movement bits. Hidden mode lowers the priority to PRIORITY_MIN but keeps the ongoing
	 * notification.
	 */
	Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setPriority(mHideNotification ? NotificationCompat.PRIORITY_MIN :
				                                                                                       NotificationCompat.PRIORITY_DEFAULT)
		                                                                        .setContentTitle(
				                                                                        mContext.getText(R.string.notification_title))
		                                                                        .setContentIntent(mMainActivityPendingIntent)
		                                                                        .setOngoing(true);

		if (mDrainingQueueNotification)
		{
			builder.setSmallIcon(R.drawable.ic_action_upload_dark);
			// The queue count is read from the database each time the notification is built.
			int pendingReportCount = getQueuedReportCount(PORT);
			log.debug("buildNotification(): draining queue, " + pendingReportCount + " queued reports");
			builder.setContentText(mContext.getText(R.string.notification_text_pending_reports) + " " +
					                       mContext.getResources()
					                               .getQuantityString(R.plurals.report_count, pendingReportCount, pendingReportCount));
		}
		else if (mLocationOffNotification)
		{
			log.debug("buildNotification(): location is off");
			builder.setSmallIcon(R.drawable.ic_notification_location_off);
			builder.setContentText(mContext.getText(R.string.notification_text_location_off));
		}
		else
		{
			log.debug("buildNotification(): normal mode");
			builder.setSmallIcon(R.drawable.ic_action_tracker_dark);
			builder.setContentText(mContext.getText((mStateFlags & FLAG_MOVEMENT_ANY) != 0 ? R.string.notification_text_active : R.string.notification_text_idle));
		}

		return builder.build();
	}

	/**
	 * Location counts as off only when both the GPS and the network providers are disabled.
	 */
	boolean isLocationOff()
	{
		return !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Defaults to true, so reports are sent unless the preference has been turned off.
	 */
	boolean areReportsEnabled()
	{
		return mPrefs.getBoolean("reports_enabled", true);
	}

	boolean isGpxEnabled()
	{
		return mPrefs.getBoolean("gpx_enabled", false);
	}

	/**
	 * Draining means reports are still queued although both outputs are switched off. Every stop
	 * check requires an empty queue, so the service stays up until it is drained.
	 */
	boolean isDrainingQueue()
	{
		return hasQueuedReports() && !areReportsEnabled() && !isGpxEnabled();
	}

	/**
	 * Notification state last shown; updateNotification compares against these fields to skip
	 * rebuilding when nothing changed.
	 */
	private boolean mNotificationHidden = false;
	private boolean mLocationOffNotification = false;
	private boolean mDrainingQueueNotification = false;

	/**
	 * Update the state of the permanent notification.
	 * @param force update even if nothing has changed
	 */
	void updateNotification(boolean force)
	{
		log.debug("updateNotification(" + force + ")");

		// mNotificationManager is null until onCreate assigns it, so earlier calls, such as the
		// one from refreshPrefs, do nothing. The null check also short-circuits before
		// isLocationOff touches mLocationManager.
		if (mNotificationManager != null && (force || mHideNotification != mNotificationHidden ||
				                                     mLocationOffNotification != isLocationOff() ||
				                                     mDrainingQueueNotification != isDrainingQueue()))
		{
			mNotificationHidden = mHideNotification;
			mLocationOffNotification = isLocationOff();
			mDrainingQueueNotification = isDrainingQueue();
			log.debug("updateNotification(): hidden " + mNotificationHidden + ", location off " + mLocationOffNotification + " draining queue " +
					          mDrainingQueueNotification);
			mNotificationManager.notify(TRACKER_NOTIFICATION_ID, buildNotification());
		}
	}

	/**
	 * Movement sources occupy bits 0 to 6, and any set bit among them counts as movement.
	 */
	private static final int FLAG_MOVEMENT_ACC = 1 << 0;
	private static final int FLAG_MOVEMENT_GYRO = 1 << 1;
	private static final int FLAG_MOVEMENT_COMPASS = 1 << 2;
	private static final int FLAG_MOVEMENT_WIFI = 1 << 3;
	private static final int FLAG_MOVEMENT_GAPI = 1 << 4;
	private static final int FLAG_MOVEMENT_MOTION_SENSOR = 1 << 5;
	private static final int FLAG_MOVEMENT_SPEED = 1 << 6;
	/**
	 * (1 << 7) - 1 is 0x7F, which masks exactly bits 0 to 6, so FLAG_EXT_POWER at bit 10 never
	 * counts as movement.
	 */
	private static final int FLAG_MOVEMENT_ANY = (1 << 7) - 1;
	private static final int FLAG_EXT_POWER = 1 << 10;
	/**
	 * Combined state from all sources; change it only through setStateFlags so the timers and the
	 * notification follow.
	 */
	private int mStateFlags = 0;
	/**
	 * Detects motion from a raw sensor by comparing each sample's vector magnitude with a low-pass
	 * average. Deviating samples are counted into ten one-second segments, and the listener's flag
	 * stays set in mStateFlags while more than seven of those segments contain any deviation.
	 */
	private class MovementDetectingSensorEventListener implements SensorEventListener
	{
		// low-pass filtered magnitude
		private float mLowpassMag = 0.0f;
		// maximum number of history segments
		private int mMaxHistoryLength = 10;
		// highpass filter threshold
		private float mThreshold = 0f;
		// at least this many segments must contain an event to count as moving
		private int mSegmentCountThreshold = 7;
		// segment length in millis
		private long mHistorySegmentLength = 1000;
		// last history segment time stamp
		private long mLastHistorySegmentStartTimestamp = 0;
		// flag which will be set if movement is detected
		private int mFlag;
		// movement history
		private long[] mHistoryEventCounts;

		MovementDetectingSensorEventListener(final float threshold, final int flag)
		{
			mThreshold = threshold;
			mFlag = flag;
			mHistoryEventCounts = new long[mMaxHistoryLength];
		}

		/**
		 * Euclidean length of the value vector; for example, (3, 4, 0) gives 5.
		 */
		private float magnitude(final float[] x)
		{
			float m = 0f;
			for (float k : x)
			{
				m += k * k;
			}

			return (float) Math.sqrt(m);
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// Exponential moving average with weight 0.8 on the old value: from 9.8 with a new
			// magnitude of 10.8, the average becomes 10.0.
			mLowpassMag = mLowpassMag * 0.8f + magnitude(event.values) * (1 - 0.8f);

			// Deviation is compared with the threshold divided by the sensitivity preference. With
			// the accelerometer's 0.25 and sensitivity 2, deviations above 0.125 count;
			// sensitivity 0 makes the limit infinite, so no sample counts.
			boolean moving = Math.abs(magnitude(event.values) - mLowpassMag) > (mThreshold / mMovementDetectionSensitivity);

			long t = SystemClock.elapsedRealtime();
			// Each sample advances the history by at most one segment, however long it has been
			// since the previous sample.
			if (t - mLastHistorySegmentStartTimestamp > mHistorySegmentLength)
			{
				// shift the history
				System.arraycopy(mHistoryEventCounts, 1, mHistoryEventCounts, 0, mHistoryEventCounts.length - 1);
				mHistoryEventCounts[mHistoryEventCounts.length - 1] = 0;
				mLastHistorySegmentStartTimestamp = t;
			}

			if (moving)
			{
				mHistoryEventCounts[mHistoryEventCounts.length - 1]++;
			}
			long motionSegmentCount = 0;
			for (long count : mHistoryEventCounts)
			{
				if (count > 0)
					motionSegmentCount++;
			}
			// Only the transition is logged; setStateFlags below is called on every sample but
			// returns early when the value is unchanged.
			if ((mStateFlags & mFlag) == 0)
			{
				if (motionSegmentCount > mSegmentCountThreshold)
				{
					log.debug("MovementDetectingSensorEventListener(): " + event.sensor.getName() + ": movement detected");
				}
			}

			// More than seven means eight or more of the ten segments. For example, deviations in
			// 8 of the last 10 segments set the flag, and 7 clear it.
			setStateFlags(motionSegmentCount > mSegmentCountThreshold ? mStateFlags | mFlag : mStateFlags & ~mFlag);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	}

	/**
	 * Accelerometer and gyroscope use separate instances, so each keeps its own history and flag;
	 * their base thresholds are 0.25 and 1.0 in the sensor's units.
	 */
	SensorEventListener mAccelerometerListener = new MovementDetectingSensorEventListener(0.25f, FLAG_MOVEMENT_ACC);
	SensorEventListener mGyroscopeListener = new MovementDetectingSensorEventListener(1.0f, FLAG_MOVEMENT_GYRO);

	/**
	 * Divides each movement listener's threshold; loaded in refreshPrefs, default 1.
	 */
	private float mMovementDetectionSensitivity = 1.0f;

	/**
	 * Any event from the motion-detect sensor sets FLAG_MOVEMENT_MOTION_SENSOR, and the bit stays
	 * set until the stationary listener clears it.
	 */
	private SensorEventListener mMotionDetectListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent sensorEvent)
		{
			log.debug("mMotionDetectListener(): movement detected");
			setStateFlags(mStateFlags | FLAG_MOVEMENT_MOTION_SENSOR);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int i) { }
	};

	/**
	 * Counterpart that clears the same bit, so the two detectors toggle
	 * FLAG_MOVEMENT_MOTION_SENSOR between them.
	 */
	private SensorEventListener mStationaryDetectListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent sensorEvent)
		{
			log.debug("mStationaryDetectListener(): stationary state detected");
			setStateFlags(mStateFlags & ~FLAG_MOVEMENT_MOTION_SENSOR);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int i) { }
	};

	// This is true if the user requested trip logging in the app's preferences
	private boolean mLogEnabled = false;
	// This is true if the user requested GPX output in the app's preferences
	private boolean mGpxEnabled = false;
	// This is true if the user requested logging NMEA data in the GPX stream
	private boolean mGpxNmeaEnabled = false;
	// Hands NMEA sentences to handleNmeaMessage (API 24 and up)
	private OnNmeaMessageListener mNmeaListener;
	// This is true if the notification should be kept hidden
	private boolean mHideNotification = false;
	// This is the current difference between UTC time and system time
	private long mSystemClockMsOffset = 0;
	// This is a similar offset, used when elapsed realtime is available
	private long mElapsedRealtimeMsBase = 0;
	// Time stamp of last wakeup
	private long mLastWakeupTimestamp = 0;
	// Time stamp of last movement detection
	private long mLastMovementTimestamp = 0;
	// Duration in which previously detected movement is still regarded as recent
	private long mRecentMovementThresholdMillis = 300000;
	// Enable the movement detection not-idle grace period?
	private boolean mRecentMovementThresholdEnabled = false;

	// for avoiding unnecessary location request updates
	long mPrevLocationRequestUpdateWakeupIntervalMillis = 0;
	/**
	 * Together with the interval above, these hold the inputs of the last location request update.
	 * updateLocationRequests re-requests only when one of them differs, or when forced.
	 */
	boolean mPrevLocationRequestUpdateEnableLocation = false;
	boolean mPrevLocationRequestUpdateUseLocationClient = false;
	boolean mPrevLocationRequestUpdateAllowHighAccuracy = false;
	/**
	 * Interval of the currently scheduled alarm; unless forced, updateTimers reschedules only when
	 * this value changes.
	 */
	private long mPrevWakeupIntervalMillis = 0;

	// number of successfully sent reports
	private int mSentReportCount = 0;
	// time of last report sent
	private Date mLastReportSent = null;

	/**
	 * Epoch seconds of fixes already queued, used to drop generic reports whose fix falls in the
	 * same second; accessed only under its own monitor.
	 */
	private HashSet<Long> mQueuedReportTimestamps = new HashSet<>();

	/**
	 * Quit signal for both sender threads, set in onDestroy and checked at the top of each send
	 * loop.
	 */
	private Boolean mQuitSendReportsThread = false;
	/**
	 * Monitor the sender threads wait on between rounds; sendQueuedReports calls notifyAll on it
	 * to wake them early.
	 */
	private final Integer mWakeupSendReportsThread = new Integer(0);
	/**
	 * One sender per port, each draining its own queue in the report database; both are started in
	 * onCreate.
	 */
	private Thread mSendReportsThread = new Thread(new SendReportsThread(PORT));
	private Thread mSendDbgReportsThread = new Thread(new SendReportsThread(DBG_PORT));

	/**
	 * Sets everything up only when all eight listed permissions are granted, and otherwise stops
	 * at once. Order matters: the databases and the telephony manager must exist before
	 * refreshPrefs, which counts queued reports and reads the device id. The notification manager
	 * is assigned only after it, so the notification update inside refreshPrefs is skipped.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		log.debug("onCreate()");

		mContext = this.getApplicationContext();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		boolean hasPermissions = true;

		String[] permissions = {
				"android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_WIFI_STATE",
				"android.permission.INTERNET",
				"android.permission.READ_PHONE_STATE",
				"android.permission.RECEIVE_BOOT_COMPLETED",
				"android.permission.WRITE_EXTERNAL_STORAGE",
		};
		for (String permission : permissions)
		{
			// A single missing permission is enough to abort setup.
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
			{
				hasPermissions = false;
				break;
			}
		}

		if (hasPermissions)
		{
			SharedPreferences.Editor edit = mPrefs.edit();
			// Start and stop times are written to preferences as wall-clock milliseconds.
			edit.putLong("tracker_service_started_millis", System.currentTimeMillis());
			edit.apply();

			mReportDbHelper = new ReportsDbHelper(this);

			mMessagesDbHelper = new MessagesDbHelper(this);

			mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

			refreshPrefs();

			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			mMainActivityPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
			                                                       PendingIntent.FLAG_UPDATE_CURRENT);
			// Runs in the foreground with the ongoing notification from the start.
			startForeground(TRACKER_NOTIFICATION_ID, buildNotification());

			// configure logging
			TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mLogEnabled);

			synchronized (mGpxWriterLock)
			{
				log.debug("onCreate(): mGpxEnabled: " + mGpxEnabled + ", mGpxWriter: " + mGpxWriter);
				// mGpxEnabled was just loaded by refreshPrefs; the writer is created under the
				// same lock that guards the NMEA and location writes.
				if (mGpxEnabled) startGpxWriter();
			}

			// log uncaught exceptions, then exit the process
			Thread.setDefaultUncaughtExceptionHandler((thread, ex) ->
			{
				log.error("uncaughtExceptionHandler()", ex);
				ex.printStackTrace();

				try
				{
					// Pauses five seconds after logging, then exits the whole process with status
					// -1 instead of returning to any other handler.
					Thread.sleep(5000);
				}
				catch (InterruptedException ignored) { }

				log.error("uncaughtExceptionHandler(): exiting");
				System.exit(-1);
			});

			mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			// Motion and stationary detectors are looked up only from API 24; below that both stay
			// null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				mMotionDetect = mSensorManager.getDefaultSensor(Sensor.TYPE_MOTION_DETECT);
				mStationaryDetect = mSensorManager.getDefaultSensor(Sensor.TYPE_STATIONARY_DETECT);
			}

			// Registers the four movement listeners; their events later drive setStateFlags.
			startSensors();

			mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				// The NMEA listener is registered only from API 24; below that no NMEA sentences
				// reach the GPX file.
				mNmeaListener = this::handleNmeaMessage;
				mLocationManager.addNmeaListener(mNmeaListener);
			}

			mGoogleApiClient =
					new GoogleApiClient.Builder(this)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this)
							.addApi(LocationServices.API)
							.addApi(ActivityRecognition.API)
							.build();

			if (useLocationClient()) mGoogleApiClient.disconnect();
			// Connecting is asynchronous; onConnected or onConnectionFailed later picks the fused
			// provider or LocationManager, and until then useLocationClient() is false.
			mGoogleApiClient.connect();

			// Initial request settings; updateLocationRequests overwrites the priority and
			// intervals the next time it requests updates.
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			long interval = currentWakeupIntervalMillis();
			mLocationRequest.setInterval(interval);
			mLocationRequest.setFastestInterval(interval / 2);

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
			// custom actions
			filter.addAction("com.wellaria.tracker.TRACKER_SERVICE");
			filter.addAction("com.wellaria.tracker.TRACKER_ALARM");
			filter.addAction("com.wellaria.tracker.DETECTED_ACTIVITY");

			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery and plug state
			// arrive soon after registration.
			registerReceiver(mBroadcastReceiver, filter);

			// create the alarm intent
			Intent alarmBroadcastIntent = new Intent();
			alarmBroadcastIntent.setAction("com.wellaria.tracker.TRACKER_ALARM");
			// Request code 0 and no flags; this one PendingIntent is reused for every reschedule
			// and for cancel.
			mAlarmIntent = PendingIntent.getBroadcast(mContext, 0, alarmBroadcastIntent, 0);

			// schedule the initial AlarmManager wakeup
			log.debug("setting alarm with interval " + (currentWakeupIntervalMillis() / 1000));
			// The first alarm fires one interval from now and then repeats inexactly;
			// ELAPSED_REALTIME_WAKEUP wakes the device to deliver TRACKER_ALARM.
			mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			                                  SystemClock.elapsedRealtime() + currentWakeupIntervalMillis(),
			                                  currentWakeupIntervalMillis(), mAlarmIntent);

			// start the threads that send queued reports
			mSendReportsThread.start();
			mSendDbgReportsThread.start();
			// check if there are unsent report messages
			queueUnsentMessages();
			// get the last known locations
			pollUpdates();

			TrackerUtils.rescanAllOutputFiles(this);
		}
		else
		{
			log.warn("onCreate(): no permissions; exiting");
			stopSelf();
		}
	}

	/**
	 * Creates a new GPX file named with the device id and the local start time in yyyyMMdd-HHmmss
	 * form, in a track directory on external storage. Callers hold mGpxWriterLock. On IOException
	 * mGpxWriter stays null, so queueReport tries again on the next fix.
	 */
	private void startGpxWriter()
	{
		log.debug("startGpxWriter()");

		File outputDir = new File(Environment.getExternalStorageDirectory(), "GPShomeTracker/track");
		outputDir.mkdirs();

		DateFormat d = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
		String path = "GPShomeTracker_" + TrackerUtils.getImei(mPrefs, mTelephonyManager) + "_" + d.format(new Date()) + ".gpx";

		File file = new File(outputDir, path);
		log.debug("GPX output path: " + file.getAbsolutePath());

		try
		{
			mGpxWriter = new GPXWriter(file, path);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		TrackerUtils.rescanTouchedFiles(this);
	}

	/**
	 * Closes and drops the writer, then rescans touched files; does nothing when no writer exists.
	 * Callers hold mGpxWriterLock.
	 */
	private void stopGpxWriter()
	{
		log.debug("stopGpxWriter(): mGpxWriter:" + mGpxWriter);
		if (mGpxWriter != null)
		{
			try
			{
				mGpxWriter.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			mGpxWriter = null;

			TrackerUtils.rescanTouchedFiles(this);
		}
	}

	/**
	 * True only after onConnected has switched to the fused provider and only while the client
	 * stays connected; onConnectionFailed turns it off.
	 */
	private boolean useLocationClient()
	{
		return mUseLocationClient && mGoogleApiClient.isConnected();
	}

	// Handle GoogleApiClient activity recognition callback (called from the
	// broadcast receiver)
	void handleDetectedActivities(DetectedActivity mostProbableActivity,
	                              List<DetectedActivity> probableActivities)
	{
		if (mostProbableActivity != null)
		{
			log.debug("handleDetectedActivities(): most probable activity:  " + mostProbableActivity.toString());

			// UNKNOWN is in this list, so an activity the recognizer cannot classify also counts
			// as movement.
			List<Integer> movementTypes = Arrays.asList(DetectedActivity.IN_VEHICLE,
			                                            DetectedActivity.ON_BICYCLE,
			                                            DetectedActivity.ON_FOOT,
			                                            DetectedActivity.WALKING,
			                                            DetectedActivity.RUNNING,
			                                            DetectedActivity.UNKNOWN);

			int identificationThreshold = 30;

			// Only a most-probable activity with at least 30% confidence changes
			// FLAG_MOVEMENT_GAPI: a listed type sets it, and anything else, such as STILL, clears
			// it. ON_FOOT at 25% leaves the flag unchanged.
			if (mostProbableActivity.getConfidence() >= identificationThreshold)
				if (movementTypes.contains(mostProbableActivity.getType()))
				{
					log.debug("handleDetectedActivities(): movement detected");
					setStateFlags(mStateFlags | FLAG_MOVEMENT_GAPI);
				}
				else
				{
					setStateFlags(mStateFlags & ~FLAG_MOVEMENT_GAPI);
				}

			for (DetectedActivity activity : probableActivities)
			{
				log.debug("handleDetectedActivities(): " + activity.toString());
			}
		}
	}

	/**
	 * Turns every unsent message from the messages database into a report and marks it sent once
	 * it is in the report queue. From there, removal depends on server acknowledgements. The
	 * cursor is closed after the loop.
	 */
	private void queueUnsentMessages()
	{
		Cursor messages = mMessagesDbHelper.getUnsentMessagesCursor();
		while (messages.moveToNext())
		{
			Message message = MessagesDbHelper.parseMessage(messages);
			queueReport(message);
			mMessagesDbHelper.markMessageAsSent(message);
		}
		messages.close();
	}

	/**
	 * When the client connects and there is nothing to do, it disconnects again. Otherwise it
	 * switches to the fused provider, redoes the location requests, asks for one precise fix and
	 * subscribes to activity recognition at the idle period. The recognition results arrive as
	 * DETECTED_ACTIVITY broadcasts at mBroadcastReceiver.
	 */
	public void onConnected(Bundle dataBundle)
	{
		log.debug("GoogleApiClient.ConnectionCallbacks.onConnected()");

		if (!areReportsEnabled() && !isGpxEnabled() && !hasQueuedReports())
		{
			mGoogleApiClient.disconnect();
			return;
		}

		// use location client
		mUseLocationClient = true;

		// Forced, so the requests are renewed even if the cached inputs happen to match.
		updateLocationRequests(true);
		requestPreciseLocation();

		Intent intent = new Intent();
		intent.setAction("com.wellaria.tracker.DETECTED_ACTIVITY");
		mActivityRecognitionPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, mIdleUpdatePeriodMillis,
		                                                                  mActivityRecognitionPendingIntent);
	}

	@Override
	public void onConnectionSuspended(int i)
	{
		log.debug("GoogleApiClient.ConnectionCallbacks.onConnectionSuspended(): " + i);
		// Reconnects at once; mUseLocationClient stays true, but useLocationClient() returns false
		// until the connection is back.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result)
	{
		// fall back to the LocationManager
		log.debug("GoogleApiClient.OnConnectionFailedListener.onConnectionFailed(): " + result.toString());
		// Falls back to LocationManager network and GPS updates.
		mUseLocationClient = false;
		updateLocationRequests(true);
		requestPreciseLocation();
	}

	/**
	 * Stores the last known locations and perhaps queues a report.
	 */
	public void pollUpdates()
	{
		long currentElapsedRealtime = SystemClock.elapsedRealtime();
		long interval = currentWakeupIntervalMillis();
		log.debug("pollUpdates(): last location was reported " + (currentElapsedRealtime - mLastReportedLocationTimestamp) +
				          "ms ago (current wakeup interval is " + interval + "ms)");

		// Reads last-known fixes without waiting for new ones: the fused fix when the location
		// client is in use, otherwise the network fix if that provider exists, plus GPS when it is
		// present. storeLocation ignores null results, and old fixes are stored without changing
		// movement state.
		Location fusedLocation = null;
		Location networkLocation = null;
		if (useLocationClient())
		{
			fusedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			storeLocation(fusedLocation);
		}
		else if (mLocationManager.getAllProviders()
		                         .contains(LocationManager.NETWORK_PROVIDER))
		{
			networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			storeLocation(networkLocation);
		}

		if (mLocationManager.getAllProviders()
		                    .contains(LocationManager.GPS_PROVIDER))
		{
			Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			storeLocation(gpsLocation);
		}

		perhapsQueueAReport();
	}

	/**
	 * Single entry point for state changes; it returns at once when the value is unchanged, which
	 * keeps per-sample sensor callbacks cheap. Otherwise it stamps the movement time if the new
	 * value has any movement bit set, then stores the flags. Finally it reschedules the timers and
	 * location requests and rebuilds the notification.
	 */
	private void setStateFlags(int s)
	{
		if (mStateFlags == s) return;

		// get current elapsed realtime in millis and save it if there is movement
		long t = SystemClock.elapsedRealtime();

		// save movement timestamp
		if ((s & FLAG_MOVEMENT_ANY) != 0) mLastMovementTimestamp = t;

		log.debug("setStateFlags(): " + mStateFlags + " -> " + s + "; last movement was " +
				          (t - mLastMovementTimestamp) + " ms ago");

		// save new state flags
		mStateFlags = s;

		// force timer update
		forceTimerUpdate();

		// movement state has changed, update UI
		updateNotification(true);
	}

	/**
	 * Movement counts as recent if any movement bit is set or, with the grace period enabled, if
	 * the last movement stamp lies within it. With the default 300 s, movement that stopped 4
	 * minutes ago still counts.
	 */
	private boolean hadRecentMovement()
	{
		return ((mStateFlags & FLAG_MOVEMENT_ANY) != 0) ||                              // there is a movement flag set
				       (mRecentMovementThresholdEnabled && (SystemClock.elapsedRealtime() -   // or had a movement not too far in the past
						                                            mLastMovementTimestamp) <= mRecentMovementThresholdMillis);
	}

	/**
	 * Decides if to use high accuracy location services for getting locations.
	 * @return true to use high accuracy, false otherwise
	 */
	private boolean allowHighAccuracy()
	{
		// Example: unplugged, with no movement or grace and the only-when-not-idle preference on,
		// the result is false at any battery level. When plugged in, the result is true even at
		// 10% battery.
		return (mStateFlags & FLAG_EXT_POWER) != 0 || // never disable GPS when charging
				       ((!mOnlyAllowHighAccuracyWhenNotIdle || hadRecentMovement()) &&  // don't allow GPS if we never move
						        mBatteryLevel >= mAllowHighAccuracyAboveBatteryLevel); // or the battery is too weak
	}

	/**
	 * Returns the update period between wakeups. Typically, this is the active update period, but
	 * with no recent movement, the idle update period applies.
	 * @return the wakeup interval in millis
	 */
	private long currentWakeupIntervalMillis()
	{
		// External power keeps the short active interval regardless of movement; the defaults are
		// 30 s active and 300 s idle.
		if ((mStateFlags & FLAG_EXT_POWER) != 0)
			return mActiveUpdatePeriodMillis;
		else if (hadRecentMovement())
			return mActiveUpdatePeriodMillis;
		else
			return mIdleUpdatePeriodMillis;
	}

	/**
	 * Called periodically from the alarm timer. Sends reports in the queue.
	 */
	private void performPeriodicTasks()
	{
		// Runs on every alarm and after every location fix. Pending messages are queued first, so
		// they count in the queue check that follows.
		queueUnsentMessages();

		// check if should stop
		if (!areReportsEnabled() && !isGpxEnabled() && !hasQueuedReports())
		{
			log.debug("performPeriodicTasks(): background tracking is not enabled; terminating");
			stopSelf();
			return;
		}

		// Reconnects the Play services client if it has dropped; the outcome arrives through the
		// connection callbacks.
		if (!mGoogleApiClient.isConnected())
			mGoogleApiClient.connect();

		long currentElapsedRealtime = SystemClock.elapsedRealtime();
		// Further down, a precise fix is requested only when high accuracy is not tied to
		// movement. One of two things must also hold: nothing has been reported for four idle
		// periods (20 minutes at the default), or the last reported fix was worse than 70 m.
		long interval = currentWakeupIntervalMillis();
		// The work below runs at most once per half interval: with a 30 s interval, a call 12 s
		// after the last wakeup only refreshes the notification.
		log.debug("performPeriodicTasks(): last wakeup was " + (currentElapsedRealtime - mLastWakeupTimestamp) + "ms ago (current wakeup interval is " + interval + "ms)");

		// skip the periodic work when waking up too quickly
		if (currentElapsedRealtime - mLastWakeupTimestamp >= interval / 2)
		{
			// if the previous location was too old or inaccurate, request a precise one
			if (!mOnlyAllowHighAccuracyWhenNotIdle &&
					    (currentElapsedRealtime - mLastReportedLocationTimestamp >
							     mIdleUpdatePeriodMillis * 4 ||
							     (mLastReportedLocation != null &&
									      mLastReportedLocation.getAccuracy() > 70)))
				requestPreciseLocation();

			// periodic tasks every interval
			pollUpdates();
			// Wakes the sender threads so anything queued by pollUpdates goes out now rather than
			// after their sleep.
			sendQueuedReports();

			// Stamped only when the work ran, so throttled calls do not push the next run further
			// out.
			mLastWakeupTimestamp = currentElapsedRealtime;
		}

		// Runs on every call, but the notification is rebuilt only if its cached state changed.
		updateNotification(false);
	}

	/**
	 * Re-registers continuous location updates only when forced or when the interval, enabled
	 * state, provider choice or high-accuracy decision has changed. With the location client it
	 * removes both continuous listeners, then requests fused updates at high or balanced priority,
	 * adding LocationManager GPS updates when high accuracy is allowed. Without it, it requests
	 * network updates and optionally GPS updates from LocationManager. When both outputs are
	 * disabled it only removes updates.
	 */
	private void updateLocationRequests(boolean force)
	{
		long interval = currentWakeupIntervalMillis();
		boolean enableLocation = areReportsEnabled() || isGpxEnabled();
		boolean _useLocationClient = useLocationClient();
		boolean allowHighAccuracy = allowHighAccuracy();

		if (force ||
				    mPrevLocationRequestUpdateWakeupIntervalMillis != interval ||
				    mPrevLocationRequestUpdateEnableLocation != enableLocation ||
				    mPrevLocationRequestUpdateUseLocationClient != _useLocationClient ||
				    mPrevLocationRequestUpdateAllowHighAccuracy != allowHighAccuracy)
		{
			log.debug("updateLocationRequests(" + force + "): new wakeup interval is " + (interval / 1000) + "s, state flags: " +
					          mStateFlags + ", enableLocation: " + enableLocation + ", useLocationClient(): " +
					          _useLocationClient + ", allowHighAccuracy(): " + allowHighAccuracy + "; removing location updates");

			// remove previous updates
			if (_useLocationClient)
			{
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mGmsLocationListener);
				mLocationManager.removeUpdates(mLocationListener);

				// don't re-request locations if location is disabled in preferences
				if (enableLocation)
				{
					int priority = allowHighAccuracy ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

					mLocationRequest.setPriority(priority);
					mLocationRequest.setInterval(interval);
					// The fastest interval here is a third of the interval, for example 10 s for
					// 30 s.
					mLocationRequest.setFastestInterval(interval / 3);

					log.debug("updateLocationRequests(): requesting fused location updates with priority " + priority);
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,
					                                                         mGmsLocationListener);

					if (allowHighAccuracy)
					{
						if (mLocationManager.getAllProviders()
						                    .contains(LocationManager.GPS_PROVIDER))
						{
							log.debug("updateLocationRequests(): requesting GPS location updates");
							// A minimum distance of 0 means updates are limited by time only.
							mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0,
							                                        mLocationListener);
						}
					}
				}
			}
			else
			{
				mLocationManager.removeUpdates(mLocationListener);

				// don't re-request locations if location is disabled in preferences
				if (enableLocation)
				{
					if (mLocationManager.getAllProviders()
					                    .contains(LocationManager.NETWORK_PROVIDER))
					{
						log.debug("updateLocationRequests(): requesting network location updates");
						mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0,
						                                        mLocationListener);
					}

					// If available and allowed, use GPS as well.
					if (allowHighAccuracy)
					{
						if (mLocationManager.getAllProviders()
						                    .contains(LocationManager.GPS_PROVIDER))
						{
							log.debug("updateLocationRequests(): requesting GPS location updates");
							mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0,
							                                        mLocationListener);
						}
					}
				}
			}

			// The cached values are updated only after a re-request, so the next call compares
			// against what is actually registered.
			mPrevLocationRequestUpdateWakeupIntervalMillis = interval;
			mPrevLocationRequestUpdateEnableLocation = enableLocation;
			mPrevLocationRequestUpdateUseLocationClient = _useLocationClient;
			mPrevLocationRequestUpdateAllowHighAccuracy = allowHighAccuracy;
		}
	}

	/**
	 * Acts only when forced or when the wakeup interval differs from the scheduled one. It calls
	 * updateLocationRequests unforced, so requests change only if their own inputs changed. It
	 * then reschedules the repeating alarm one interval from now, and reusing mAlarmIntent
	 * replaces the previous alarm.
	 */
	private void updateTimers(boolean force)
	{
		log.debug("updateTimers(" + force + ")");

		long interval = currentWakeupIntervalMillis();
		if (force || interval != mPrevWakeupIntervalMillis)
		{
			updateLocationRequests(false);

			// re-schedule the AlarmManager wakeup
			mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			                                  SystemClock.elapsedRealtime() + interval,
			                                  interval, mAlarmIntent);
			mPrevWakeupIntervalMillis = interval;
		}
	}

	/**
	 * Forcing reschedules the alarm even when the interval is unchanged, which restarts its
	 * countdown from now.
	 */
	private void forceTimerUpdate()
	{
		updateTimers(true);
	}

	/**
	 * Binding is not supported; other components reach the service through broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * START_STICKY asks the system to recreate the service after the system kills it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	/**
	 * Tears down in order. It signals the sender threads to quit and wakes them, closes the GPX
	 * file and records the stop time. It then cancels the alarm and releases the receiver, the
	 * Play services updates, the LocationManager listeners, the sensors and the notification.
	 * Fields may still be null when onCreate stopped for missing permissions, hence the null
	 * checks.
	 */
	@Override
	public void onDestroy()
	{
		log.debug("onDestroy()");

		synchronized (mQuitSendReportsThread)
		{
			mQuitSendReportsThread = true;
		}
		// Wakes waiting senders; each one sees the quit flag at the top of its loop, closes its
		// socket and returns.
		sendQueuedReports();

		synchronized (mGpxWriterLock)
		{
			log.debug("onDestroy(): mGpxEnabled: " + mGpxEnabled + ", mGpxWriter: " + mGpxWriter);
			stopGpxWriter();
		}

		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putLong("tracker_service_stopped_millis", System.currentTimeMillis());
		edit.apply();

		if (mAlarmManager != null)
		{
			mAlarmManager.cancel(mAlarmIntent);
		}

		try
		{
			// Failure here is only logged, for example when onCreate exited before registering the
			// receiver; unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception ex)
		{
			log.error("onDestroy()", ex);
		}

		// Updates can be removed only through a connected client; these are the listeners and the
		// activity intent registered by onConnected, updateLocationRequests and
		// requestPreciseLocation.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mGmsLocationListener);
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mPreciseGmsLocationListener);

			ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient,
			                                                                 mActivityRecognitionPendingIntent);

			log.debug("onDestroy(): disconnecting gapi client");
			mGoogleApiClient.disconnect();
		}

		if (mLocationManager != null)
		{
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager.removeUpdates(mPreciseLocationListener);
			if (mNmeaListener != null) mLocationManager.removeNmeaListener(mNmeaListener);
		}

		stopSensors();

		// remove our notifications
		if (mNotificationManager != null)
		{
			mNotificationManager.cancel(TRACKER_NOTIFICATION_ID);
		}
		stopForeground(true);

		super.onDestroy();
	}

	/**
	 * Registers all four movement listeners at normal delay; the motion and stationary sensors are
	 * null below API 24.
	 */
	void startSensors()
	{
		if (mSensorManager != null)
		{
			mSensorManager.registerListener(mAccelerometerListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(mGyroscopeListener, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);

			mSensorManager.registerListener(mMotionDetectListener, mMotionDetect, SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(mStationaryDetectListener, mStationaryDetect, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	void stopSensors()
	{
		if (mSensorManager != null)
		{
			mSensorManager.unregisterListener(mAccelerometerListener);
			mSensorManager.unregisterListener(mGyroscopeListener);
			mSensorManager.unregisterListener(mMotionDetectListener);
			mSensorManager.unregisterListener(mStationaryDetectListener);
		}
	}

	/**
	 * Writes each NMEA sentence with its timestamp to the GPX file. This happens only when NMEA
	 * logging is on, GPX output was enabled at the last preference load and a writer exists. The
	 * check runs under mGpxWriterLock, so onDestroy or queueReport cannot close the writer in the
	 * middle of a write.
	 */
	private void handleNmeaMessage(String nmea, long timestamp)
	{
		if (!mGpxNmeaEnabled)
			return;

		synchronized (mGpxWriterLock)
		{
			if (mGpxEnabled && mGpxWriter != null)
			{
				try
				{
					mGpxWriter.writeNmea(nmea, timestamp);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One sender loop per port. Each round it keeps or opens a socket to the tracker host,
	 * consumes stray acknowledgements and performs a clock sync if corrections are stale. It then
	 * sends the next queued report for its port and waits for the acknowledgement. Errors close
	 * the socket and count as failures, and between rounds the thread waits on
	 * mWakeupSendReportsThread.
	 */
	class SendReportsThread implements Runnable
	{
		/**
		 * mSocket is used only inside this thread's own run loop.
		 */
		private int port;
		private String host;
		private Socket mSocket = null;

		SendReportsThread(int port)
		{
			this.port = port;
		}

		/**
		 * In blocking mode it waits for at least one line, bounded by the 10 s socket timeout;
		 * otherwise it reads only if data is already buffered. In both modes it then keeps reading
		 * while more is ready. The first token of each line is the id of a report to remove, and
		 * an optional second token is server time in seconds. Example: the line "123 1000" removes
		 * report 123 and sets the corrections from 1,000,000 ms.
		 */
		private void readAcks(BufferedReader reader, QueuedReport report, boolean blocking) throws IOException
		{
			String line;

			try
			{
				if (blocking || reader.ready())
				{
					do
					{
						log.debug("SendReportsThread(): " + host + ":" + port + " trying reading");
						line = reader.readLine();
						log.debug("SendReportsThread(): " + host + ":" + port + " read: " + line);

						try
						{
							String[] parts = line.trim()
							                     .split("\\s+");
							Long ack = Long.valueOf(parts[0]);
							log.debug("SendReportsThread(): " + host + ":" + port + " removing queued report " + ack);
							removeQueuedReport(port, ack);

							// the ack may be followed by the server time in seconds
							if (parts.length > 1)
							{
								try
								{
									updateClockCorrections(Long.valueOf(parts[1]) * 1000);
								}
								catch (Exception e2)
								{
									log.debug("SendReportsThread(): " + host + ":" + port + " exception while updating clock corrections " + e2.toString());
								}
							}
						}
						catch (Exception e)
						{
							// Lines that fail to parse are skipped; they are logged only in
							// blocking mode, when a report was just sent.
							if (report != null)
								log.debug("SendReportsThread(): " + host + ":" + port + ": " + e.getMessage());
						}
					} while (reader.ready());
				}
			}
			catch (SocketTimeoutException e)
			{
				// A timeout ends this read without error; an unacknowledged report stays queued
				// for the next round.
				log.debug("SendReportsThread(): " + host + ":" + port + ": socket timeout");
			}
		}

		/**
		 * A timed wait on the shared monitor rather than Thread.sleep, so sendQueuedReports can
		 * cut the wait short with notifyAll; an interruption just ends the wait.
		 */
		private void sleep(long millis)
		{
			try
			{
				synchronized (mWakeupSendReportsThread)
				{
					mWakeupSendReportsThread.wait(millis);
				}
			}
			catch (InterruptedException ignored) { }
		}

		public void run()
		{
			// The host comes from resources; the port was fixed at construction.
			host = getResources().getString(R.string.tracker_host);
			OutputStream out;
			int failureCount = 0;
			log.debug("SendReportsThread(): " + host + ":" + port);

			while (true)
			{
				try
				{
					// quit if requested
					synchronized (mQuitSendReportsThread)
					{
						// Checked every round under the flag's lock; on quit the socket is closed
						// before the thread returns.
						if (mQuitSendReportsThread)
						{
							if (mSocket != null) try
							{
								mSocket.close();
								mSocket = null;
							}
							catch (IOException ignored) { }
							return;
						}
					}

					// send queued reports
					if (mSocket == null || !mSocket.isConnected())
					{
						// A new socket gets a 10 s read timeout, which bounds every blocking
						// readAcks call.
						mSocket = new Socket(host, port);
						mSocket.setSoTimeout(10000);
					}

					InputStream in = mSocket.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, TrackerUtils.US_ASCII));
					out = mSocket.getOutputStream();

					// Consumes, without blocking, acknowledgements that arrived after an earlier
					// timeout.
					readAcks(reader, null, false);

					QueuedReport report;
					// While no server time is known, an empty report is sent first and its reply
					// awaited, so server time can arrive and set the corrections.
					if (areClockCorrectionsStale())
					{
						// perform clock synchronization
						report = getEmptyReport();
						log.debug("SendReportsThread(): " + host + ":" + port + " clock corrections are stale; sending empty report: " + new String(report.data, TrackerUtils.UTF_8));
						out.write(report.data);
						out.flush();

						// wait for a reply
						readAcks(reader, report, true);

						failureCount = 0;
					}

					// Sends at most one queued report per round. After a success the loop waits
					// only 250 ms, so a backlog drains at roughly one report per quarter second
					// plus round-trip time.
					report = getQueuedReport(port);
					if (report != null)
					{
						log.debug("SendReportsThread(): " + host + ":" + port + " sending: " + new String(report.data, TrackerUtils.UTF_8));
						out.write(report.data);
						out.flush();

						// wait for a reply
						readAcks(reader, report, true);

						failureCount = 0;
					}
				}
				catch (SocketException e)
				{
					log.debug("SendReportsThread(): " + host + ":" + port + " SocketException: " + e.getMessage());
					if (mSocket != null) try
					{
						mSocket.close();
					}
					catch (IOException ignored) { }
					mSocket = null;
					failureCount++;
				}
				catch (Exception e)
				{
					log.error("SendReportsThread(): " + host + ":" + port, e);
					if (mSocket != null)
					{
						try
						{
							mSocket.close();
						}
						catch (IOException ignored) { }
						mSocket = null;
					}
					// Failures accumulate until a send succeeds. After more than ten, pending
					// reports no longer get the 250 ms retry but wait the idle period, 300 s by
					// default, unless sendQueuedReports wakes the thread.
					failureCount++;
				}

				// check if should stop
				if (!areReportsEnabled() && !isGpxEnabled() && !hasQueuedReports())
				{
					log.debug("SendReportsThread(): background tracking is not enabled; terminating");
					// Like refreshPrefs and performPeriodicTasks, this stops the service once
					// reports, GPX output and the queue are all off; the thread ends in any case.
					stopSelf();
					return;
				}

				// wait for interval or until new report is added
				sleep(getQueuedReportCount(port) != 0 && failureCount <= 10 ?
				      250 : // wait only briefly if there are reports and the failure count is not high
				      mIdleUpdatePeriodMillis);
			}
		}
	}

	/**
	 * Formats degrees and decimal minutes with a hemisphere letter. For example, -33.5 gives
	 * S03330.0000: three-digit degrees, then minutes padded to seven characters with four
	 * decimals.
	 */
	private String formatLatitude(double lat)
	{
		double minute;
		int degree;
		degree = (int) Math.floor(Math.abs(lat));
		minute = (Math.abs(lat) - degree) * 60;
		return String.format(Locale.US, "%s%03d%07.4f", lat < 0 ? "S" : "N", degree, minute);
	}

	/**
	 * Same layout with E or W; for example, 151.25 gives E15115.0000.
	 */
	private String formatLongitude(double lon)
	{
		double minute;
		int degree;
		degree = (int) Math.floor(Math.abs(lon));
		minute = (Math.abs(lon) - degree) * 60;
		return String.format(Locale.US, "%s%03d%07.4f", lon < 0 ? "W" : "E", degree, minute);
	}

	/**
	 * The MCC is the first three digits of the network operator string, so "23415" gives 234. The
	 * result is 0 without a telephony manager or with a shorter string.
	 */
	private int getMcc()
	{
		if (mTelephonyManager == null)
			return 0;

		String networkOperator = mTelephonyManager.getNetworkOperator();
		if (networkOperator != null && networkOperator.length() >= 3)
		{
			return Integer.parseInt(networkOperator.substring(0, 3));
		}

		return 0;
	}

	/**
	 * The MNC is everything after those three digits, so "23415" gives 15.
	 */
	private int getMnc()
	{
		if (mTelephonyManager == null)
			return 0;

		String networkOperator = mTelephonyManager.getNetworkOperator();
		if (networkOperator != null && networkOperator.length() >= 3)
		{
			return Integer.parseInt(networkOperator.substring(3));
		}

		return 0;
	}

	/**
	 * Message reports use the location attached to the message.
	 */
	private void queueReport(Message message)
	{
		queueReport(message, message.location);
	}

	private void queueReport(Location location)
	{
		queueReport(null, location);
	}

	// escapes characters that must not appear in a report field
	String escape(String s)
	{
		// Replaces each of these characters with its decimal character reference, so "a,b" becomes
		// "a&#44;b". None of the inserted references contains a replaced character, so the order
		// of replacements does not change the result.
		return s.replace("\\", "&#92;")
		        .replace("$", "&#36;")
		        .replace("%", "&#37;")
		        .replace(",", "&#44;")
		        .replace("!", "&#33;")
		        .replace("*", "&#42;")
		        .replace("\n", "&#10;")
		        .replace("\r", "&#13;");
	}

	/**
	 * Queues a report for the tracker server and writes the location to the GPX output.
	 * @param message The message. Null if building a generic location report.
	 * @param l The location. Null locations are ignored.
	 */
	@SuppressWarnings("deprecation")
	private void queueReport(Message message, Location l)
	{
		// A null fix drops both the server report and the GPX point.
		if (l == null)
		{
			log.warn("queueReport(): null location");
			return;
		}

		// Message reports are built even when location reports are disabled.
		if (message != null || areReportsEnabled())
		{
			Date date;
			// Messages keep their own creation time for the local-time fields, while generic
			// reports use the current time.
			if (message != null) date = new Date(message.timestamp);
			else date = new Date();

			String IMEI = TrackerUtils.getImei(mPrefs, mTelephonyManager);

			// null if there's no connection
			GsmCellLocation cellLocation = null;
			if (mTelephonyManager != null)
			{
				CellLocation cellLoc = mTelephonyManager.getCellLocation();
				// Only GSM cell data is used; other cell location types, or none, leave LAC and
				// cell id as 0.
				if (cellLoc != null && cellLoc instanceof GsmCellLocation)
				{
					cellLocation = (GsmCellLocation) cellLoc;
				}
			}

			String report;
			// Both formats contain a comma, so each date fills two report fields; sdf is UTC, and
			// sdf2 uses the default time zone.
			DateFormat sdf = new SimpleDateFormat("ddMMyy,HHmmss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			DateFormat sdf2 = new SimpleDateFormat("ddMMyy,HHmmss", Locale.US);
			TimeZone tz = TimeZone.getDefault();
			String locationSource;
			// GPS and fused fixes map to source "3", network fixes to "5", and anything else to
			// "1".
			if (l.getProvider()
			     .equals(LocationManager.GPS_PROVIDER) ||
					    l.getProvider()
					     .equals("fused")) locationSource = "3";
			else if (l.getProvider()
			          .equals(LocationManager.NETWORK_PROVIDER)) locationSource = "5";
			else locationSource = "1";

			// "6" marks a repeat of the previously reported location
			String locationStatus =
					mLastReportedLocation != null && l.getProvider()
					                                  .equals(mLastReportedLocation.getProvider()) &&
							l.getTime() == mLastReportedLocation.getTime() &&
							Math.abs(l.getLatitude() - mLastReportedLocation.getLatitude()) < 0.000001 &&
							Math.abs(l.getLongitude() - mLastReportedLocation.getLongitude()) < 0.000001 ? "6" : locationSource;
			// Accuracy class: GPS gives "3" and network "2". A fused fix counts as "3" only when
			// high accuracy is allowed and GPS is enabled.
			String accuracy;

			if (l.getProvider()
			     .equals(LocationManager.GPS_PROVIDER))
			{
				accuracy = "3";
			}
			else if (l.getProvider()
			          .equals(LocationManager.NETWORK_PROVIDER))
			{
				accuracy = "2";
			}
			else
			{
				if (allowHighAccuracy() && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{
					accuracy = "3";
				}
				else
				{
					accuracy = "2";
				}
			}

			// Report type is "13" for messages, "5" while any movement bit is set and "4"
			// otherwise. Speed is converted from m/s to knots (10 m/s gives 19.4), and the
			// accuracy radius is also sent divided by 20 (50 m gives 2.50). LAC and cell id are
			// masked to 16 bits and printed as four hex digits (70000 gives 1170), and the UTC
			// offset is in minutes (one hour ahead gives 60). The text "%1$s" is stored exactly as
			// written here.
			report =
					"GHA01r," +
							IMEI + "," +
							"4" + "," +
							(message != null ? "13" : ((mStateFlags & FLAG_MOVEMENT_ANY) != 0) ? "5" :
							                "4") + "," + // Report type
							"00," +
							"," +
							locationStatus + "," +
							sdf.format(getCorrectedUtcTimestamp(l)) + "," + // location time (UTC)
							formatLongitude(l.getLongitude()) + "," +
							formatLatitude(l.getLatitude()) + "," +
							String.format(Locale.US, "%.1f,%.1f,%.0f", l.getAltitude(), l.getSpeed() * 1.94384, l.getBearing()) + "," + // altitude, speed in knots, bearing
							"0," +
							String.format(Locale.US, "%.2f", l.getAccuracy() / 20.0) + "," +
							mBatteryLevel + "," + // Battery level
							String.format(Locale.US, "%03d,%d,%04x,%04x", getMcc(), getMnc(), cellLocation != null ? cellLocation.getLac() & 0xFFFF : 0,
							              cellLocation != null ? cellLocation.getCid() & 0xFFFF : 0) + "," + // MCC, MNC, LAC, cell ID
							String.format(Locale.US, "%.1f", l.getAccuracy()) + "," + // accuracy in meters
							"0," +
							l.getProvider() + "," + // Provider
							sdf2.format(date) + "," + // Local time
							tz.getOffset(date.getTime()) / 60000 + "," + // UTC offset in minutes
							TrackerUtils.getVersionName(this) + "," +
							"%1$s" + "," +
							accuracy + "," +
							(message != null ? escape(message.text) : "") + "," + // ASCII message
							sdf.format(getCorrectedUtcTimestamp(date.getTime())) + "," +
							((mStateFlags & FLAG_MOVEMENT_ANY) != 0 ? "move" : "static");

			log.debug("queueReport(): report: " + report);

			synchronized (mQueuedReportTimestamps)
			{
				// Duplicates are judged by the fix time in whole seconds, so two generic fixes
				// within one second yield one report. Message reports are always queued, but they
				// still record their second.
				final long timestampSeconds = l.getTime() / 1000;
				if (message == null && mQueuedReportTimestamps.contains(timestampSeconds))
					log.debug("queueReport(): duplicate timestamp, skipped");
				else
				{
					queueReport(report.getBytes(TrackerUtils.UTF_8));
					mQueuedReportTimestamps.add(timestampSeconds);
				}
			}
		}

		// GPX writing does not depend on reports being enabled. isGpxEnabled reads the preference
		// now, while mGpxEnabled holds the value from the last refreshPrefs. The writer is opened
		// lazily when both are on and closed when the cached flag is off.
		if (isGpxEnabled())
		{
			synchronized (mGpxWriterLock)
			{
				log.debug("queueReport(): mGpxEnabled: " + mGpxEnabled + ", mGpxWriter: " + mGpxWriter);
				if (mGpxEnabled)
				{
					if (mGpxWriter == null) startGpxWriter();
					if (mGpxWriter != null) try
					{
						mGpxWriter.writeLocation(l);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else if (mGpxWriter != null) stopGpxWriter();
			}
		}
	}

	/**
	 * Every report is stored for the main port; with logging on, the same bytes are also stored
	 * for the debug port. Both senders are then woken.
	 */
	private void queueReport(byte[] report)
	{
		// queue a report with the database manager
		mReportDbHelper.queueReport(PORT, report);
		// queue debug on the debug port
		if (mLogEnabled) mReportDbHelper.queueReport(DBG_PORT, report);
		// wake up the send thread
		sendQueuedReports();
	}

	/**
	 * A sender that is not waiting at this moment misses the notification, but it reaches the
	 * queue on its next round anyway.
	 */
	private void sendQueuedReports()
	{
		// wake up the worker threads
		synchronized (mWakeupSendReportsThread)
		{
			mWakeupSendReportsThread.notifyAll();
		}
	}

	private QueuedReport getQueuedReport(int port)
	{
		return mReportDbHelper.getQueuedReport(port);
	}

	/**
	 * Builds the clock-sync report: device id, app version and 0, followed by "*", the checksum of
	 * that text and "!". It is never stored in the database; the sender thread writes it directly.
	 */
	private QueuedReport getEmptyReport()
	{
		String IMEI = TrackerUtils.getImei(mPrefs, mTelephonyManager);

		String report = "GHA01r," + IMEI + "," + TrackerUtils.getVersionName(this) + ",0";
		report += "*" + TrackerUtils.reportChecksum(report) + "!";
		return new QueuedReport(16842960L,
		                        PORT,
		                        report.getBytes(TrackerUtils.UTF_8),
		                        "0".getBytes(TrackerUtils.UTF_8));
	}

	private int getQueuedReportCount(int port)
	{
		return mReportDbHelper.getQueuedReportCount(port);
	}

	/**
	 * Only the main port's queue decides whether the service keeps running; debug-port reports do
	 * not count.
	 */
	private boolean hasQueuedReports()
	{
		return getQueuedReportCount(PORT) > 0;
	}

	/**
	 * Acknowledgements on the main port also increment the sent counter shown in the UI, while
	 * debug-port acknowledgements only remove the row.
	 */
	private void removeQueuedReport(int port, long ack)
	{
		mReportDbHelper.removeQueuedReport(port, ack);
		if (port == PORT) mSentReportCount++;
	}
}
