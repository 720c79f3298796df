/*
 * Hosts a two-page monitoring screen: one page maps the user's objects with their status, and the
 * other draws one object's track for a chosen day. Object data comes from the GpsHome cache.
 * updateObjects rebuilds the markers and the shared spinner list from that cache, while
 * asyncUpdateObjects refreshes the cache in the background. Those refreshes are driven by a Timer
 * that onResume starts and onPause cancels, and by a broadcast the activity registers in onCreate.
 * A navigation drawer lists stored accounts followed by six fixed actions, whose positions are
 * counted from the end of the list. The activity also starts the tracker service when preferences
 * or pending data call for it, and hands over to the login screen when no stored account can log
 * in.
 */
package com.wellaria.tracker;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoringActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(MonitoringActivity.class);

    /**
     * Report-queue port numbers; hasQueuedReports counts only reports queued under PORT.
     */
    public static final int PORT = 20100, DBG_PORT = 20130;

    private Intent mTrackerServiceIntent;
    private BroadcastReceiver mBroadcastReceiver;
    private SharedPreferences mPrefs;
    private TelephonyManager mTelephonyManager;
    private ReportsDbHelper mReportDbHelper;
    private MessagesDbHelper mMessagesDbHelper;
    /**
     * Markers of the objects page keyed by object id. They are rebuilt on each updateObjects so
     * the objects spinner can open the bubble of the object picked in the list.
     */
    private HashMap<Long, Marker> mObjectMarkers = new HashMap<>();
    private Toast mUpdateToast;
    private AlertDialog mUpdateAlertDialog;
    private ActionBar mActionBar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mDrawerView;
    private ListView mDrawerList;
    private ArrayAdapter<String> mDrawerItemsAdapter;
    private ActionBarDrawerToggle mDrawerToggle;

    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private MonitoringPagerAdapter mMonitoringPagerAdapter;
    private View mPagesView;

    private Spinner mObjectsSpinner, mHistoryObjectsSpinner;
    /**
     * One adapter sits behind both the objects and the history spinner, so a position means the
     * same object on both pages. updateObjects refills it in the same order in which it creates
     * markers.
     */
    private ArrayAdapter<GpsHome.GridObj> mObjectNamesAdapter;
    private MapView mObjectsMapView;
    private MapEventsOverlay mObjectsMapViewEventsOverlay;
    private ScaleBarOverlay mObjectsMapViewScaleBarOverlay;
    private BoundingBox mObjectsBoundingBox;
    private LocationManager mLocationManager;
    private Timer mUpdateTimer;

    /**
     * False lets the next updateObjects recentre the objects map on the selected object. Manual
     * zooms and showAllObjects set it so periodic refreshes keep the user's view. onResume,
     * onPause, account switches and a fallback selection clear it.
     */
    private boolean mObjectsMapViewZoomSet = false;

    private MapView mHistoryMapView;
    private MapEventsOverlay mHistoryMapViewEventsOverlay;
    private ScaleBarOverlay mHistoryMapViewScaleBarOverlay;
    private GpsHome.GridObj mSelectedObject, mHistorySelectedObject;
    private TextView mHistoryPeriodTextView;
    /**
     * Day whose track the history page shows. Only its date matters, since historyShowObjectTrack
     * cuts it to the span from that midnight to the next.
     */
    private Calendar mHistoryPeriodCalendar = Calendar.getInstance();
    private BoundingBox mHistoryBoundingBox;

    /**
     * Ground resolution handed to zoomLevelToFit for the first zoom of both maps; 100 yields zoom
     * 17.
     */
    private int mOverviewScale = 100;

    /**
     * Builds the receiver and the database helpers at construction, so they already exist when
     * onCreate registers the receiver and checks for pending data.
     */
    public MonitoringActivity() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.debug("BroadcastReceiver.onReceive(" + intent.getAction() + "): " + ((intent.getExtras() != null) ? intent.getExtras().toString() : ""));
                // Of the actions registered in onCreate, only the data-update broadcast changes
                // the screen; the others only reach the debug log.
                if ("com.wellaria.tracker.GPSHOME_DATA_UPDATED".equals(intent.getAction())) {
                    updateObjects();
                }
            }
        };

        mReportDbHelper = new ReportsDbHelper(this);
        mMessagesDbHelper = new MessagesDbHelper(this);
    }

    // Tracker service auto start support

    private int getQueuedReportCount(int port) {
        return mReportDbHelper.getQueuedReportCount(port);
    }

    private boolean hasQueuedReports() {
        return getQueuedReportCount(PORT) > 0;
    }

    /**
     * Opens a cursor over unsent messages only to count its rows, and closes it before returning.
     */
    private boolean hasUnsentMessages() {
        Cursor cursor = mMessagesDbHelper.getUnsentMessagesCursor();
        boolean unsent = cursor.getCount() > 0;
        cursor.close();
        return unsent;
    }

    /**
     * True when reporting is on (default on), when GPX logging is on (default off), or when data
     * still waits to be sent. Because of short-circuit evaluation, the two database checks run
     * only when both preferences are off.
     */
    public boolean isTrackerServiceEnabled() {
        return mPrefs.getBoolean("reports_enabled", true) || mPrefs.getBoolean("gpx_enabled", false) || hasUnsentMessages() || hasQueuedReports();
    }

    /**
     * Only starts the service, and only when it is not already running; with false nothing happens
     * here.
     */
    public void enableTrackerService(boolean enable) {
        log.debug("enableTrackerService(" + enable + ")");
        if (enable && !isTrackerServiceRunning()) {
            startService(new Intent(this, TrackerService.class));
        }
     }

    /**
     * Detects the service by scanning every running service for the TrackerService class name. No
     * flag is kept, so each call asks the system again.
     */
    public boolean isTrackerServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a zoom level by halving a fixed start value once per level until it drops below 1.5
     * times the given resolution, with a cap of 17. For 100 the value shrinks through 10044000,
     * 5022000 and so on down to 306 and 153. Since 153 is still at least 150, the loop reaches the
     * cap and returns 17. Integer division truncates each halving.
     */
    private int zoomLevelToFit(float groundResolution) {
        int zoom = 0;
        int pixels = 20088000;
        while ((pixels /= 2) >= (groundResolution * 1.5) && zoom < 17) {
            ++zoom;
        }
        return zoom;
    }

    /**
     * Applies the same layer type to both maps. It runs from onCreate and again from onResume, so
     * a changed preference takes effect on each resume.
     */
    private void setMapHardwareAcceleration(boolean enabled) {
        mObjectsMapView.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        mHistoryMapView.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Builds the drawer rows: stored account names sorted without regard to case, then six fixed
     * rows (add, create and remove account, an empty separator, add object, manage objects). The
     * click handler in onCreate finds the fixed rows by their distance from the end, so this order
     * and count must stay in step with it.
     */
    private ArrayList<String> drawerItemList() {
        ArrayList<String> items = new ArrayList<>(StoredCredentials.accounts(mPrefs));
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
        items.add(getString(R.string.login_add_account));
        items.add(getString(R.string.login_create_account));
        items.add(getString(R.string.login_remove_account));
        items.add("");
        items.add(getString(R.string.drawer_add_object));
        items.add(getString(R.string.drawer_manage_objects));
        return items;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate(): savedInstanceState: " + savedInstanceState);

        super.onCreate(savedInstanceState);

        mTrackerServiceIntent = new Intent(this, TrackerService.class);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Logging is configured before the rest of setup runs, and the log_enabled preference
        // decides whether it is switched on.
        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mPrefs.getBoolean("log_enabled", false));

        GpsHome.setAppVersion(TrackerUtils.getVersionName(this));

        // The receiver is registered here and unregistered in onDestroy, so these broadcasts are
        // also handled while the activity is paused.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wellaria.tracker.TRACKER_UI");
        intentFilter.addAction("com.wellaria.tracker.GPSHOME_DATA_UPDATED");
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION); // for debug logging purposes only
        registerReceiver(mBroadcastReceiver, intentFilter);

        // request the action bar window feature
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        mActionBar = getSupportActionBar();
        // Shows the logged-in user's name when there is one; login replaces the title once an
        // account logs in.
        mActionBar.setTitle(!GpsHome.getCurrentUsername().isEmpty() ? GpsHome.getCurrentUsername() : getString(R.string.app_name));

        // Window features must be requested before content is set, so requestFeature has to stay
        // above this call.
        setContentView (R.layout.main_pager);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The last known network fix, or failing that the GPS fix, serves only as a starting
        // centre for both maps. It may be null, in which case the maps keep their default centre.
        Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // Starts the tracker service at launch if reporting, GPX logging or pending data needs it;
        // onResume repeats this check.
        enableTrackerService(isTrackerServiceEnabled());

        // Created here as well, so the cancel in onPause and onDestroy always has a timer to act
        // on. onResume cancels and replaces it.
        mUpdateTimer = new Timer();

        // Navigation drawer

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerView = (NavigationView) findViewById(R.id.navigation);
        mDrawerList = (ListView) findViewById(R.id.navigationList);

        ArrayList<String> items = drawerItemList();
        // Highlights the row whose text equals the current username. notifyDataSetChanged after an
        // account switch repaints the highlight.
        mDrawerItemsAdapter = new ArrayAdapter<String>(this, R.layout.accounts_list_item, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                row.setBackgroundResource(GpsHome.getCurrentUsername().equals(mDrawerItemsAdapter.getItem(position)) ? android.R.color.holo_blue_light : android.R.color.background_light);
                return row;
            }
        };
        mDrawerList.setAdapter(mDrawerItemsAdapter);
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> {
            // Positions are counted back from the end because the number of account rows varies.
            // With two stored accounts there are eight rows: positions 0 and 1 are accounts, and
            // position 2 (count - 6) is Add account.
            if (position == parent.getCount() - 6) { // Add account
                // Log out and prompt for the credentials of the new account
                GpsHome.updateCredentials("", "");
                // On success the new account is stored and made the last used. The drawer list is
                // then rebuilt so the account appears in its sorted place, and the history track
                // of the previous account is cleared.
                GpsHome.showLoginPrompt(MonitoringActivity.this, () -> {
                    StoredCredentials.add(GpsHome.getCurrentUsername(), GpsHome.getCurrentPassword(), mPrefs);
                    StoredCredentials.updateLastUsedAccount(GpsHome.getCurrentUsername(), mPrefs);
                    mActionBar.setTitle(GpsHome.getCurrentUsername());
                    mDrawerItemsAdapter.clear();
                    mDrawerItemsAdapter.addAll(drawerItemList());
                    mDrawerItemsAdapter.notifyDataSetChanged();
                    mObjectsMapViewZoomSet = false; // to force centering objects on a newly loaded map
                    clearHistoryMapTrack();
                    updateObjects();
                });
            } else if (position == parent.getCount() - 5) { // Create account
                // Registration starts as a fresh task, and this activity finishes so that back
                // cannot return to it.
                Intent intent = new Intent(MonitoringActivity.this, RegisterActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (position == parent.getCount() - 4) { // Remove account
                // The name is captured before the dialog, so the account removed is the one that
                // was current when the row was tapped.
                String username = GpsHome.getCurrentUsername();
                log.info("removeAccount: username " + username);
                new AlertDialog.Builder(MonitoringActivity.this)
                        .setMessage(String.format(getString(R.string.login_remove_account_confirmation_text), username))
                        .setTitle(R.string.login_remove_account_confirmation_title)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            log.info("removeAccount: removing username " + username + "; StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs));
                            // The steps run in order: the stored entry is removed first, then the
                            // in-memory credentials are cleared. Only after the asynchronous
                            // logout completes does the login screen replace the task.
                            StoredCredentials.remove(username, mPrefs);
                            log.info("removeAccount: calling updateCredentials; StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs));
                            GpsHome.updateCredentials("", "");
                            log.info("removeAccount: calling asyncLogout; StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs));
                            GpsHome.asyncLogout(MonitoringActivity.this, () -> {
                                log.info("removeAccount: asyncLogout complete; StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs));
                                Intent intent = new Intent(MonitoringActivity.this, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            });
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        }).show();
            } else if (position == parent.getCount() - 3) { // separator
            } else if (position == parent.getCount() - 2) { // Add object
                Intent intent = new Intent(MonitoringActivity.this, ObjectEditorActivity.class);
                // The edit_mode extra tells the editor to add a new object rather than edit an
                // existing one.
                intent.putExtra("edit_mode", "add");
                startActivity(intent);
            } else if (position == parent.getCount() - 1) { // Manage objects
                startActivity(new Intent(MonitoringActivity.this, ObjectListActivity.class));
            } else {
                // Any other row is a stored account. Tapping the current account does nothing;
                // otherwise its stored password is used, and the switch completes in the
                // asyncLogin callback.
                String username = mDrawerItemsAdapter.getItem(position);
                if (username != null && !username.equals(GpsHome.getCurrentUsername())) {
                    GpsHome.updateCredentials(username, StoredCredentials.getPassword(username, mPrefs));
                    GpsHome.asyncLogin(MonitoringActivity.this, () -> {
                        StoredCredentials.updateLastUsedAccount(username, mPrefs);
                        mActionBar.setTitle(GpsHome.getCurrentUsername());
                        mDrawerItemsAdapter.notifyDataSetChanged();
                        mObjectsMapViewZoomSet = false; // to force centering objects on a newly loaded map
                        clearHistoryMapTrack();
                        updateObjects();
                    });
                }
            }
            // Runs after every row, including the separator, so any tap closes the drawer.
            mDrawerLayout.closeDrawer(mDrawerView);
        });

        // Ties the action bar home button to the drawer. onPostCreate syncs its icon, and
        // onOptionsItemSelected lets it consume the home tap.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                log.debug("onDrawerClosed");
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                log.debug("onDrawerOpened");
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);

        // Both pages are inflated into this detached holder. MonitoringPagerAdapter moves each
        // page into the pager when asked and back when released, so views looked up here stay in
        // use for the life of the activity.
        mPagesView = LayoutInflater.from(this).inflate(R.layout.monitoring, null);

        mViewPager = (ViewPager)findViewById(R.id.viewPager);
        mViewPager.setOffscreenPageLimit(10); // we only have a few pages to host
        mMonitoringPagerAdapter = new MonitoringPagerAdapter();
        mViewPager.setAdapter(mMonitoringPagerAdapter);
        // The listener stores each selected page in preferences, and onCreate restores the page
        // from there.
        mViewPager.addOnPageChangeListener(mMonitoringPagerAdapter.getPageChangeListener());
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.viewPagerTabStrip);
        mSlidingTabLayout.setDistributeEvenly(false);
        mSlidingTabLayout.setViewPager(mViewPager);

        // Objects page
        mObjectNamesAdapter = new ArrayAdapter<>(this, R.layout.dropdown_spinner, new ArrayList<>());
        mObjectsSpinner = (Spinner) mPagesView.findViewById(R.id.objectsSpinner);
        mObjectsSpinner.setAdapter(mObjectNamesAdapter);
        mObjectsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Mirrors the position onto the history spinner, which shares the adapter. A
                // spinner reports only changed selections, so the two listeners stop after one
                // round.
                mHistoryObjectsSpinner.setSelection(position);
                // When parent is null, the spinner's own selection is used instead.
                GpsHome.GridObj obj = parent != null ? (GpsHome.GridObj)parent.getItemAtPosition(position) : (GpsHome.GridObj)mObjectsSpinner.getSelectedItem();
                if (obj != null) {
                    Marker marker = mObjectMarkers.get(obj.id);
                    log.debug("onItemSelected(): " + obj.name);
                    if (marker != null) {
                        log.debug("onItemSelected(): marker.showInfoWindow()");
                        marker.showInfoWindow();
                    }
                    // Centres on every selection, regardless of mObjectsMapViewZoomSet.
                    mObjectsMapView.getController().setCenter(new GeoPoint(obj.lat, obj.lon));
                    mSelectedObject = obj;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mObjectsMapView = (MapView) mPagesView.findViewById(R.id.objectsMapView);
        mObjectsMapView.setTilesScaledToDpi(true);
        mObjectsMapView.setTileSource(TileSourceFactory.MAPNIK);
        mObjectsMapView.setBuiltInZoomControls(false);
        mObjectsMapView.setMultiTouchControls(true);
        mObjectsMapViewEventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                log.debug("singleTapConfirmedHelper()");
                // A tap on empty map closes any open marker bubble; returning false leaves the
                // event to other overlays.
                InfoWindow.closeAllInfoWindowsOn(mObjectsMapView);
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        });
        // Index 0 keeps the tap overlay beneath everything added later, and updateObjects rebuilds
        // the overlays in the same order.
        mObjectsMapView.getOverlays().add(0, mObjectsMapViewEventsOverlay);
        mObjectsMapViewScaleBarOverlay = TrackerUtils.addScaleBarOverlay(this, mObjectsMapView);
        if (location != null) {
            mObjectsMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
        // Starts at zoom 17 (zoomLevelToFit with 100). The cleared flag lets the first
        // updateObjects centre on the selected object.
        mObjectsMapView.getController().setZoom(zoomLevelToFit(mOverviewScale));
        mObjectsMapViewZoomSet = false;

        // History page
        mHistoryPeriodTextView = (TextView) mPagesView.findViewById(R.id.historyPeriodTextView);
        // Restores the last picked history day, defaulting to now; historyDatePicker writes this
        // preference.
        mHistoryPeriodCalendar.setTimeInMillis(mPrefs.getLong("monitoring_selected_date", System.currentTimeMillis()));
        mHistoryPeriodTextView.setText(TrackerUtils.formatDate(mHistoryPeriodCalendar.getTimeInMillis()));

        mHistoryObjectsSpinner = (Spinner) mPagesView.findViewById(R.id.historyObjectsSpinner);
        mHistoryObjectsSpinner.setAdapter(mObjectNamesAdapter);
        mHistoryObjectsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mObjectsSpinner.setSelection(position);
                // Each history selection fetches that object's track for the chosen day. Since the
                // objects spinner mirrors into this one, changing the object on either page
                // reloads the history map.
                mHistorySelectedObject = (GpsHome.GridObj) parent.getItemAtPosition(position);
                historyShowObjectTrack(mHistorySelectedObject, mHistoryPeriodCalendar.getTime());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mHistoryMapView = (MapView) mPagesView.findViewById(R.id.historyMapView);
        mHistoryMapView.setTilesScaledToDpi(true);
        mHistoryMapView.setTileSource(TileSourceFactory.MAPNIK);
        mHistoryMapView.setBuiltInZoomControls(false);
        mHistoryMapView.setMultiTouchControls(true);
        // Same setup as the objects map: a tap closes open bubbles, and the overlay sits at index
        // 0 below the track.
        mHistoryMapViewEventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                log.debug("singleTapConfirmedHelper()");
                InfoWindow.closeAllInfoWindowsOn(mHistoryMapView);
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        });
        mHistoryMapView.getOverlays().add(0, mHistoryMapViewEventsOverlay);
        mHistoryMapViewScaleBarOverlay = TrackerUtils.addScaleBarOverlay(this, mHistoryMapView);
        if (location != null) {
            mHistoryMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
        mHistoryMapView.getController().setZoom(zoomLevelToFit(mOverviewScale));

        // Hardware acceleration stays off unless the map_hw_accel preference is set.
        setMapHardwareAcceleration(mPrefs.getBoolean("map_hw_accel", false));

        // Reopens the page that was last selected, as stored by the page change listener.
        mViewPager.setCurrentItem(mPrefs.getInt("current_monitoring_page_index", MonitoringPagerAdapter.PAGE_OBJECTS));

        // Login runs last because its callbacks set the title and rebuild the objects map, which
        // must already exist.
        login();
    }

    /**
     * Zooms the objects map to fit every object, using the box from the last updateObjects; it
     * does nothing before any objects are known. Setting the flag stops later refreshes from
     * recentring on the selected object.
     */
    public void showAllObjects(View view) {
        if (mObjectsBoundingBox != null) {
            zoomToBoundingBox(mObjectsMapView, mObjectsBoundingBox);
            mObjectsMapViewZoomSet = true;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void historyShowObjectTrack(final GpsHome.GridObj selectedObject, final Date date) {
        if (selectedObject != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            final Date begin = calendar.getTime();
            calendar.add(Calendar.DATE, 1);
            final Date end = calendar.getTime();

            if (GpsHome.isLoggedIn()) {
                new AsyncTask<Void, Void, GpsHome.Track>() {
                    // Set only when the toast is shown, so onPostExecute checks it for null.
                    Toast toast;

                    @Override
                    protected void onPreExecute() {
                        // The toast and the failure dialog are shown only while the history page
                        // is visible.
                        if (mViewPager.getCurrentItem() == MonitoringPagerAdapter.PAGE_HISTORY && !isFinishing()) {
                            toast = Toast.makeText(MonitoringActivity.this, R.string.toast_updating_objects, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }

                    @Override
                    protected GpsHome.Track doInBackground(Void... args) {
                        try {
                            // Both caught errors yield null, which onPostExecute turns into a
                            // retry dialog.
                            return GpsHome.getObjectTrack(selectedObject.id, begin, end);
                        } catch (GpsHome.NotLoggedIn | GpsHome.MalformedXml e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(GpsHome.Track track) {
                        // Once the activity is finishing, neither the map nor a dialog is touched.
                        if (!isFinishing()) {
                            if (toast != null) {
                                toast.cancel();
                            }
                            // A failed load leaves the previous track on the map. The dialog
                            // appears only if the history page is visible, and its retry button
                            // repeats the request with the same object and date.
                            if (track != null) {
                                updateHistoryMapTrack(selectedObject, track);
                            } else if (mViewPager.getCurrentItem() == MonitoringPagerAdapter.PAGE_HISTORY) {
                                new AlertDialog.Builder(MonitoringActivity.this)
                                        .setTitle(R.string.failed_to_update_track_title)
                                        .setPositiveButton(R.string.failed_to_update_data_repeat, (dialog, id) -> {
                                            historyShowObjectTrack(selectedObject, date);
                                        })
                                        .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                                        }).show();
                            }
                        }
                    }
                }.execute();
            }
        }
    }

    private void setMarkerIcon(Marker marker, int drawableRes) {
        if (drawableRes != 0) {
            Drawable drawable = ContextCompat.getDrawable(this, drawableRes);
            if (drawable != null) {
                // From API level 21 on, the icon is wrapped with MARKER_INSET_PX of padding on all
                // four sides; older levels use the drawable as is. A resource id of 0 leaves the
                // marker's icon unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    InsetDrawable insetDrawable = new InsetDrawable(drawable, MARKER_INSET_PX /*insets*/);
                    marker.setIcon(insetDrawable);
                } else {
                    marker.setIcon(drawable);
                }
            }
        }
    }

    /**
     * Rebuilds the objects page from the cached grid alone, without network access. Every marker,
     * the spinner list and the bounding box are recreated each time. The selection is kept by
     * object id; when the spinner has no selection, as on a fresh start, the id saved in
     * onSaveInstanceState is matched instead.
     */
    private void updateObjects() {
        log.debug("updateObjects()");
        GpsHome.Grid grid = GpsHome.getCachedData().grid;
        InfoWindow.closeAllInfoWindowsOn(mObjectsMapView);

        GpsHome.GridObj selectedObject = (GpsHome.GridObj)mObjectsSpinner.getSelectedItem();
        if (selectedObject == null) {
            selectedObject = new GpsHome.GridObj(mPrefs.getLong("monitoring_prev_selected_object_id", 0)); // dummy object for finding the previously selected object
        }
        // Clearing drops the old markers. The tap overlay and scale bar are put back first so
        // every marker draws above them.
        mObjectsMapView.getOverlays().clear();
        mObjectsMapView.getOverlays().add(0, mObjectsMapViewEventsOverlay); // also always on the bottom
        mObjectsMapView.getOverlays().add(1, mObjectsMapViewScaleBarOverlay);
        mObjectNamesAdapter.clear();
        mObjectMarkers.clear();
        int selected = -1;
        // The extremes start at opposite limits so the first object sets all four.
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE, minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        int i = 0;
        for (final GpsHome.GridObj obj : grid.objects.values()) {
            minLon = Math.min(minLon, obj.lon);
            maxLon = Math.max(maxLon, obj.lon);
            minLat = Math.min(minLat, obj.lat);
            maxLat = Math.max(maxLat, obj.lat);
            Marker marker = new Marker(mObjectsMapView);
            setMarkerIcon(marker, obj.getStateIconResourceId());
            marker.setPosition(new GeoPoint(obj.lat, obj.lon));
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            marker.setTitle(obj.name);
            marker.setSnippet(obj.formatStatus(this));
            // index is the adapter position this object receives below, because markers and
            // adapter entries are added in the same loop order. The click listener uses it to
            // select the same row in both spinners.
            int index = i;
            marker.setOnMarkerClickListener((marker1, mapView) -> {
                log.debug("onMarkerClickListener(): obj " + obj.name);
                mSelectedObject = obj;
                mObjectsSpinner.setSelection(index);
                mHistoryObjectsSpinner.setSelection(index);
                marker1.showInfoWindow();
                return true;
            });

            // Reopens the bubble of the object that was selected before the rebuild.
            if (selectedObject.id == obj.id) {
                marker.showInfoWindow();
                selected = index;
            }
            mObjectsMapView.getOverlays().add(marker);
            mObjectNamesAdapter.add(obj);
            mObjectMarkers.put(obj.id, marker);
            ++i;
        }
        mObjectNamesAdapter.notifyDataSetChanged();

        // When the old selection is gone or none existed, the first object is chosen, and the flag
        // is cleared so the map centres on it.
        if (selected == -1 && !mObjectNamesAdapter.isEmpty()) {
            selected = 0;
            selectedObject = mObjectNamesAdapter.getItem(selected);
            mObjectsMapViewZoomSet = false;
        }
        log.debug("updateObjects(): selected: " + selectedObject + ", " + selected);

        // The box is enlarged by a factor of 1.5 so outer markers are not at the screen edge. It
        // stays null when there are no objects, which showAllObjects checks.
        mObjectsBoundingBox = i > 0 ? new BoundingBox(minLat, maxLon, maxLat, minLon).increaseByScale(1.5f) : null;

        if (selectedObject != null) {
            mObjectsSpinner.setSelection(selected);
            mHistoryObjectsSpinner.setSelection(selected);
            // Centres only when the view has not been set by hand since the last reset and the
            // object has coordinates.
            if (!mObjectsMapViewZoomSet && selectedObject.lat != null && selectedObject.lon != null) {
                mObjectsMapView.getController().setCenter(new GeoPoint(selectedObject.lat, selectedObject.lon));
            }
        }

        mObjectsMapView.invalidate();
    }

    /**
     * Empties the history map down to its base overlays. Account changes call it so the previous
     * account's track does not stay on screen.
     */
    void clearHistoryMapTrack() {
        InfoWindow.closeAllInfoWindowsOn(mHistoryMapView);
        mHistoryMapView.getOverlays().clear();
        mHistoryMapView.getOverlays().add(0, mHistoryMapViewEventsOverlay);
        mHistoryMapView.getOverlays().add(0, mHistoryMapViewScaleBarOverlay);
        mHistoryMapView.invalidate();
    }

    /**
     * Draws a track as one polyline per segment plus a marker per point, then fits the map to the
     * points. Points with zero latitude or longitude are skipped entirely. Gap segments get a line
     * but no markers, message and stop segments get their own icons, and all other points get a
     * dot.
     */
    void updateHistoryMapTrack(final GpsHome.GridObj obj, GpsHome.Track track) {
        InfoWindow.closeAllInfoWindowsOn(mHistoryMapView);
        mHistoryMapView.getOverlays().clear();
        mHistoryMapView.getOverlays().add(0, mHistoryMapViewEventsOverlay); // also always on the bottom
        mHistoryMapView.getOverlays().add(1, mHistoryMapViewScaleBarOverlay);

        ArrayList<Marker> markers = new ArrayList<>();
        int n = 0;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE, minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        GeoPoint lastPoint = null;

        // The notice shows only on the history page; drawing continues so the map is still reset.
        if (!track.hasValidPoints() && mViewPager.getCurrentItem() == MonitoringPagerAdapter.PAGE_HISTORY) {
            Toast.makeText(this, String.format(getString(R.string.monitoring_history_unavail_text), obj.name, TrackerUtils.formatDate(track.from.getTime())), Toast.LENGTH_SHORT).show();
        }

        for (GpsHome.Segment segment: track.segments) {
            List<GeoPoint> geoPoints = new ArrayList<>();
            // Each segment's line starts at the previous segment's last valid point, so
            // consecutive segments join without breaks.
            if (lastPoint != null) {
                geoPoints.add(lastPoint);
            }
            for (GpsHome.Point point : segment.points) {
                if (point.lon != 0.0 && point.lat != 0.0) {
                    minLon = Math.min(minLon, point.lon);
                    maxLon = Math.max(maxLon, point.lon);
                    minLat = Math.min(minLat, point.lat);
                    maxLat = Math.max(maxLat, point.lat);

                    point.updateCalculatedFields(this, segment);

                    if (!"gap".equals(segment.type)) {
                        Marker marker = new Marker(mHistoryMapView);
                        float anchorH = Marker.ANCHOR_CENTER, anchorV = Marker.ANCHOR_CENTER;
                        int iconResource = R.drawable.logdot;

                        if ("message".equals(segment.type)) {
                            iconResource = R.drawable.ic_message_map;
                            // The anchor sits 34% across and 87% down the message icon instead of
                            // at its centre, fixing which spot of the icon lies on the position.
                            anchorH = 0.34f;
                            anchorV = 0.87f;
                        } else if ("stop".equals(segment.type)) {
                            iconResource = R.drawable.logstop;
                        }

                        setMarkerIcon(marker, iconResource);
                        marker.setPosition(point.toGeoPoint());
                        marker.setAnchor(anchorH, anchorV);
                        marker.setTitle(obj.name);
                        marker.setSnippet(point.text);
                        // The related object marks plain dot markers with true, so the passes
                        // below can pick start and finish among them and layer them separately.
                        marker.setRelatedObject(iconResource == R.drawable.logdot);
                        marker.setOnMarkerClickListener((marker1, mapView) -> {
                            marker1.showInfoWindow();
                            return true;
                        });

                        markers.add(marker);
                    }
                    geoPoints.add(point.toGeoPoint());
                    lastPoint = point.toGeoPoint();

                    ++n;
                }
            }

            Polyline polyline = new Polyline();
            polyline.setPoints(geoPoints);
            polyline.setWidth(3.0f * getResources().getDisplayMetrics().density);
            // Move segments are drawn at alpha 224 and all others at 112. The width is 3 dp,
            // converted to pixels through the display density.
            polyline.setColor(ColorUtils.setAlphaComponent(Color.RED, "move".equals(segment.type) ? 224 : 112));
            mHistoryMapView.getOverlays().add(polyline);
        }

        // The first dot marker gets the start icon, and the last one, found by scanning from the
        // end, gets finish. With a single dot, both passes hit the same marker and it ends up with
        // the finish icon. Message and stop markers keep their icons.
        for (Marker marker: markers) {
            if ((Boolean)marker.getRelatedObject()) {
                setMarkerIcon(marker, R.drawable.start);
                break;
            }
        }
        List<Marker> reversedMarkers = (List<Marker>) markers.clone();
        Collections.reverse(reversedMarkers);
        for (Marker marker: reversedMarkers) {
            if ((Boolean)marker.getRelatedObject()) {
                setMarkerIcon(marker, R.drawable.finish);
                break;
            }
        }
        // Dot markers are added first and message and stop markers after, so the latter draw above
        // the dots and lines.
        for (Marker marker: markers) {
            if ((Boolean)marker.getRelatedObject()) {
                mHistoryMapView.getOverlays().add(marker);
            }
        }
        for (Marker marker: markers) {
            if (!(Boolean)marker.getRelatedObject()) {
                mHistoryMapView.getOverlays().add(marker);
            }
        }

        // The box covers only valid points and is grown by 1.5; with no valid points the map keeps
        // its current zoom and position.
        mHistoryBoundingBox = n > 0 ? new BoundingBox(minLat, maxLon, maxLat, minLon).increaseByScale(1.5f) : null;
        if (n > 0) {
            zoomToBoundingBox(mHistoryMapView, mHistoryBoundingBox);
        }

        mHistoryMapView.invalidate();
    }

    /**
     * For each axis, the zoom is the ceiling of log2 of how often the box span fits into the full
     * extent: 360 degrees of longitude and about 170.1 of latitude. The smaller of the two is kept
     * so both spans fit. A box 1 degree tall and 2 wide gives 8 and 8, so zoom 8; one 0.5 tall and
     * 0.3 wide gives 9 and 11, so zoom 9.
     */
    public void zoomToBoundingBox(MapView mapView, BoundingBox boundingBox) {
        BoundingBox reference = new BoundingBox(85.05112877980659, -180, -85.05112877980659, 180);
        double zoomLatitude = Math.ceil(Math.log(reference.getLatitudeSpan() / boundingBox.getLatitudeSpan()) / Math.log(2));
        double zoomLongitude = Math.ceil(Math.log(reference.getLongitudeSpan() / boundingBox.getLongitudeSpan()) / Math.log(2));
        mapView.getController().setZoom((int) ((zoomLatitude < zoomLongitude) ? zoomLatitude : zoomLongitude));
        mapView.getController().setCenter(new GeoPoint(boundingBox.getCenter().getLatitude(), boundingBox.getCenter().getLongitude()));
    }

    /**
     * Opens a date picker at the current history day. The picked day keeps the current time of
     * day, which does not matter since historyShowObjectTrack cuts it to midnight. The day is
     * saved for the next start, and the selected history object's track is reloaded.
     */
    public void historyDatePicker(View view) {
        DatePickerDialog dialog = new DatePickerDialog(this, (view1, year, month, dayOfMonth) -> {
            Calendar newDate = Calendar.getInstance();
            newDate.set(year, month, dayOfMonth);
            mHistoryPeriodCalendar = newDate;
            mHistoryPeriodTextView.setText(TrackerUtils.formatDate(mHistoryPeriodCalendar.getTimeInMillis()));

            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong("monitoring_selected_date", mHistoryPeriodCalendar.getTimeInMillis());
            editor.apply();

            historyShowObjectTrack(mHistorySelectedObject, mHistoryPeriodCalendar.getTime());
        }, mHistoryPeriodCalendar.get(Calendar.YEAR), mHistoryPeriodCalendar.get(Calendar.MONTH), mHistoryPeriodCalendar.get(Calendar.DATE));
        dialog.show();
    }

    /**
     * Returns the id of the object selected on the visible page, or 0 when nothing is selected
     * there.
     */
    long selectedObjectId() {
        GpsHome.GridObj selectedObject = null;

        switch (mViewPager.getCurrentItem()) {
        case MonitoringPagerAdapter.PAGE_OBJECTS:
            selectedObject = (GpsHome.GridObj) mObjectsSpinner.getSelectedItem();
            break;
        case MonitoringPagerAdapter.PAGE_HISTORY:
            selectedObject = (GpsHome.GridObj) mHistoryObjectsSpinner.getSelectedItem();
            break;
        }

        return selectedObject != null ? selectedObject.id : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        log.debug("onSaveInstanceState()");
        // Save the user's current page state
        savedInstanceState.putInt("current_monitoring_page_index", mViewPager.getCurrentItem());

        SharedPreferences.Editor editor = mPrefs.edit();
        // The object id goes to preferences rather than the bundle, so updateObjects can reselect
        // the object even after a fresh start.
        editor.putLong("monitoring_prev_selected_object_id", selectedObjectId());
        editor.apply();

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the restore of state in onCreate has finished.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.debug("onOptionsItemSelected(): " + item + " " + item.getItemId());

        // The drawer toggle claims the home button first; other items go on to the switch.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            log.debug("onOptionsItemSelected(): drawer toggle");
            return true;
        }
        switch (item.getItemId()) {
        case R.id.action_about:
            TrackerUtils.showAbout(this, mPrefs);
            break;
        case R.id.action_readme:
            TrackerUtils.showReadme(this, mPrefs);
            break;
        case R.id.action_settings:
            startActivity(new Intent(this, TrackerPreferenceActivity.class));
            break;
        case R.id.action_tracker:
            // Switches to the tracker screen, reusing an existing instance, and finishes this one.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void historyMapZoomIn(View view) {
        mHistoryMapView.getController().zoomIn();
    }

    public void historyMapZoomOut(View view) {
        mHistoryMapView.getController().zoomOut();
    }

    /**
     * A manual zoom sets the flag so the next periodic refresh does not recentre; the history map
     * has no such flag.
     */
    public void objectsMapZoomIn(View view) {
        mObjectsMapView.getController().zoomIn();
        mObjectsMapViewZoomSet = true;
    }

    public void objectsMapZoomOut(View view) {
        mObjectsMapView.getController().zoomOut();
        mObjectsMapViewZoomSet = true;
    }

    @SuppressLint("StaticFieldLeak")
    private void asyncUpdateObjects() {
        log.debug("asyncUpdateObjects(): isLoggedIn: " + GpsHome.isLoggedIn());
        if (GpsHome.isLoggedIn()) {
            new AsyncTask<Void, Void, GpsHome.Grid>() {
                @Override
                protected void onPreExecute() {
                    mUpdateToast.show();
                }

                @Override
                protected GpsHome.Grid doInBackground(Void... args) {
                    try {
                        GpsHome.Grid grid = GpsHome.updateGrid();
                        GpsHome.updateUserObjects();
                        GpsHome.updateUserData();
                        return grid;
                    } catch (GpsHome.MalformedXml e) {
                        e.printStackTrace();
                    } catch (GpsHome.NotLoggedIn e) {
                        e.printStackTrace();
                        runOnUiThread(() -> login());
                    } catch (GpsHome.NetworkOrServerFailure e) {
                        e.printStackTrace();
                    } catch (GpsHome.InternalFailure e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(GpsHome.Grid grid) {
                    mUpdateToast.cancel();
                    // Nothing changes once the activity is finishing. A success also dismisses any
                    // retry dialog left from an earlier failure.
                    if (!MonitoringActivity.this.isFinishing()) {
                        if (grid != null) {
                            mUpdateAlertDialog.cancel();
                            updateObjects();
                        } else {
                            mUpdateAlertDialog.show();
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onResume() {
        log.debug("onResume()");
        super.onResume();

        enableTrackerService(isTrackerServiceEnabled());

        // A cancelled java.util.Timer cannot schedule new tasks. Since onPause cancels it, every
        // resume needs a new Timer. The one made in onCreate is cancelled first.
        mUpdateTimer.cancel();
        mUpdateTimer = new Timer();
        mUpdateToast = Toast.makeText(this, R.string.toast_updating_objects, Toast.LENGTH_LONG);
        // Created once per resume and reused by every failed refresh; its retry button runs the
        // refresh again at once.
        mUpdateAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.failed_to_update_objects_title)
                .setPositiveButton(R.string.failed_to_update_data_repeat, (dialog, id) -> {
                    asyncUpdateObjects();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {})
                .create();
        // The first refresh runs 15 seconds after resuming, then every 30 seconds until onPause
        // cancels the timer. Each one is handed from the timer thread to the main thread.
        mUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void run() {
                runOnUiThread(() -> asyncUpdateObjects());
            }
        }, 15000, 30000);
        // Cleared so the immediate rebuild below centres on the selected object.
        mObjectsMapViewZoomSet = false;
        setMapHardwareAcceleration(mPrefs.getBoolean("map_hw_accel", false));

        updateObjects();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and leaves the screen only when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void login() {
        if (!GpsHome.isLoggedIn()) {
            String username = StoredCredentials.getLastUsedAccount(mPrefs);
            String password = StoredCredentials.getPassword(username, mPrefs);

            log.debug("login(): username: " + username);

            if (StoredCredentials.isValidCredential(username, password)) {
                GpsHome.updateCredentials(username, password);
                GpsHome.asyncLogin(MonitoringActivity.this, () -> {
                    mActionBar.setTitle(GpsHome.getCurrentUsername());
                    updateObjects();
                }, failureCode -> {
                    StoredCredentials.updateLastUsedAccount(username, mPrefs);
                    Intent intent = new Intent(MonitoringActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                });
            } else {
                Intent intent = new Intent(MonitoringActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the login screen are handled. A successful result rebuilds the objects
        // page from the cache, whatever the loginResult extra says.
        if (requestCode == LoginActivity.REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                boolean result = data.getBooleanExtra("loginResult", false);
                log.debug("LoginActivity result: " + result);

                updateObjects();
            }
            else if (resultCode == RESULT_CANCELED) {
                log.debug("LoginActivity was cancelled");
            }
        }
    }

    /**
     * Broadcasts the message to the tracker service only while the service runs; otherwise the
     * message is dropped.
     */
    public void sendTrackerServiceMessage(String message) {
        if (isTrackerServiceRunning()) {
            Intent intent = new Intent();
            intent.setAction("com.wellaria.tracker.TRACKER_SERVICE");
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause() {
        // Stops periodic refreshes while the screen is not visible; onResume creates a new timer.
        mUpdateTimer.cancel();
        mObjectsMapViewZoomSet = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mUpdateTimer.cancel();
        mObjectsMapViewZoomSet = false;
        // Pairs with the registration in onCreate.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Serves the two pages from mPagesView instead of inflating them. A view can have only one
     * parent, so each page leaves the holder before joining the pager and goes back when the pager
     * releases it.
     */
    private class MonitoringPagerAdapter extends PagerAdapter {
        static final int PAGE_OBJECTS = 0;
        static final int PAGE_HISTORY = 1;

        /**
         * The array order fixes the page indices: position 0 is PAGE_OBJECTS and 1 is
         * PAGE_HISTORY, and the titles array follows the same order.
         */
        private int[] pageIds = {
                R.id.objectsPage,
                R.id.monitoringHistoryPage,
        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            log.debug("MonitoringPagerAdapter.instantiateItem(" + position + ")");

            View layout = mPagesView.findViewById(pageIds[position]);
            ((ViewGroup) mPagesView).removeView(layout);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object pageObject) {
            log.debug("MonitoringPagerAdapter.destroyItem(" + position + ")");

            View layout = (View)pageObject;
            container.removeView(layout);
            ((ViewGroup) mPagesView).addView(layout);
        }

        @Override
        public int getCount() {
            // The page count comes from pageIds, so the titles array must hold at least as many
            // names.
            return pageIds.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String[] pageNames = getResources().getStringArray(R.array.monitoring_page_names);
            return pageNames[position];
        }

        ViewPager.OnPageChangeListener getPageChangeListener()
        {
            return new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Persists the page so onCreate can reopen it on the next start.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putInt("current_monitoring_page_index", position);
                    editor.apply();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Does the passed view match the one associated with the page in instantiateItem?
            return view == object;
        }
    }

    /**
     * Inset in pixels added on every side of marker icons from API 21 on; a 48-pixel icon becomes
     * 96 pixels across, with the image centred.
     */
    final int MARKER_INSET_PX = 24;
}
