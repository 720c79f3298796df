/*
 * Runs the tracker's main screen, a four-page pager with status, live map, messages and message
 * history, whose page views are all inflated once from one layout and moved in and out of the
 * pager. Fixes come from the fused client when Play services connects, otherwise from
 * LocationManager providers, and also from broadcasts sent by the background tracker service.
 * storeLocation caches each fix per provider, and bestRecentLocation picks among them to feed the
 * status texts, the map overlay and outgoing messages. Sending a message waits for a fix of at
 * most 20 m and 5 s age, warns when none arrives, then stores the message and starts the service.
 * Preferences hold the reporting and GPX switches and the last page, and the service is started or
 * told to reload them through broadcasts.
 */
package com.wellaria.tracker;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the Play services connection callback and failure listener, so the connect call in
 * onCreate decides whether fused or LocationManager updates are used.
 */
public class MainActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    public static final int DBG_PORT = 20130;

    /**
     * Port whose queued report count, through hasQueuedReports, is one of the reasons the tracker
     * service is started.
     */
    public static final int PORT = 20100;
    private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

    /// Data for first page

    private SharedPreferences mPrefs;
    private TelephonyManager mTelephonyManager;
    private PowerManager mPowerManager;
    private TextView mTrackerStatusText, mTrackerDetailsText, mLocationStatusText, mLocationDetailsText,
            mLocationDetails2Text, mImeiText, mVersionText;
    private ImageView mTrackerLocationIcon, mHeaderLocationIcon, mStartGpx, mPauseGpx;
    private TextView mLocationText;
    private Button mLocationDetailsButton;
    private Button mHeaderButton;
    private View mPagesView;
    private ImageView mEnableReports;
    private ImageView mDisableReports;
    private Switch mTrackerEnableSwitch;

    /// Data for map page

    private MapView mMapView;
    /**
     * Set by the overlay when it starts this activity's location provider and cleared when it
     * stops it; updateMapLocation pushes fixes into it only while it is non-null.
     */
    private IMyLocationConsumer mMyLocationConsumer;
    private IMyLocationProvider mMyLocationProvider;
    private ImageView mMessageLocationIcon;

    /// Data for Message page

    private MessagesCursorAdapter mMessagesCursorAdapter;
    private ListView mMessagesListView;

    private EditText mMessagesEditText;
    private Drawable mMessageMarkerIcon;

    /// Data for history page

    private TextView mHistoryPeriodTextView;
    private MapView mHistoryMapView;
    private ScaleBarOverlay mHistoryMapViewScaleBarOverlay;
    /**
     * Start date for the history page: now by default, then replaced by the date picker or by the
     * timestamp of a message tapped in the list.
     */
    private Calendar mHistoryPeriodCalendar = Calendar.getInstance();
    /**
     * Message whose marker opens its info window on the history map; null opens none.
     */
    private Message mHistorySelectedMessage = null;
    /**
     * Once true, live fixes stop recentering the history map; historyShowMessageLocations sets it
     * after placing markers, and onResume and onPause clear it so the next fix may recenter again.
     */
    private boolean mHistoryMapViewCenterSet = false;
    /**
     * Same rule as the centre flag, for the history map's zoom set by updateMapZoom.
     */
    private boolean mHistoryMapViewZoomSet = false;

    private TrackerPagerAdapter mTrackerPagerAdapter;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private Intent mTrackerServiceIntent;
    private ReportsDbHelper mReportDbHelper;
    private MessagesDbHelper mMessagesDbHelper;

    /**
     * Upper bound, in metres like a fix's accuracy, for the extent the live map zooms to fit; with
     * no accuracy zoomLevelToFit gets 2000 and returns zoom 12.
     */
    private int mOverviewScale = 2000;

    /**
     * Counters and last send time as last broadcast by the tracker service; updateControls formats
     * them into the tracker details text.
     */
    public int sentReportCount = 0;
    public int pendingReportCount = 0;
    public Date lastReportSent = null;

    private int getQueuedReportCount(int port) {
        return mReportDbHelper.getQueuedReportCount(port);
    }

    private boolean hasQueuedReports() {
        return getQueuedReportCount(PORT) > 0;
    }

    /**
     * Opens an unsent-messages cursor only to count its rows and closes it before returning, so
     * each call queries the database.
     */
    private boolean hasUnsentMessages() {
        Cursor cursor = mMessagesDbHelper.getUnsentMessagesCursor();
        boolean unsent = cursor.getCount() > 0;
        cursor.close();
        return unsent;
    }

    private LocationManager mLocationManager = null;
    /**
     * LocationManager callback used on the non-fused path; each fix is cached, shown in the status
     * texts and pushed to the live map.
     */
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            log.debug("LocationListener::onLocationChanged(): " + location.toString());
            storeLocation(location);
            updateControls(location);
            updateMapLocation(location, CameraUpdateType.none);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Fused updates are used only while Play services has reported a connection and is still
     * connected; otherwise the LocationManager paths run.
     */
    private boolean useLocationClient() {
        return mUseLocationClient && mGoogleApiClient.isConnected();
    }

    private boolean mUseLocationClient = false;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Switches to fused updates and asks for one fresh high-accuracy fix right away.
     */
    @Override
    public void onConnected(Bundle bundle) {
        log.debug("GoogleApiClient.ConnectionCallbacks.onConnected()");
        mUseLocationClient = true;
        requestPreciseLocation();
    }

    /**
     * Reconnects at once; until onConnected runs again useLocationClient is false because the
     * client is not connected.
     */
    @Override
    public void onConnectionSuspended(int i) {
        log.debug("GoogleApiClient.ConnectionCallbacks.onConnectionSuspended(): " + i);
        mGoogleApiClient.connect();
    }

    /**
     * Falls back to LocationManager providers and still asks them for a single fix.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        log.debug("GoogleApiClient.OnConnectionFailedListener.onConnectionFailed(): " +
                connectionResult.toString());
        mUseLocationClient = false;
        requestPreciseLocation();
    }

    /**
     * Fused-client callback following the same path as mLocationListener: cache, status texts,
     * live map.
     */
    private com.google.android.gms.location.LocationListener mGmsLocationListener =
            new com.google.android.gms.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    log.debug("GmsLocationListener::onLocationChanged(): " +
                            location.toString());
                    storeLocation(location);
                    updateControls(location);
                    updateMapLocation(location, CameraUpdateType.none);
                }
            };

    /**
     * Handles UI refreshes from the tracker service or forceUIUpdate, and location provider on/off
     * changes; both recompute the best fix and redraw status, map and report buttons.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("BroadcastReceiver.onReceive(" + intent.getAction() +
                    "): " + (intent.getExtras() != null ? intent.getExtras().toString() : ""));
            if (intent.getAction().equals("com.wellaria.tracker.TRACKER_UI")) {
                // The broadcast fix is cached first so bestRecentLocation below weighs it against
                // the activity's own fixes.
                storeLocation((Location) intent.getExtras().getParcelable("location"));
                // Missing extras fall back to 0, so a forceUIUpdate broadcast, which carries only
                // a location, shows zero sent and pending reports.
                sentReportCount = intent.getExtras().getInt("sent_report_count", 0);
                pendingReportCount = intent.getExtras().getInt("pending_report_count", 0);
                // A timestamp of 0 means nothing has been sent yet and is kept as null.
                lastReportSent = intent.getExtras().getLong("last_report_sent_timestamp", 0) != 0 ?
                        new Date(intent.getExtras().getLong("last_report_sent_timestamp", 0)) : null;

                Location location = bestRecentLocation();

                updateControls(location);
                updateMapLocation(location, CameraUpdateType.none);
                updateReportsButtons();
            } else if (intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
                Location location = bestRecentLocation();

                updateControls(location);
                updateMapLocation(location, CameraUpdateType.none);
                updateReportsButtons();
            }
        }
    };

    /**
     * Returns the deepest zoom, up to 17, at which the halved span still covers 1.5 times the
     * extents.
     */
    private int zoomLevelToFit(float extents) {
        int zoom = 0;
        int span = 20088000;

        // Halve the span per zoom level until it no longer covers the extents with some margin
        while (true) {
            span /= 2;

            // Example: extents 2000 needs a span of at least 3000; after 13 halvings the span is
            // 2452, below that, so zoom 12 is returned; extents 500 returns 14 and very small
            // extents stop at the cap of 17.
            if (!(span >= extents * 1.5) || zoom >= 17) {
                return zoom;
            }

            zoom++;
        }
    }

    public void showReadme(View view) {
        TrackerUtils.showReadme(this, mPrefs);
    }

    /**
     * Passed to updateMapLocation, which includes it in its log line.
     */
    enum CameraUpdateType {none, move, animate}

    // Last known location per provider
    private Location mLastFusedLocation = null;
    private Location mLastGpsLocation = null;
    private Location mLastNetworkLocation = null;

    /**
     * Acts only while the live map page is showing and the overlay has started its provider, so
     * fixes on other pages leave the map alone; selecting the map page calls this again.
     */
    private void updateMapLocation(Location location, CameraUpdateType cameraUpdate) {
        if (location != null && mMapView != null && mMyLocationConsumer != null &&
                mMyLocationProvider != null && mViewPager.getCurrentItem() == TrackerPagerAdapter.PAGE_MAP) {
            log.debug("updateMapLocation(" + location + ", " + cameraUpdate + ")");

            // Feeding the overlay's consumer draws the position dot and accuracy circle for this
            // fix.
            mMyLocationConsumer.onLocationChanged(location, mMyLocationProvider);
            mMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));

            // The history map takes the first fix as its centre only once, until the flag is
            // cleared by onResume or onPause.
            if (!mHistoryMapViewCenterSet && mHistoryMapView != null ) {
                mHistoryMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
                mHistoryMapViewCenterSet = true;
            }
        }
    }

    /**
     * Zooms the live map to the fix's accuracy capped by mOverviewScale; example: accuracy 25 m
     * gives extents 25 and zoom 17, while no fix or no accuracy uses 2000 and zoom 12.
     */
    private void updateMapZoom(Location location) {
        float extents = mOverviewScale;

        if (location != null) {
            if (location.hasAccuracy()) {
                extents = Math.min(mOverviewScale, location.getAccuracy());
            }
        }

        int zoom = zoomLevelToFit(extents);

        log.debug("updateMapZoom(): extents " + extents + " zoom " + zoom +
                " mHistoryMapViewZoomSet "  + mHistoryMapViewZoomSet +
                " mHistoryMapView " + mHistoryMapView);
        mMapView.getController().setZoom(zoom);

        // The history map takes this zoom only once, until historyShowMessageLocations has zoomed
        // it to markers or the flag is cleared.
        if (!mHistoryMapViewZoomSet && mHistoryMapView != null ) {
            mHistoryMapView.getController().setZoom(zoom);
            mHistoryMapViewZoomSet = true;
        }
    }

    /**
     * Rebuilds the status page and header from the reporting preference, the service counters and
     * the given fix; a null fix renders the undetermined texts.
     */
    public void updateControls(Location location) {
        boolean report_enabled = mPrefs.getBoolean("reports_enabled", true);

        mTrackerStatusText.setText(getResources().getString((report_enabled ?
                R.string.tracker_enabled : R.string.tracker_disabled)));
        mTrackerEnableSwitch.setChecked(report_enabled);
        // Shows the service start time while reporting is on and the stop time while it is off; a
        // missing time falls back to now.
        mTrackerDetailsText.setText(String.format(
                getResources().getString((report_enabled ?
                        R.string.tracker_details_enabled : R.string.tracker_details_disabled)),
                TrackerUtils.formatDateTime(mPrefs.getLong(
                        report_enabled ? "tracker_service_started_millis" : "tracker_service_stopped_millis",
                        System.currentTimeMillis())),
                sentReportCount, pendingReportCount));
        // The status from TrackerUtils chooses between the location-off branch, where both buttons
        // open the system location settings, and the normal branch, where both are hidden.
        LocationStatus locationStatus = TrackerUtils.locationStatus(location, mLocationManager);
        if (locationStatus == LocationStatus.OFF) {
            mLocationStatusText.setText(getResources().getString(R.string.location_text_location_off));
            mLocationDetailsText.setText(getResources().getString(R.string.location_details_location_off));
            mLocationDetailsButton.setVisibility(View.VISIBLE);
            mLocationDetailsButton.setText(getResources().getString(R.string.location_details_turn_location_on));
            mLocationDetailsButton.setOnClickListener(view -> {
                MainActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            });
            mHeaderButton.setVisibility(View.VISIBLE);
            mHeaderButton.setText(getResources().getString(R.string.header_turn_location_on));
            mHeaderButton.setOnClickListener(view -> {
                MainActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            });
            mLocationText.setText(getResources().getString(R.string.location_text_location_off));
        } else {
            mLocationStatusText.setText(getResources().getString((location != null ?
                    R.string.location_available : R.string.location_text_undetermined)));
            // Speed is metres per second times 3.6, so 10 m/s shows as 36 km/h; a missing speed or
            // altitude is replaced by a single newline.
            mLocationDetailsText.setText(location != null ? String.format(
                    getResources().getString(R.string.location_details),
                    getResources().getString((locationStatus == LocationStatus.AVAILABLE ?
                            R.string.location_text_ok_accuracy : R.string.location_text_low_accuracy)),
                    (int) location.getAccuracy(),
                    TrackerUtils.formatLatitude(location.getLatitude()),
                    TrackerUtils.formatLongitude(location.getLongitude()),
                    TrackerUtils.formatTime(location.getTime()),
                    location.hasSpeed() ? String.format(getResources().getString(R.string.location_text_speed),
                            location.getSpeed() * 3.6) : "\n",
                    location.hasAltitude() ? String.format(getResources().getString(R.string.location_text_altitude),
                            location.getAltitude()) : "\n") :
                    getResources().getString(R.string.location_details_undetermined));
            mLocationDetailsButton.setVisibility(View.GONE);
            mHeaderButton.setVisibility(View.GONE);
            mLocationText.setText(location != null ? String.format(
                    getResources().getString(R.string.location_text),
                    getResources().getString(locationStatus == LocationStatus.AVAILABLE ?
                            R.string.location_text_ok_accuracy : R.string.location_text_low_accuracy),
                    (int) location.getAccuracy(),
                    TrackerUtils.formatTime(location.getTime())) :
                    getResources().getString(R.string.location_text_undetermined));
        }

        // All three location icons take the one image chosen for the status.
        mTrackerLocationIcon.setImageResource(LocationStatus.getImageResource(locationStatus));
        mHeaderLocationIcon.setImageResource(LocationStatus.getImageResource(locationStatus));
        mMessageLocationIcon.setImageResource(LocationStatus.getImageResource(locationStatus));
    }

    /**
     * Shows exactly one of the two report icons: enable while reporting is off, disable while it
     * is on.
     */
    void updateReportsButtons() {
        boolean report_enabled = mPrefs.getBoolean("reports_enabled", true);

        mEnableReports.setVisibility(report_enabled ? View.INVISIBLE : View.VISIBLE);
        mDisableReports.setVisibility(!report_enabled ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Applies one layer type to both maps; onResume calls it again so a changed preference takes
     * effect on return from settings.
     */
    private void setMapHardwareAcceleration(boolean enabled) {
        mMapView.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        mHistoryMapView.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Asks for one fresh fix without lasting listeners: the fused request is limited to one
     * update, and the LocationManager path makes a single request to each present provider,
     * network and GPS, both answering through mLocationListener.
     */
    private void requestPreciseLocation() {
        log.debug("requestPreciseLocation(): useLocationClient(): " + useLocationClient());

        if (useLocationClient()) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // A 5 s interval with a 0.5 s fastest interval lets a fix computed sooner for another
            // client be delivered early.
            locationRequest.setInterval(5 * 1000);
            locationRequest.setFastestInterval(500);
            locationRequest.setNumUpdates(1);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    locationRequest, mGmsLocationListener);
        } else {
            if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
                        mLocationListener, null);
            }

            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                        mLocationListener, null);
            }
        }
    }

    /**
     * Polled by waitForPreciseLocation: the fused client or the network provider delivers every
     * second.
     */
    private void requestContinousLocationUpdates() {
        log.debug("requestContinousLocationUpdates(): useLocationClient(): " + useLocationClient());
        if (useLocationClient()) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(1 * 1000);
            locationRequest.setFastestInterval(500);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    locationRequest, mGmsLocationListener);
        } else {
            if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        1 * 1000, 0, mLocationListener);
            }
        }

        // GPS is registered at one second on both paths, so GPS fixes also arrive while fused
        // updates are active.
        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1 * 1000, 0, mLocationListener);
        }
    }

    /**
     * Removes both the fused and the LocationManager listener; removing the LocationManager
     * listener also cancels single-update requests made with it.
     */
    private void removeContinousLocationUpdates() {
        log.debug("removeContinousLocationUpdates(): useLocationClient(): " + useLocationClient());

        if (useLocationClient()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                    mGmsLocationListener);
        }

        if (mLocationManager != null && mLocationListener != null)
            mLocationManager.removeUpdates(mLocationListener);
    }


    /**
     * Seeds the cache from the providers' last known fixes; a provider with none yields null,
     * which storeLocation ignores.
     */
    private void updateLastKnownLocations() {
        if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            storeLocation(mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }

        if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            storeLocation(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
    }

    /**
     * Sets up services and cached fixes before any UI so the first update has data. Every page
     * view is looked up on mPagesView, the inflated layout that holds the pages before the pager
     * adopts them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate(): savedInstanceState: " + savedInstanceState);

        super.onCreate(savedInstanceState);

        mTrackerServiceIntent = new Intent(this, TrackerService.class);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Loaded before anything reads bestRecentLocation.
        updateLastKnownLocations();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous; until onConnected or onConnectionFailed runs,
        // useLocationClient is false and LocationManager is used.
        mGoogleApiClient.connect();

        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager),
                mPrefs.getBoolean("log_enabled", false));

        GpsHome.setAppVersion(TrackerUtils.getVersionName(this));

        mReportDbHelper = new ReportsDbHelper(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellaria.tracker.TRACKER_UI");
        filter.addAction("android.location.PROVIDERS_CHANGED");
        // Registered here and unregistered in onDestroy, so broadcasts keep updating the views
        // while the activity is paused.
        registerReceiver(mBroadcastReceiver, filter);

        mMessagesDbHelper = new MessagesDbHelper(this);

        // Starts the service at launch when reporting, GPX, unsent messages or queued reports need
        // it.
        enableTrackerService(isTrackerServiceEnabled());

        // requestFeature must be called before setContentView below, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getResources().getString(R.string.app_name));

        setContentView(R.layout.main_pager);
        // Inflated without a parent; this view only holds the four page views until
        // TrackerPagerAdapter moves each into the pager.
        mPagesView = LayoutInflater.from(this).inflate(R.layout.main, null);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 10 exceeds the four pages, so created pages are not destroyed and handed back
        // to mPagesView while swiping.
        mViewPager.setOffscreenPageLimit(10);
        mTrackerPagerAdapter = new TrackerPagerAdapter();
        mViewPager.setAdapter(mTrackerPagerAdapter);
        mViewPager.addOnPageChangeListener(mTrackerPagerAdapter.getPageChangeListener());

        //Find the sliding tab layout in the content view
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.viewPagerTabStrip);
        mSlidingTabLayout.setDistributeEvenly(false);
        mSlidingTabLayout.setViewPager(mViewPager);

        /// First page data

        mTrackerStatusText = (TextView) mPagesView.findViewById(R.id.trackerStatusTextView);
        mTrackerEnableSwitch = (Switch) mPagesView.findViewById(R.id.trackerEnableSwitch);
        // Saves the new state, starts the service if anything still needs it, warns about disabled
        // location when reporting is turned on, then refreshes the UI and tells a running service
        // to reload preferences.
        mTrackerEnableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            boolean was_enabled = mPrefs.getBoolean("reports_enabled", true);

            log.debug("mTrackerEnableSwitch.OnCheckedChangeListener(): " +
                    was_enabled + " -> " +  isChecked);

            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("reports_enabled", isChecked);
            // commit writes synchronously, so the value is stored before the service is told to
            // reload preferences below.
            editor.commit();

            // Short pause before re-checking the tracker service
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }

            // Passes the switch value directly instead of reading it back from preferences.
            enableTrackerService(isTrackerServiceEnabled(isChecked));

            // Location enabledness check
            if (was_enabled == false) {
                checkLocationEnabledness();
            }

            updateControls(bestRecentLocation());
            broadcastPrefsUpdate();
        });

        mTrackerDetailsText = (TextView) mPagesView.findViewById(R.id.trackerDetailsTextView);
        mLocationStatusText = (TextView) mPagesView.findViewById(R.id.locationStatusTextView);
        mLocationDetailsText = (TextView) mPagesView.findViewById(R.id.locationDetailsTextView);
        mLocationDetails2Text = (TextView) mPagesView.findViewById(R.id.locationDetails2TextView);
        mLocationDetailsButton = (Button) mPagesView.findViewById(R.id.locationDetailsButton);
        mImeiText = (TextView) mPagesView.findViewById(R.id.imeiTextView);
        mImeiText.setText(getImei());
        mVersionText = (TextView) mPagesView.findViewById(R.id.versionTextView);
        mVersionText.setText(String.format(this.getResources().getString(R.string.tracker_version_text),
                TrackerUtils.getVersionName(this)));
        mTrackerLocationIcon = (ImageView) mPagesView.findViewById(R.id.trackerLocation);

        mHeaderButton = (Button) mPagesView.findViewById(R.id.headerButton);
        mHeaderLocationIcon = (ImageView) mPagesView.findViewById(R.id.headerLocation);
        // Tapping the header location icon recenters the live map on the best fix, if the map page
        // is showing.
        mHeaderLocationIcon.setOnClickListener(view -> {
            updateMapLocation(bestRecentLocation(), CameraUpdateType.animate);
        });

        mLocationText = (TextView) mPagesView.findViewById(R.id.locationTextView);

        /// Second page data

        mMapView = (MapView) mPagesView.findViewById(R.id.mapView);
        mMapView.setTilesScaledToDpi(true);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);

        mEnableReports = (ImageView) mPagesView.findViewById(R.id.enableReports);
        mDisableReports = (ImageView) mPagesView.findViewById(R.id.disableReports);
        updateReportsButtons();

        mStartGpx = (ImageView) mPagesView.findViewById(R.id.startGpx);
        mPauseGpx = (ImageView) mPagesView.findViewById(R.id.pauseGpx);
        // Exactly one of the GPX start and pause icons is visible, matching gpx_enabled; startGpx
        // and pauseGpx swap them.
        mStartGpx.setVisibility(mPrefs.getBoolean("gpx_enabled", false) ? View.INVISIBLE : View.VISIBLE);
        mPauseGpx.setVisibility(mPrefs.getBoolean("gpx_enabled", false) ? View.VISIBLE : View.INVISIBLE);

        // Location source for the overlay driven by this activity: startLocationProvider hands
        // over the consumer that updateMapLocation feeds, and the last known location is the
        // current best fix.
        mMyLocationProvider = new IMyLocationProvider() {
            @Override
            public boolean startLocationProvider(
                    IMyLocationConsumer myLocationConsumer) {
                mMyLocationConsumer = myLocationConsumer;
                return true;
            }

            @Override
            public void stopLocationProvider() {
                mMyLocationConsumer = null;
            }

            @Override
            public Location getLastKnownLocation() {
                return bestRecentLocation();
            }

            @Override
            public void destroy() {
            }

        };

        MyLocationNewOverlay locationOverlay = new MyLocationNewOverlay(
                mMyLocationProvider, mMapView);

        locationOverlay.setDrawAccuracyEnabled(true);
        locationOverlay.enableMyLocation();
        locationOverlay.disableFollowLocation();
        locationOverlay.setEnabled(true);

        // Zooming is by gestures only; the on-screen buttons call mapZoomIn and mapZoomOut.
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        mMapView.getOverlays().add(locationOverlay);

        TrackerUtils.addScaleBarOverlay(this, mMapView);

        locationOverlay.enableMyLocation();

        /// Third page data

        mMessagesListView = (ListView) mPagesView.findViewById(R.id.messagesListView);
        // The list starts on all stored messages; sendMessage swaps in a fresh cursor after
        // saving.
        mMessagesCursorAdapter = new MessagesCursorAdapter(this, mMessagesDbHelper.getAllMessagesCursor());
        mMessagesListView.setAdapter(mMessagesCursorAdapter);

        // A tap sets the history date to the message's timestamp, selects it and switches to the
        // history page, whose onPageSelected redraws the markers and opens that message's info
        // window.
        mMessagesListView.setOnItemClickListener((parent, view, position, id) -> {
            log.debug("messages setOnItemClickListener pos " + position + " id " + id);

            Message message = mMessagesDbHelper.getMessage(id);

            if (message != null) {
                mHistoryPeriodCalendar.setTimeInMillis(message.timestamp);
                mHistorySelectedMessage = message;

                mHistoryPeriodTextView.setText(
                        TrackerUtils.formatDate(mHistoryPeriodCalendar.getTimeInMillis()));
                mViewPager.setCurrentItem(TrackerPagerAdapter.PAGE_HISTORY);
            }
        });

        mMessagesEditText = (EditText) mPagesView.findViewById(R.id.messageEditText);
        // Hides the soft keyboard whenever the message box loses focus.
        mMessagesEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMessagesEditText.getWindowToken(), 0);
            }
        });

        mMessageMarkerIcon = ContextCompat.getDrawable(this, R.drawable.ic_message_map);
        mMessageLocationIcon = (ImageView) mPagesView.findViewById(R.id.messageLocation);

        /// Fourth page data

        mHistoryPeriodTextView = (TextView) mPagesView.findViewById(R.id.historyPeriodTextView);

        mHistoryMapView = (MapView) mPagesView.findViewById(R.id.historyMapView);
        mHistoryMapView.setTilesScaledToDpi(true);
        mHistoryMapView.setTileSource(TileSourceFactory.MAPNIK);
        mHistoryMapView.setBuiltInZoomControls(false);
        mHistoryMapView.setMultiTouchControls(true);
        mHistoryMapViewScaleBarOverlay = TrackerUtils.addScaleBarOverlay(this, mHistoryMapView);
        // Cleared so the first fix or the first history draw can position the history map.
        mHistoryMapViewCenterSet = false;
        mHistoryMapViewZoomSet = false;

        /// Common data update

        setMapHardwareAcceleration(mPrefs.getBoolean("map_hw_accel", false));

        Location location = bestRecentLocation();

        // With no fix yet updateMapLocation does nothing and updateMapZoom uses the 2000 overview;
        // requestUIUpdate asks a running service for a TRACKER_UI broadcast with its counters.
        updateMapLocation(location, CameraUpdateType.none);
        updateMapZoom(location);
        updateControls(location);
        requestUIUpdate();

        log.debug("SDK_INT: " + Build.VERSION.SDK_INT +
                ", BRAND: " + Build.BRAND +
                ", DEVICE: " + Build.DEVICE +
                ", HARDWARE: " + Build.HARDWARE);

        historyShowMessageLocations(mHistoryPeriodCalendar.getTime(), mHistorySelectedMessage);

        // Restores the page last selected, which onPageSelected saves; defaults to the info page.
        mViewPager.setCurrentItem(mPrefs.getInt("current_tracker_page_index", TrackerPagerAdapter.PAGE_INFO));
    }

    /**
     * Redraws the history map with one marker per located message returned for startDate, then
     * fits the view to the markers.
     */
    private void historyShowMessageLocations(Date startDate, Message selectedMessage) {
        Cursor messagesCursor = mMessagesDbHelper.getMessagesCursor(startDate);

        // Info windows are closed and all overlays dropped, then the scale bar is re-added first,
        // so repeated calls do not stack markers or scale bars.
        InfoWindow.closeAllInfoWindowsOn(mHistoryMapView);
        mHistoryMapView.getOverlays().clear();
        mHistoryMapView.getOverlays().add(0, mHistoryMapViewScaleBarOverlay);

        // The extremes start at opposite limits, so the first point with a location sets both min
        // and max. Messages without a location (parseMessage gives them an empty provider) are
        // neither counted nor drawn.
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        int count = 0;

        while (messagesCursor.moveToNext()) {
            Message m = MessagesDbHelper.parseMessage(messagesCursor);

            log.debug("historyShowMessageLocations(): " + m.formatDateTime() + " " + m.text);

            if (!m.location.getProvider().isEmpty()) {
                minLon = Math.min(minLon, m.location.getLongitude());
                maxLon = Math.max(maxLon, m.location.getLongitude());
                minLat = Math.min(minLat, m.location.getLatitude());
                maxLat = Math.max(maxLat, m.location.getLatitude());

                Marker marker = new Marker(mHistoryMapView);

                marker.setIcon(mMessageMarkerIcon);

                marker.setPosition(new GeoPoint(m.location.getLatitude(), m.location.getLongitude()));
                // The anchor is the fraction of the icon's width and height that is placed on the
                // location.
                marker.setAnchor(0.34F,0.87F);
                marker.setTitle(m.formatDateTime());
                // Line breaks become HTML breaks for the info window's HTML rendering of the
                // snippet.
                marker.setSnippet(m.text.replace("\n", "<br>"));

                // Only the selected message's marker opens its info window.
                if (m.equals(selectedMessage)) {
                    marker.showInfoWindow();
                }

                mHistoryMapView.getOverlays().add(marker);
                count++;
            }
        }
        messagesCursor.close();

        // With no located message the map keeps its previous view and the flags stay unset, so the
        // next live fix can centre and zoom it.
        if (count > 0) {
            log.debug("historyShowMessageLocations(): " + count + " " +
                    new BoundingBox(minLat, maxLon, maxLat, minLon).increaseByScale(1.5F));

            // The box around all markers is scaled by 1.5 for a margin before zooming to it.
            zoomToBoundingBox(mHistoryMapView, new BoundingBox(minLat, maxLon, maxLat, minLon).increaseByScale(1.5F));

            // A located selected message then takes the centre, while the zoom still covers all
            // markers.
            if (selectedMessage != null && !selectedMessage.location.getProvider().isEmpty()) {
                mHistoryMapView.getController().setCenter(new GeoPoint(selectedMessage.location.getLatitude(), selectedMessage.location.getLongitude()));
            }

            // Marks the history map as placed so live fixes no longer move or rezoom it.
            mHistoryMapViewCenterSet = true;
            mHistoryMapViewZoomSet = true;
        }

        mHistoryMapView.invalidate();
    }

    /**
     * Picks the zoom as the base-2 logarithm, rounded up, of the whole-world span over the box
     * span, taking the smaller of the latitude and longitude results so the wider dimension
     * decides.
     */
    public void zoomToBoundingBox(MapView map, BoundingBox boundingBox) {
        BoundingBox maxBoundingBox = new BoundingBox(85.05112877980659, -180.0, -85.05112877980659, 180.0);
        // Example: a box 0.1° tall against about 170.1° gives ceil(log2 1701) = 11; 0.2° wide
        // against 360° gives ceil(log2 1800) = 11; zoom 11.
        double neededZoomLatitude = Math.ceil(Math.log(maxBoundingBox.getLatitudeSpan()/boundingBox.getLatitudeSpan()) / Math.log(2.0));
        double neededZoomLongitude = Math.ceil(Math.log(maxBoundingBox.getLongitudeSpan()/boundingBox.getLongitudeSpan()) / Math.log(2.0));
        int minimumNeededZoom = (int) (neededZoomLatitude<neededZoomLongitude? neededZoomLatitude: neededZoomLongitude);
        map.getController().setZoom(minimumNeededZoom);
        // Centres after zooming, on the centre of the given box.
        map.getController().setCenter(new GeoPoint(boundingBox.getCenter().getLatitude(), boundingBox.getCenter().getLongitude()));
    }

    /**
     * Opens at the current history date; picking a day clears the selected message and redraws.
     */
    public void historyDatePicker(View view) {
        DatePickerDialog datePicker = new DatePickerDialog(this, (view1, year, month, dayOfMonth) -> {
            Calendar date = Calendar.getInstance();
            // Only year, month and day change, so the current time of day is kept; the picker's
            // zero-based month matches Calendar.MONTH.
            date.set(year, month, dayOfMonth);
            mHistoryPeriodCalendar = date;
            mHistoryPeriodTextView.setText(
                    TrackerUtils.formatDate(mHistoryPeriodCalendar.getTimeInMillis()));
            Date startDate = mHistoryPeriodCalendar.getTime();
            mHistorySelectedMessage = null;
            historyShowMessageLocations(startDate, null);
        }, mHistoryPeriodCalendar.get(Calendar.YEAR),
                mHistoryPeriodCalendar.get(Calendar.MONTH),
                mHistoryPeriodCalendar.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    /**
     * Saves the visible page so a recreated activity can return to it.
     */
    @Override
    public void onSaveInstanceState (Bundle bundle) {
        log.debug("onSaveInstanceState()");
        bundle.putInt("current_tracker_page_index", mViewPager.getCurrentItem());
        super.onSaveInstanceState(bundle);
    }

    /**
     * Runs after onCreate, so the saved page overrides the one taken from preferences there.
     */
    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        log.debug("onRestoreInstanceState(): " + bundle);
        super.onRestoreInstanceState(bundle);
        if (bundle != null) {
            mViewPager.setCurrentItem(bundle.getInt("current_tracker_page_index"));
        }
    }

    /**
     * Shown by onResume while logging is on; continue only dismisses, and disable turns logging
     * off and asks a running service to reload preferences.
     */
    public void showDebugModeAlert() {
        new AlertDialog.Builder(this)
                .setMessage(this.getResources().getString(R.string.debug_mode_alert_text))
                .setTitle(R.string.debug_mode_alert_title)
                .setPositiveButton(R.string.debug_mode_alert_continue, (dialog, which) -> {
                    // Let the alert be dismissed
                })
                .setNegativeButton(R.string.debug_mode_alert_disable, (dialog, which) -> {
                    SharedPreferences.Editor editor = mPrefs.edit();

                    editor.putBoolean("log_enabled", false);
                    editor.apply();
                    sendTrackerServiceMessage("refresh_prefs");
                }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // Switches to the monitoring screen and finishes this one; NO_HISTORY keeps it out of
            // the back stack once left, and REORDER_TO_FRONT brings an existing instance forward.
            case R.id.action_monitoring:
                Intent intent = new Intent(this, MonitoringActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                break;

            case R.id.action_settings:
                startActivity(new Intent(this, TrackerPreferenceActivity.class));
                break;

            case R.id.action_about:
                TrackerUtils.showAbout(this, mPrefs);
                break;

            case R.id.action_readme:
                TrackerUtils.showReadme(this, mPrefs);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Repeat, the positive button, runs repeatRunnable, and send as is, the negative one, runs
     * sendRunnable; with no fix a fixed 9000 fills the accuracy placeholder.
     */
    public void showLowAccuracyWarning(Location location, Runnable sendRunnable,
                                       Runnable repeatRunnable) {
        new AlertDialog.Builder(this)
                .setMessage(String.format(this.getResources().getString(R.string.low_accuracy_warning_dialog_text),
                        location != null ? (int) (location.getAccuracy()) : 9000))
                .setTitle(R.string.low_accuracy_warning_dialog_title)
                .setPositiveButton(R.string.low_accuracy_warning_repeat, (dialog, which) -> {
                    repeatRunnable.run();
                })
                .setNegativeButton(R.string.low_accuracy_warning_send_as_is, (dialog, which) -> {
                    sendRunnable.run();
                }).show();
    }

    /**
     * Same buttons and placeholder as the low-accuracy warning, with the undetermined-location
     * title and text.
     */
    public void showLocationUnavailableWarning(Location location, Runnable sendRunnable,
                                               Runnable repeatRunnable) {
        new AlertDialog.Builder(this)
                .setMessage(String.format(this.getResources().getString(R.string.location_details_undetermined),
                        location != null ? (int) (location.getAccuracy()) : 9000))
                .setTitle(R.string.location_text_undetermined)
                .setPositiveButton(R.string.low_accuracy_warning_repeat, (dialog, which) -> {
                    repeatRunnable.run();
                })
                .setNegativeButton(R.string.low_accuracy_warning_send_as_is, (dialog, which) -> {
                    sendRunnable.run();
                }).show();
    }


    /**
     * The positive button opens the system location settings; the caller picks the negative label
     * and action, such as send as is from sendMessage or a no-op close from
     * checkLocationEnabledness.
     */
    public void showLocationOffWarning(int negativeButtonRid, Runnable sendRunnable) {
        log.debug("showLocationOffWarning(): " +
                this.getResources().getString(R.string.gps_disabled_help_text));
        new AlertDialog.Builder(this)
                .setMessage(this.getResources().getString(R.string.gps_disabled_help_text))
                .setTitle(R.string.gps_disabled_help_title)
                .setPositiveButton(R.string.gps_disabled_help_change_settings, (dialog, which) -> {
                    startActivityForResult(
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                })
                .setNegativeButton(negativeButtonRid, (dialog, which) -> {
                    sendRunnable.run();
                }).show();
    }

    public void mapZoomIn(View view) {
        mMapView.getController().zoomIn();
    }

    public void mapZoomOut(View view) {
        mMapView.getController().zoomOut();
    }

    public void historyMapZoomIn(View view) {
        mHistoryMapView.getController().zoomIn();
    }

    public void historyMapZoomOut(View view) {
        mHistoryMapView.getController().zoomOut();
    }

    /**
     * Stores gpx_enabled, starts the service if it is not running, and asks a running service to
     * reload preferences.
     */
    public void startGpx(View view) {
        mStartGpx.setVisibility(View.INVISIBLE);
        mPauseGpx.setVisibility(View.VISIBLE);
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putBoolean("gpx_enabled", true);
        editor.apply();
        enableTrackerService(isTrackerServiceEnabled());
        broadcastPrefsUpdate();
    }

    /**
     * With GPX off, enableTrackerService either starts the service for its other reasons or only
     * refreshes the UI.
     */
    public void pauseGpx(View view) {
        mStartGpx.setVisibility(View.VISIBLE);
        mPauseGpx.setVisibility(View.INVISIBLE);
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putBoolean("gpx_enabled", false);
        editor.apply();
        enableTrackerService(isTrackerServiceEnabled());
        broadcastPrefsUpdate();
    }

    /**
     * Keeps only the newest fix per source, keyed by provider string; "fused" fixes come from the
     * Play services client, and any other provider is logged and dropped.
     */
    private void storeLocation (Location location) {
        if (location != null) {
            // Cache the fused, GPS and network locations distinctly
            switch (location.getProvider()) {
                case "fused":
                    mLastFusedLocation = location;
                    break;
                case LocationManager.GPS_PROVIDER:
                    mLastGpsLocation = location;
                    break;
                case LocationManager.NETWORK_PROVIDER:
                    mLastNetworkLocation = location;
                    break;
                default:
                    log.error("storeLocation(): unrecognized location provider: " + location);
            }
        }
    }

    /**
     * The freshness window is 2.5 update periods, capped at 60 s; the default period of 30 gives
     * 75 000 ms, capped to 60 000, and a period of 10 gives 25 000 ms.
     */
    private Location bestRecentLocation() {
        long updatePeriod = Integer.parseInt(mPrefs.getString("active_update_period", "30")) * 1000; // ms
        long timeLimit = (long) Math.min(
                60 * 1000,
                updatePeriod * 2.5);  // ms

        return bestRecentLocation(timeLimit);
    }

    /**
     * Starts from the fused fix when the client is in use and has one, else the network fix; GPS
     * replaces it when there is no other fix, or when GPS accuracy is within the larger of the
     * other's accuracy and 100 m and GPS is not older by timeLimit or more.
     */
    private Location bestRecentLocation(long timeLimit) {
        Location location = useLocationClient() && mLastFusedLocation != null ?
                mLastFusedLocation : mLastNetworkLocation;

        long currentTimeNanos = TrackerUtils.systemElapsedRealtimeNanos();

        if (mLastGpsLocation != null) {
            log.debug("bestRecentLocation(): gps age " +
                    (currentTimeNanos - TrackerUtils.locationElapsedRealtimeNanos(mLastGpsLocation))
                            / (1000 * 1000) + " ms");
        }

        if (location != null) {
            log.debug("bestRecentLocation(): fused/network age " +
                    (currentTimeNanos - TrackerUtils.locationElapsedRealtimeNanos(location))
                            / (1000 * 1000) + " ms");
        }

        // Example with timeLimit 2500: network 40 m at time t and GPS 80 m at t minus 2 s passes
        // both tests, 80 ≤ 100 and 2000 < 2500 ms; the same GPS fix at t minus 3 s loses and
        // network is used.
        if (mLastGpsLocation != null &&
                (location == null || (mLastGpsLocation.getAccuracy() <=
                        Math.max(location.getAccuracy(), 100) &&
                        TrackerUtils.locationElapsedRealtimeNanos(mLastGpsLocation) +
                                timeLimit * 1000 * 1000 > TrackerUtils.locationElapsedRealtimeNanos(location)))) {
            location = mLastGpsLocation;
            log.debug("bestRecentLocation(): using gps location: " + location);
        } else if (location != null) {
            log.debug("bestRecentLocation(): using fused/network location: " + location);
        } else {
            log.debug("bestRecentLocation(): no location available");
        }

        return location;
    }

    /**
     * Precise means accuracy of at most 20 m and age of at most 5 s (5e9 ns) on the
     * elapsed-realtime clock; null is never precise.
     */
    private boolean isMessageLocationPrecise(Location location) {
        return location != null &&
                (location.getAccuracy() <= 20
                        && (TrackerUtils.systemElapsedRealtimeNanos() -
                        TrackerUtils.locationElapsedRealtimeNanos(location)) <= 5e9);
    }

    /**
     * Hands an already cached precise fix to the consumer at once; otherwise turns on continuous
     * updates behind a cancelable progress dialog and polls the cache.
     */
    private void waitForPreciseLocation(LocationConsumer consumer) {
        updateLastKnownLocations();
        Location location = bestRecentLocation(2500);  // ms

        if (isMessageLocationPrecise(location)) {
            log.debug("waitForPreciseLocation(): no wait");
            consumer.accept(location);
        } else {
            new AsyncTask<Void, Void, Location>() {
                ProgressDialog progressDialog;
                boolean wasCanceled = false;

                @Override
                protected void onPreExecute() {
                    requestContinousLocationUpdates();

                    // Cancelling the dialog only sets wasCanceled; the loop notices it at its next
                    // check, within about half a second.
                    progressDialog = ProgressDialog.show(MainActivity.this, "",
                            getString(R.string.send_message_determining_precise_position), true,
                            true, dialog -> wasCanceled = true);
                }

                @Override
                protected Location doInBackground(Void... params) {
                    // Polls every 500 ms for at most 60 rounds, about 30 s, returning the first
                    // precise fix.
                    for (int i = 0; i < 60; ++i) {
                        if (wasCanceled) {
                            break;
                        }

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                        Location newLocation = bestRecentLocation(2500);

                        if (isMessageLocationPrecise(newLocation)) {
                            log.debug("waitForPreciseLocation(): got precise location: " + newLocation);

                            return newLocation;
                        }
                    }

                    log.debug("waitForPreciseLocation(): timed out");

                    // After cancellation or timeout, the best fix within 2.5 s is returned, which
                    // may be null or imprecise.
                    return bestRecentLocation(2500);
                }

                @Override
                protected void onPostExecute(Location newLocation) {
                    log.debug("waitForPreciseLocation(): onPostExecute(): " + newLocation);

                    // Continuous updates stop before the consumer or any dialog runs, so a repeat
                    // from a warning starts them afresh.
                    removeContinousLocationUpdates();

                    progressDialog.dismiss();

                    LocationStatus locationStatus = TrackerUtils.locationStatus(newLocation, mLocationManager);
                    // Even an AVAILABLE fix that fails the 20 m and 5 s rule gets the low-accuracy
                    // warning; repeat restarts the whole wait, send as is passes the fix, possibly
                    // null, on, and location off offers only send as is beside the settings
                    // button.
                    switch (locationStatus) {
                        case AVAILABLE:
                            if (isMessageLocationPrecise(newLocation)) {
                                consumer.accept(newLocation);
                            } else {
                                showLowAccuracyWarning(newLocation,() -> {
                                    consumer.accept(newLocation);
                                },() -> {
                                    waitForPreciseLocation(consumer);
                                });
                            }
                            break;
                        case LOW_ACCURACY:
                            showLowAccuracyWarning(newLocation,() -> {
                                consumer.accept(newLocation);
                            },() -> {
                                waitForPreciseLocation(consumer);
                            });
                            break;
                        case UNAVAILABLE:
                            showLocationUnavailableWarning(newLocation,() -> {
                                consumer.accept(newLocation);
                            },() -> {
                                waitForPreciseLocation(consumer);
                            });
                            break;
                        case OFF:
                            showLocationOffWarning(R.string.low_accuracy_warning_send_as_is,
                                    () -> {consumer.accept(newLocation);});
                            break;
                    }
                }
            }.execute();
        }
    }

    /**
     * Ignores an empty text box; otherwise builds the send step, then either prompts about
     * disabled location or waits for a precise fix.
     */
    public void sendMessage(View view) {
        if (mMessagesEditText.getText().length() > 0) {
            // Starts a single fix request now so the cache may be fresh when the wait checks it.
            requestPreciseLocation();

            // Time, zone offset and text are captured at the tap, so a message sent after a long
            // wait keeps the moment it was written.
            final long timestamp = new Date().getTime();
            final int zoneOffset = TimeZone.getDefault().getOffset(timestamp);
            final String text = mMessagesEditText.getText().toString();
            final LocationConsumer sendFn = (location) -> {
                // The status stored with the message is computed from the fix actually sent, not
                // the one seen at the tap.
                Message message = new Message(-1,
                        timestamp,
                        zoneOffset,
                        text,
                        TrackerUtils.locationStatus(location, mLocationManager),
                        location);

                mMessagesDbHelper.saveMessage(message);

                // An unsent message is one of the reasons isTrackerServiceEnabled reports true, so
                // the service is started if it is not running.
                if (!isTrackerServiceRunning())
                    enableTrackerService(true);

                // Swapping in a fresh cursor makes the list show the new message;
                // CursorAdapter.changeCursor closes the old one.
                mMessagesCursorAdapter.changeCursor(mMessagesDbHelper.getAllMessagesCursor());
                mMessagesEditText.getText().clear();
            };

            updateLastKnownLocations();
            Location location = bestRecentLocation(2500);
            LocationStatus locationStatus = TrackerUtils.locationStatus(location, mLocationManager);
            log.debug("sendMessage(): locationStatus " + locationStatus.toString());

            // With location off the message may go out at once with whatever fix exists, after the
            // settings prompt; otherwise it waits for a precise fix.
            if (locationStatus == LocationStatus.OFF) {
                showLocationOffWarning(R.string.low_accuracy_warning_send_as_is,
                        () -> {sendFn.accept(location);});
            } else {
                waitForPreciseLocation(sendFn);
            }
        }
    }

    /**
     * Each return to the screen re-checks the service and location settings and asks for one fresh
     * fix; the history flags are cleared before repositioning so both maps follow the current fix.
     */
    @Override
    public void onResume() {
        log.debug("onResume()");

        super.onResume();

        enableTrackerService(isTrackerServiceEnabled());

        checkLocationEnabledness();
        requestPreciseLocation();

        Location location = bestRecentLocation();

        updateControls(location);
        mHistoryMapViewCenterSet = false;
        mHistoryMapViewZoomSet = false;
        setMapHardwareAcceleration(mPrefs.getBoolean("map_hw_accel", false));
        updateMapLocation(location, CameraUpdateType.move);
        updateMapZoom(location);

        historyShowMessageLocations(mHistoryPeriodCalendar.getTime(), mHistorySelectedMessage);

        // The debug alert appears on every resume while logging is on, unless
        // dont_show_debug_mode_alert is set.
        if (mPrefs.getBoolean("log_enabled", false) &&
                mPrefs.getBoolean("dont_show_debug_mode_alert", false) == false) {
            showDebugModeAlert();
        }
    }

    /**
     * Warns only while the service is wanted and neither the GPS nor the network provider is
     * enabled.
     */
    public void checkLocationEnabledness() {
        if (isTrackerServiceEnabled() &&
                !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showLocationOffWarning(R.string.gps_disabled_help_close, () -> {});
        }
    }

    /**
     * Commands reach the service as a TRACKER_SERVICE broadcast with a message extra, and only
     * while it is running; otherwise nothing is sent.
     */
    public void sendTrackerServiceMessage(String message) {
        if (isTrackerServiceRunning()) {
            Intent intent = new Intent();

            intent.setAction("com.wellaria.tracker.TRACKER_SERVICE");
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }
    }

    public void broadcastPrefsUpdate() {
        sendTrackerServiceMessage("refresh_prefs");
    }

    protected void requestUIUpdate() {
        sendTrackerServiceMessage("update_ui");
    }

    private void requestPreciseLocationFromTrackerService () {
        sendTrackerServiceMessage("request_precise_location");
    }

    public String getImei() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return TrackerUtils.getImei(mPrefs, telephonyManager);
    }

    /**
     * The service is wanted while any of reporting (default on), GPX, unsent messages or queued
     * reports on PORT holds; each call queries both databases.
     */
    public boolean isTrackerServiceEnabled() {
        return mPrefs.getBoolean("reports_enabled", true) ||
                mPrefs.getBoolean("gpx_enabled", false) || hasUnsentMessages() || hasQueuedReports();
    }

    /**
     * Same test, with the reporting state given by the caller instead of read from preferences.
     */
    public boolean isTrackerServiceEnabled(boolean reports_enabled) {
        return reports_enabled || mPrefs.getBoolean("gpx_enabled", false) ||
                hasUnsentMessages() || hasQueuedReports();
    }

    /**
     * Starts the service only when it is not running and then broadcasts a UI refresh; with false
     * it only broadcasts the refresh, as this method has no stop call.
     */
    public void enableTrackerService(boolean enable) {
        log.debug("enableTrackerService(" + enable + ")");

        if (enable) {
            if (!isTrackerServiceRunning()) {
                startService(mTrackerServiceIntent);
                forceUIUpdate();
            }
        }
        else {
            forceUIUpdate();
        }
    }

    /**
     * Broadcasts TRACKER_UI carrying just the best fix; this activity's own receiver handles it
     * like a service update.
     */
    public void forceUIUpdate() {
        Intent intent = new Intent();

        intent.setAction("com.wellaria.tracker.TRACKER_UI");
        intent.putExtra("location", bestRecentLocation());
        sendBroadcast(intent);
    }

    /**
     * Detects the service by its class name among all running services the system returns.
     */
    public boolean isTrackerServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        // Cleared so the first fix after resuming may recenter and rezoom the history map.
        mHistoryMapViewCenterSet = false;
        mHistoryMapViewZoomSet = false;
        // Drops the fix that onResume asked for; the next resume asks again.
        removeContinousLocationUpdates();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mHistoryMapViewCenterSet = false;
        mHistoryMapViewZoomSet = false;
        // Pairs with the registration and connect in onCreate.
        unregisterReceiver(mBroadcastReceiver);
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Shows the four page views kept inside mPagesView; the PAGE_ constants, pageIds and the
     * tracker_page_names titles share one order.
     */
    private class TrackerPagerAdapter extends PagerAdapter {
        public static final int PAGE_INFO = 0;
        public static final int PAGE_MAP = 1;
        public static final int PAGE_MESSAGES = 2;
        public static final int PAGE_HISTORY = 3;

        private int pageIds[] = {
                R.id.infoPage,
                R.id.mapPage,
                R.id.messagesPage,
                R.id.historyPage
        };

        public TrackerPagerAdapter() { }

        @Override
        public Object instantiateItem (ViewGroup collection, int position) {
            log.debug("TrackerPagerAdapter.instantiateItem(" + position + ")");

            // The view is detached from mPagesView before being added, because a view can have
            // only one parent.
            View view = mPagesView.findViewById(pageIds[position]);

            ((ViewGroup) mPagesView).removeView(view);
            collection.addView(view);

            return view;
        }

        @Override
        public void destroyItem (ViewGroup collection, int position, Object view) {
            log.debug("TrackerPagerAdapter.destroyItem(" + position + ")");

            // Returning the view to mPagesView keeps it findable there for a later
            // instantiateItem.
            collection.removeView ((View) view);
            ((ViewGroup) mPagesView).addView((View) view);
        }

        @Override
        public int getCount () {
            return pageIds.length;
        }

        @Override
        public boolean isViewFromObject (View view, Object object) {
            return view == object;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are indexed by position, so the string array needs an entry for each of the
            // four pages.
            String titles[] = getResources().getStringArray(R.array.tracker_page_names);

            return titles[position];
        }

        public ViewPager.OnPageChangeListener getPageChangeListener() {
            return new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                // The messages page asks for a fresh fix ahead of sending, the history page
                // redraws its markers, and the map page recenters; the keyboard is hidden on every
                // page but messages.
                @Override
                public void onPageSelected(int position) {
                    if (position == PAGE_MESSAGES)
                        requestPreciseLocation();
                    else if (position == PAGE_HISTORY)
                        historyShowMessageLocations(mHistoryPeriodCalendar.getTime(),
                                mHistorySelectedMessage);
                    else if (position == PAGE_MAP)
                        updateMapLocation(bestRecentLocation(), CameraUpdateType.none);

                    if (position != PAGE_MESSAGES) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mMessagesEditText.getWindowToken(), 0);
                    }

                    // Saved for the next onCreate, which opens the pager on this page.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putInt("current_tracker_page_index", position);
                    editor.apply();
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            };
        }
    }
}
