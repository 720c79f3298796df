/*
 * Shows the signed-in account's tracked objects as a filterable list, with a side drawer for
 * switching, adding, creating and removing stored accounts. Object data comes from GpsHome's
 * cache. updateObjects passes that cache through the group-spinner and search filters and copies
 * the result into the list and group adapters. asyncUpdateObjects fetches a fresh grid in the
 * background and then calls updateObjects. A Timer started in onResume and cancelled in onPause
 * drives the periodic refreshes, and a NotLoggedIn failure goes through login, which falls back to
 * LoginActivity when stored credentials do not work.
 */
package com.wellaria.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaria.tracker.GpsHome.CachedData;
import com.wellaria.tracker.GpsHome.Grid;
import com.wellaria.tracker.GpsHome.GridObj;
import com.wellaria.tracker.GpsHome.InternalFailure;
import com.wellaria.tracker.GpsHome.MalformedXml;
import com.wellaria.tracker.GpsHome.NetworkOrServerFailure;
import com.wellaria.tracker.GpsHome.NotLoggedIn;
import com.wellaria.tracker.GpsHome.ObjGroup;
import com.wellaria.tracker.GpsHome.UserObj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectListActivity extends AppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(ObjectListActivity.class);

    /**
     * Id of the synthetic all-groups entry that getGroups appends. getSelectedGroupName compares
     * against this id, not the entry's display name, to decide that no group filter applies.
     */
    static final long ALL_GROUP_ID = -200000000;

    /**
     * Last snapshot taken from GpsHome. The object rows read grid status from it, so updateObjects
     * replaces it before refilling the adapters.
     */
    private CachedData mCachedData;

    /**
     * Drives the periodic refreshes. A cancelled Timer cannot be scheduled again, so every restart
     * replaces it with a new instance.
     */
    private Timer mUpdateTimer;
    /**
     * Built once in onCreate and reused; it is shown while a background update runs and cancelled
     * when the update returns.
     */
    private Toast mUpdateToast;
    /**
     * Offers a retry after a failed update. It is created in onResume, and the result handler in
     * asyncUpdateObjects needs it to exist by then.
     */
    private AlertDialog mUpdateAlertDialog;

    private SharedPreferences mPrefs;

    private TelephonyManager mTelephonyManager;

    private DrawerLayout mDrawerLayout;
    private NavigationView mDrawerView;
    private ListView mDrawerList;
    private ArrayAdapter<String> mDrawerItemsAdapter;
    private ArrayAdapter<ObjGroup> mGroupAdapter;
    /**
     * Stays null until onCreateOptionsMenu takes the spinner from the action bar; until then
     * getSelectedGroupName reports no group filter.
     */
    private Spinner mGroupSpinner = null;
    /**
     * Current search text, compared ignoring case; an empty string means no name filter.
     */
    private String mSearchQuery = "";
    private ListView mObjectsListView;
    private ArrayAdapter<UserObj> mObjectsAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private ActionBar mActionBar;


    /**
     * Builds the drawer rows: stored account names sorted case-insensitively, then six fixed rows
     * (add, create and remove account, a blank spacer, add object, manage objects). The click
     * handler finds the fixed rows by their distance from the end, so their count and order must
     * stay in step with it. Example: with two accounts the list has eight rows, and row 2 (8 - 6)
     * is add account.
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

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Logging is configured first so the rest of onCreate can log. It is given the value from
        // TrackerUtils.getImei, and the log_enabled preference defaults to off.
        TrackerUtils.configureLogback(this,
                                      TrackerUtils.getImei(mPrefs, mTelephonyManager),
                                      mPrefs.getBoolean("log_enabled", false));

        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        mActionBar = getSupportActionBar();
        setContentView(R.layout.object_list);
        mUpdateTimer = new Timer();


        // Drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerView = (NavigationView) findViewById(R.id.navigation);
        mDrawerList = (ListView) findViewById(R.id.navigationList);

        ArrayList<String> items = drawerItemList();

        // Highlights the row whose text equals the signed-in username. After an account switch,
        // notifyDataSetChanged alone is enough to move the highlight.
        mDrawerItemsAdapter = new ArrayAdapter<String>(this, R.layout.accounts_list_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                v.setBackgroundResource(GpsHome.getCurrentUsername()
                                               .equals(mDrawerItemsAdapter.getItem(position)) ? android.R.color.holo_blue_light
                                               : android.R.color.background_light);
                return v;
            }
        };

        mDrawerList.setAdapter(mDrawerItemsAdapter);
        // Fixed rows are matched by counting back from the end, so the checks hold however many
        // accounts come before them; every other row is an account name. The drawer is closed
        // after every branch.
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> {

            if (position == parent.getCount() - 6) {
                // Clears the current credentials so the login prompt starts empty. On success the
                // new account is stored and made last-used, then the drawer rows and the object
                // list are rebuilt.
                GpsHome.updateCredentials("", "");

                GpsHome.showLoginPrompt(ObjectListActivity.this, () -> {
                    StoredCredentials.add(GpsHome.getCurrentUsername(),
                                          GpsHome.getCurrentPassword(),
                                          mPrefs);

                    StoredCredentials.updateLastUsedAccount(GpsHome.getCurrentUsername(),
                                                            mPrefs);

                    mDrawerItemsAdapter.clear();
                    mDrawerItemsAdapter.addAll(drawerItemList());
                    mDrawerItemsAdapter.notifyDataSetChanged();

                    updateObjects();
                });
            } else if (position == parent.getCount() - 5) {
                Intent i = new Intent(ObjectListActivity.this, RegisterActivity.class);
                // NEW_TASK with CLEAR_TASK throws away this task's activities, so registration
                // starts with no back stack to return to.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            } else if (position == parent.getCount() - 4) {
                // Captured before the dialog is shown, so confirming removes the account that was
                // active when the row was tapped.
                final String currentUsername = GpsHome.getCurrentUsername();

                new AlertDialog.Builder(ObjectListActivity.this).
                        setMessage(String.format(getString(R.string.login_remove_account_confirmation_text),
                                                 currentUsername)).
                        setTitle(R.string.login_remove_account_confirmation_title).
                        setPositiveButton(android.R.string.ok,
                                          (dialog, which) -> {
                                              StoredCredentials.remove(currentUsername,
                                                                       mPrefs);
                                              // Both the stored and the in-memory credentials are
                                              // dropped before logging out. Once logout completes,
                                              // the task is replaced by LoginActivity.
                                              GpsHome.updateCredentials("",
                                                                        "");

                                              GpsHome.asyncLogout(ObjectListActivity.this,
                                                                  () -> {
                                                                      Intent i = new Intent(ObjectListActivity.this,
                                                                                            LoginActivity.class);
                                                                      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                      startActivity(i);
                                                                      finish();
                                                                  });
                                          }).
                        setNegativeButton(android.R.string.cancel,
                                          (dialog,
                                           which) -> {
                                          }).
                        show();
            } else if (position == parent.getCount() - 3) {
                // Blank item
            } else if (position == parent.getCount() - 2) {
                // Add object
                Intent intent = new Intent(this, ObjectEditorActivity.class);
                intent.putExtra("edit_mode", "add");
                startActivity(intent);
            } else if (position == parent.getCount() - 1) {
                // Manage objects
            } else {
                // Tapping the current account does nothing. Another account is logged in with its
                // stored password, and only after that succeeds is it made last-used, the
                // highlight moved and the objects reloaded.
                String item = mDrawerItemsAdapter.getItem(position);
                if (item != null && !item.equals(GpsHome.getCurrentUsername())) {
                    GpsHome.updateCredentials(item,
                                              StoredCredentials.getPassword(item,
                                                                            mPrefs));

                    GpsHome.asyncLogin(ObjectListActivity.this,
                                       () -> {
                                           StoredCredentials.updateLastUsedAccount(item,
                                                                                   mPrefs);
                                           mDrawerItemsAdapter.notifyDataSetChanged();
                                           updateObjects();
                                       });

                }
            }
            mDrawerLayout.closeDrawer(mDrawerView);
        });

        // Adds only logging; the toggle itself opens and closes the drawer from the action-bar
        // home button, which is enabled below.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                log.debug("onDrawerClosed");
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                log.debug("onDrawerOpened");
                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);

        // List
        mCachedData = GpsHome.getCachedData();

        // Rows alternate background colour by the parity of their position. The icon is set only
        // when the object's icon is non-zero. The status text and location icon come from the grid
        // entry with the same id, and each is set only when that entry exists and the value is
        // set.
        mObjectsAdapter = new ArrayAdapter<UserObj>(ObjectListActivity.this,
                                                    R.layout.object_list_item,
                                                    R.id.objectsListItemText,
                                                    filterObjects(mCachedData.userObjects.objects.values())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);

                row.setBackgroundResource((position % 2) == 1 ? R.color.messagesListItemBgOdd
                                                              : R.color.messagesListItemBgEven);

                ImageView icon = (ImageView) row.findViewById(R.id.objectsListItemIcon);
                ImageView locationIcon = (ImageView) row.findViewById(R.id.objectsListItemLocation);
                TextView status = (TextView) row.findViewById(R.id.objectsListItemStatus);
                UserObj obj = getItem(position);
                if (obj != null) {
                    if (obj.icon != 0) {
                        icon.setImageResource(obj.getIconResourceId(ObjectListActivity.this));
                    }
                    GridObj gridObj = mCachedData.grid.objects.get(obj.id);
                    if (gridObj != null && gridObj.mapiconstatetext != null)
                        status.setText(gridObj.mapiconstatetext);
                    if (gridObj != null && gridObj.mapiconstate != 0)
                        locationIcon.setImageResource(gridObj.mapiconstate);
                }
                return row;
            }
        };

        mObjectsListView = (ListView) findViewById(R.id.objectsListView);
        mObjectsListView.setAdapter(mObjectsAdapter);
        mObjectsListView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ObjectDetailsActivity.class);
            // Positions refer to the adapter's filtered list, so the id passed on is that of the
            // row actually tapped, not one from the full cached set.
            intent.putExtra("object_id", mObjectsAdapter.getItem(position).id);
            startActivity(intent);
        });

        // Filled here but not shown until onCreateOptionsMenu attaches it to the spinner.
        mGroupAdapter = new ArrayAdapter<>(ObjectListActivity.this,
                                           android.R.layout.simple_spinner_item,
                                           getGroups());
        mGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Replaces the timer made above; onResume cancels and replaces it once more before
        // anything is scheduled.
        mUpdateTimer.cancel();
        mUpdateTimer = new Timer();
        mUpdateToast = Toast.makeText(this, R.string.toast_updating_objects, Toast.LENGTH_LONG);
        // Starts a network refresh at once; its result is handled later on the main thread.
        asyncUpdateObjects();
    }

    /**
     * Returns the cached groups with the all-groups entry appended last, so it appears at the
     * bottom of the dropdown.
     */
    ArrayList<ObjGroup> getGroups() {
        ArrayList<ObjGroup> groups = new ArrayList<>(mCachedData.userData.groups.values());
        groups.add(new ObjGroup(ALL_GROUP_ID, getString(R.string.all_groups)));

        log.debug("getGroups(): " + groups);

        return groups;
    }

    /**
     * Empty string means no group filter. It is returned before the menu has created the spinner,
     * while nothing is selected, and for the all-groups entry.
     */
    String getSelectedGroupName() {
        if (mGroupSpinner == null || mGroupSpinner.getSelectedItemPosition() < 0 ||
            ((ObjGroup) mGroupSpinner.getSelectedItem()).id == ALL_GROUP_ID)
            return "";

        return ((ObjGroup) mGroupSpinner.getSelectedItem()).name;
    }

    /**
     * Keeps an object only if it passes both filters. Its group name must equal the selected name
     * exactly, and its name must contain the search text, ignoring case. A filter is skipped when
     * its value is empty. Example: with no group selected and the query "tru", "Truck 1" is kept
     * and "Van" is dropped. The order of the input collection is preserved.
     */
    public ArrayList<UserObj> filterObjects(Collection<UserObj> objects) {
        ArrayList<UserObj> filtered = new ArrayList<>();
        String selectedGroupName = getSelectedGroupName();

        for (UserObj object : objects) {
            if (!selectedGroupName.isEmpty() && !selectedGroupName.equals(object.groupName))
                continue;

            if (!mSearchQuery.isEmpty() && !object.name.toLowerCase()
                                                       .contains(mSearchQuery.toLowerCase()))
                continue;

            filtered.add(object);
        }

        log.debug("filterObjects(): filtered " + objects.size() + " objects to " + filtered.size());

        return filtered;
    }

    /**
     * Re-reads the cache and refills both adapters without any network work, which is why the
     * search and spinner listeners can call it on every change.
     */
    public void updateObjects() {
        log.debug("updateObjects()");

        mCachedData = GpsHome.getCachedData();

        mObjectsAdapter.clear();
        mObjectsAdapter.addAll(filterObjects(mCachedData.userObjects.objects.values()));
        mObjectsAdapter.notifyDataSetChanged();

        mGroupAdapter.clear();
        mGroupAdapter.addAll(getGroups());
        mGroupAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log.debug("onSaveInstanceState()");
        mPrefs.edit()
              .apply();

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.object_list, menu);

        // Each keystroke and each submit stores the text and refilters at once. Returning false
        // leaves SearchView's own handling of the event in place.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchQuery = query;
                updateObjects();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchQuery = newText;
                updateObjects();
                return false;
            }
        });
        searchView.setOnSearchClickListener(view -> updateObjects());

        // From here on getSelectedGroupName reads this spinner. Any selection, or losing the
        // selection, refilters the list.
        mGroupSpinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.action_group));
        mGroupSpinner.setAdapter(mGroupAdapter);
        mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateObjects();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateObjects();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.debug("onOptionsItemSelected(): " + item + " " + item.getItemId());
        // The drawer toggle handles the home button before any menu id is checked.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            log.debug("onOptionsItemSelected(): drawer toggle");
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_add_object:
                Intent addIntent = new Intent(this, ObjectEditorActivity.class);
                addIntent.putExtra("edit_mode", "add");
                startActivity(addIntent);
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, TrackerPreferenceActivity.class));
                break;
            case R.id.action_readme:
                TrackerUtils.showReadme(this, mPrefs);
                break;
            case R.id.action_about:
                TrackerUtils.showAbout(this, mPrefs);
                break;
            // Finishing returns to whichever activity started this one.
            case R.id.action_monitoring:
                finish();
                break;
            case R.id.action_tracker:
                Intent trackerIntent = new Intent(this, MainActivity.class);
                // Brings an existing MainActivity to the front instead of stacking a new one, then
                // finishes this activity.
                trackerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                       Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(trackerIntent);
                finish();
                break;
        }

        // Every case still ends by returning the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("StaticFieldLeak")
    private void asyncUpdateObjects() {
        log.debug("asyncUpdateObjects(): isLoggedIn: " + GpsHome.isLoggedIn());

        if (!GpsHome.isLoggedIn())
            return;

        new AsyncTask<Void, Void, Grid>() {

            @Override
            protected void onPreExecute() {
                if (ObjectListActivity.this.isFinishing())
                    return;

                mUpdateToast.show();
            }

            @Override
            protected Grid doInBackground(Void... params) {
                try {
                    // Every caught failure leaves the result null, and the result handler treats
                    // null as a failed update.
                    return GpsHome.updateGrid();
                } catch (MalformedXml e) {
                    e.printStackTrace();
                } catch (NotLoggedIn e) {
                    e.printStackTrace();
                    // login starts activities and may finish this one, so it is posted to the main
                    // thread.
                    runOnUiThread(() -> login());
                } catch (NetworkOrServerFailure e) {
                    e.printStackTrace();
                } catch (InternalFailure e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Grid updated) {
                if (ObjectListActivity.this.isFinishing())
                    return;

                mUpdateToast.cancel();
                if (updated != null) {
                    mUpdateAlertDialog.cancel();
                    updateObjects();
                } else {
                    mUpdateAlertDialog.show();
                }
            }

        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    public void login() {
        if (GpsHome.isLoggedIn())
            return;

        final String username = StoredCredentials.getLastUsedAccount(mPrefs);
        final String password = StoredCredentials.getPassword(username, mPrefs);
        log.debug("login(): username: " + username);
        if (StoredCredentials.isValidCredential(username, password)) {
            GpsHome.updateCredentials(username, password);
            GpsHome.asyncLogin(this,
                               () -> {
                                   updateObjects();
                               },
                               e -> {
                                   // Keeps the failed account as the last-used one before handing
                                   // over to LoginActivity.
                                   StoredCredentials.updateLastUsedAccount(username, mPrefs);
                                   Intent i = new Intent(this, LoginActivity.class);
                                   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                   startActivity(i);
                                   finish();
                               });
        } else {
            Intent i = new Intent(this, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onResume() {
        log.debug("onResume()");
        super.onResume();

        // A cancelled Timer cannot be scheduled again, and onPause cancels it, so each resume
        // needs a new one. The one made in onCreate is cancelled first.
        mUpdateTimer.cancel();
        mUpdateTimer = new Timer();
        // Rebuilt on each resume so it belongs to the current window. The positive button retries
        // the update; the negative button only closes the dialog.
        mUpdateAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.failed_to_update_objects_title).setPositiveButton(R.string.failed_to_update_data_repeat,
                                                                                                                                (dialog,
                                                                                                                                 which) -> {
                                                                                                                                    asyncUpdateObjects();
                                                                                                                                }).setNegativeButton(android.R.string.cancel,
                                                                                                                                                     (dialog,
                                                                                                                                                      which) -> {
                                                                                                                                                     }).create();
        // First periodic refresh 15 s after resuming, then every 30 s, each handed from the timer
        // thread to the main thread, until onPause cancels it. Because the schedule is fixed-rate, runs that fall behind are made
        // up in quick succession.
        mUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                                             @Override
                                             @SuppressLint("StaticFieldLeak")
                                             public void run() {
                                                 runOnUiThread(() -> asyncUpdateObjects());
                                             }
                                         },
                                         15000,
                                         30000);
        // Shows the cached data at once instead of waiting for the first timer run.
        updateObjects();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a LoginActivity request the result is only logged, and the list is refreshed on OK.
        if (requestCode == LoginActivity.REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                boolean result = data.getBooleanExtra("loginResult", false);
                log.debug("LoginActivity result: " + result);
                updateObjects();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                log.debug("LoginActivity was cancelled");
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops the periodic refreshes while the activity is hidden; onResume makes and schedules
        // a fresh timer.
        mUpdateTimer.cancel();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Calling cancel again after onPause has no further effect.
        mUpdateTimer.cancel();
        super.onDestroy();
    }
}
