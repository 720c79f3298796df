/*
 * Shows the details of one tracked object, chosen by the "object_id" intent extra and read from
 * the GpsHome cache, and lets the user edit it, change its pricing plan or delete it. onCreate
 * sets up logging, the action bar and the view references. onResume rebuilds the menu and calls
 * updateDetails, so the screen shows fresh cached data whenever it comes back into view, for
 * example after the editor closes. The edit and pricing-plan actions both start
 * ObjectEditorActivity with the same id and a different "edit_mode" extra. Deletion asks for
 * confirmation, runs the server calls on a background task, and then closes the screen on success
 * or shows an error dialog on failure.
 */
package com.wellaria.tracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectDetailsActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(ObjectDetailsActivity.class);

    private SharedPreferences mPrefs;
    private TelephonyManager mTelephonyManager;
    private ActionBar mActionBar;

    /**
     * Cache snapshot, replaced on every updateDetails call rather than kept from onCreate.
     */
    private GpsHome.CachedData mCachedData;
    /**
     * Set in updateDetails, which onResume runs before the user can tap anything, so the edit,
     * pricing-plan and delete actions see the current id. It is 0 when the intent has no
     * "object_id" extra.
     */
    private long mObjectId;
    private ImageView mObjectIcon;
    private TextView mObjectName;
    private TextView mObjectImei;
    private TextView mObjectGroup;
    private TextView mObjectCurrentPricingPlan;
    private TextView mObjectNextPricingPlan;
    private TextView mObjectTimezone;
    /**
     * Built once so that onPostExecute cancels the same toast instance that onPreExecute showed.
     */
    private Toast mDeleteToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate(): savedInstanceState: " + savedInstanceState);
        super.onCreate(savedInstanceState);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Logging is configured first, keyed by the device IMEI; it is switched off unless the
        // "log_enabled" preference is true.
        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager),
            mPrefs.getBoolean("log_enabled", false));

        // Window features must be requested before setContentView, or Android throws an exception.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        mActionBar = getSupportActionBar();
        mActionBar.setTitle(R.string.object_details_title);

        setContentView(R.layout.object_details);
        mObjectIcon = findViewById(R.id.objectIcon);
        mObjectName = findViewById(R.id.objectName);
        mObjectImei = findViewById(R.id.objectImei);
        mObjectGroup = findViewById(R.id.objectGroup);
        mObjectCurrentPricingPlan = findViewById(R.id.objectCurrentPricingPlan);
        mObjectNextPricingPlan = findViewById(R.id.objectNextPricingPlan);
        mObjectTimezone = findViewById(R.id.objectTimezone);
        mDeleteToast = Toast.makeText(this, R.string.toast_deleting_object, Toast.LENGTH_LONG);
    }

    void updateDetails() {
        mCachedData = GpsHome.getCachedData();

        mObjectId = getIntent().getLongExtra("object_id", 0);
        // When the id has no entry in the cache, the null branch below is skipped and every view
        // keeps its previous content.
        GpsHome.UserObj userObj = mCachedData.userObjects.objects.get(mObjectId);
        log.debug("updateDetails(): object id " + mObjectId + ": " + userObj);
        if (null != userObj) {
            mObjectIcon.setImageResource(userObj.getIconResourceId(this));
            mObjectName.setText(userObj.name);
            mObjectImei.setText(String.format(getString(R.string.object_details_imei), userObj.imei));

            // An empty group name is shown as the "no group" placeholder string rather than as a
            // blank.
            String groupName = userObj.groupName.isEmpty() ? getString(R.string.object_details_no_group) : userObj.groupName;
            mObjectGroup.setText(String.format(getString(R.string.object_details_group), groupName));

            mObjectCurrentPricingPlan.setText(String.format(getString(R.string.object_details_current_pricing_plan),
                userObj.currentPricingPlan));

            // The next-plan row appears only when a next plan is set. If the current plan has an
            // end date, both the date and the plan name go through the format string; otherwise
            // only the raw plan name is shown.
            if (!userObj.nextPricingPlan.isEmpty()) {
                String nextPricingPlanStr = userObj.nextPricingPlan;
                if (null != userObj.currentPricingPlanValidUntil) {
                    nextPricingPlanStr = String.format(getString(R.string.object_details_next_pricing_plan),
                        TrackerUtils.formatDate(userObj.currentPricingPlanValidUntil.getTime()), userObj.nextPricingPlan);
                }
                mObjectNextPricingPlan.setText(nextPricingPlanStr);
                mObjectNextPricingPlan.setVisibility(View.VISIBLE);
            } else {
                mObjectNextPricingPlan.setVisibility(View.GONE);
            }

            // The object's tz key is looked up in the user's time-zone table first, and
            // GpsHome.TimeZone.getSystem is the fallback when the table has no entry for it.
            GpsHome.TimeZone tz = mCachedData.userData.timeZones.get(userObj.tz);
            if (null == tz)
                tz = GpsHome.TimeZone.getSystem(userObj.tz);
            mObjectTimezone.setText(tz.name);
        }
    }

    @Override
    public void onResume() {
        log.debug("onResume()");
        super.onResume();

        // Rebuilds the options menu on every resume, before the details are refreshed.
        invalidateOptionsMenu();
        updateDetails();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.object_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        log.debug("onOptionsItemSelected(): " + mi + " " + mi.getItemId());
        // Edit opens the editor in "edit" mode for this object and close finishes the screen.
        // Every branch still passes the item to the superclass.
        switch (mi.getItemId()) {
            case R.id.action_edit: {
                Intent intent = new Intent(this, ObjectEditorActivity.class);
                intent.putExtra("object_id", mObjectId);
                intent.putExtra("edit_mode", "edit");
                startActivity(intent);
                break;
            }

            case R.id.action_close:
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * Takes the clicked View; it opens the same editor as the edit menu action, but in
     * "edit_pricing_plan" mode.
     */
    public void changePricingPlan(View button) {
        Intent intent = new Intent(this, ObjectEditorActivity.class);
        intent.putExtra("object_id", mObjectId);
        intent.putExtra("edit_mode", "edit_pricing_plan");
        startActivity(intent);
    }

    @SuppressLint("StaticFieldLeak")
    public void deleteObject(View button) {
        new AlertDialog.Builder(this)
            .setMessage(R.string.delete_object_confirmation_text)
            .setTitle(R.string.delete_object_confirmation_title)
            .setPositiveButton(R.string.delete_object_confirmation_delete, (DialogInterface dialog, int id) -> {
                // The anonymous task keeps a reference to the activity, which the SuppressLint
                // annotation on this method silences. SUCCESS and FAILURE are the only results it
                // returns.
                new AsyncTask<Void, Void, Integer>() {
                    static final int SUCCESS = 0;
                    static final int FAILURE = 1;
                    String mErrorMessage;

                    @Override
                    protected void onPreExecute() {
                        // Skips the toast when the activity is already closing.
                        if (!isFinishing()) {
                            mDeleteToast.show();
                        }
                    }

                    @Override
                    protected Integer doInBackground(Void... params) {
                        // The steps run in order: delete on the server, reload the object list,
                        // refresh the grid, then notify clients. Any exception stops the remaining
                        // steps. A network or server failure is reported with a generic connection
                        // message, and every other failure uses the exception's own message.
                        try {
                            GpsHome.deleteObject(mObjectId);
                            GpsHome.updateUserObjects();
                            GpsHome.updateGrid();
                            GpsHome.notifyClients(ObjectDetailsActivity.this);
                        } catch (GpsHome.PermissionError e) {
                            mErrorMessage = e.getMessage();
                            return FAILURE;
                        } catch (GpsHome.InternalFailure e) {
                            mErrorMessage = e.getMessage();
                            return FAILURE;
                        } catch (GpsHome.NetworkOrServerFailure e) {
                            mErrorMessage = getString(R.string.server_connection_problem);
                            return FAILURE;
                        } catch (GpsHome.NotLoggedIn e) {
                            mErrorMessage = e.getMessage();
                            return FAILURE;
                        } catch (GpsHome.MalformedXml e) {
                            mErrorMessage = e.getMessage();
                            return FAILURE;
                        }

                        return SUCCESS;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // The toast is cancelled whatever the outcome. On success, finish returns
                        // the user to the previous screen, because this object no longer exists.
                        if (!isFinishing()) {
                            mDeleteToast.cancel();
                        }
                        if (result == SUCCESS) {
                            finish();
                        } else {
                            // The error dialog is shown only while the activity is still alive,
                            // and its OK button just dismisses it.
                            if (!isFinishing()) {
                                new AlertDialog.Builder(ObjectDetailsActivity.this)
                                    .setMessage(mErrorMessage)
                                    .setTitle(R.string.delete_object_error_title)
                                    .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> {
                                    }).show();
                            }
                        }
                    }
                }.execute();
            })
            .setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int id) -> {
            }).show();
    }
}
