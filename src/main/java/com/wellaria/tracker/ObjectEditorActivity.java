/*
 * A multi-page wizard that adds a tracked object, edits one, or changes only its pricing plan.
 * Every page is inflated once into a holder view, and the pager adapter moves pages between that
 * holder and the ViewPager. Each page's back and next handlers move to a fixed page index.
 * prefillDetails copies the GpsHome cached data held in mCachedData into the spinner and list
 * adapters, and into the input fields when the object already exists. IMEI verification, saving
 * and plan changes run in AsyncTasks that call GpsHome; on failure they show a dialog, and a
 * failed save or plan change also refills from fresh cached data. mEditMode from the intent sets
 * the start page, the back limit and which steps appear.
 */
package com.wellaria.tracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectEditorActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(ObjectEditorActivity.class);
    /**
     * Used only in onCreate, together with mPrefs, to get the device IMEI and the logging switch
     * for configureLogback.
     */
    private TelephonyManager mTelephonyManager;
    private SharedPreferences mPrefs;

    /**
     * Holder view inflated from the object_editor layout that contains every page. Pages are
     * looked up in it by id and are detached from it while the pager shows them; widgets are found
     * through it, not through the activity.
     */
    private View mPagesView;
    private ViewPager mViewPager;
    ActionBar mActionBar;

    /**
     * Snapshot from GpsHome.getCachedData(), read by getGroups, getTrackerModels, getTimeZones,
     * getPricingPlans and prefillDetails. It is replaced after a failed save or plan change so the
     * refill uses the refreshed data.
     */
    private GpsHome.CachedData mCachedData;

    /**
     * Confirm-page widgets. updateConfirmDetails fills them each time the confirm page is
     * selected; the name and IMEI text watchers also mirror into two of them.
     */
    ImageView mConfirmObjectIcon;
    TextView mConfirmObjectName;
    TextView mConfirmImei;
    TextView mConfirmGroup;
    TextView mConfirmPricingPlan;
    TextView mConfirmTz;
    Button mConfirmCreate;

    /**
     * Items are icon ids boxed as Long; confirmCreate casts the selected item back to Long when
     * saving.
     */
    ArrayAdapter<Long> mObjectIconAdapter;
    Spinner mObjectIcon;
    EditText mObjectName;
    Button mNameNext;

    Spinner mTrackerSpinner;
    ArrayAdapter<GpsHome.TrackerModel> mTrackerAdapter;
    EditText mImei;
    Button mImeiNext;

    ArrayAdapter<GpsHome.TimeZone> mTzAdapter;
    Spinner mTzSpinner;
    CheckBox mDstCheckbox;

    ArrayAdapter<GpsHome.ObjGroup> mGroupAdapter;
    Spinner mGroupSpinner;
    /**
     * Position the group spinner last reported while the group page was showing. The add-group
     * dialog's cancel button restores it.
     */
    int mGroupSpinnerPrevSelection = 0;

    ListView mPricingPlanList;
    ArrayAdapter<GpsHome.PricingPlan> mPricingPlanAdapter;
    TextView mPricingPlanDetails;
    Button mPricingPlanSkip;

    TextView mCurrentPricingPlan;
    TextView mCurrentPricingPlanValidUntil;
    TextView mNewPricingPlan;
    RadioButton mSwitchAfter;
    RadioButton mSwitchNow;

    /**
     * getGroups puts NO_GROUP_ID first and ADD_GROUP_ID last in the group list. NEW_GROUP_ID marks
     * a typed group name not found among the cached groups; confirmCreate sends that name and a
     * null group id instead of the marker.
     */
    static final long NO_GROUP_ID = 0,           // no group selected
                      ADD_GROUP_ID = -200000000, // special group: run 'add group' sequence
                      NEW_GROUP_ID = -300000000; // new group selected

    // edit modes:
    //   add: add new objects
    //   edit: edit existing object
    //   edit_pricing_plan: change the pricing plan of an existing object,
    //     starting at the choose pricing plan page of the flow
    private String mEditMode;
    /**
     * From the "object_id" extra, default 0. Lookups in userObjects.objects with an id that is not
     * cached return null, and every caller treats null as a new object.
     */
    private long mObjectId;

    /**
     * Set only when a plan row is tapped, and cleared by confirming the skip dialog. It is sent as
     * its id, or null when unset, in both editObject calls.
     */
    private GpsHome.PricingPlan mChosenPricingPlan;

    private ObjectEditorPagerAdapter mObjectEditorPagerAdapter;

    /**
     * The name page is the first page in add and edit modes, so going back from it closes the
     * editor.
     */
    public void nameBack(View v) { finish(); }
    public void nameNext(View v) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_TRACKER);
    }

    public void trackerBack(View v) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_NAME);
    }
    /**
     * A null spinner selection counts as model id 0. Model id 0 skips the IMEI page: for example,
     * a model with id 0 goes from the tracker page straight to the timezone page, while any other
     * id goes to the IMEI page.
     */
    public void trackerNext(View v) {
        boolean onlyControl;
        Long trackerId = (mTrackerSpinner.getSelectedItem() != null
                ? ((GpsHome.TrackerModel) mTrackerSpinner.getSelectedItem()).id : 0L);
        onlyControl = (trackerId == 0);

        mViewPager.setCurrentItem(onlyControl
                                    ? ObjectEditorPagerAdapter.PAGE_TZ
                                    : ObjectEditorPagerAdapter.PAGE_IMEI);
    }

    public void imeiBack(View v) { mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_TRACKER); }
    @SuppressLint("StaticFieldLeak")
    public void imeiNext(View v) {
        // Null when mObjectId is not cached, which is the add case.
        final GpsHome.UserObj object = mCachedData.userObjects.objects.get(mObjectId);

        // Verification runs only for a non-empty IMEI that differs from the stored one. For
        // example, stored "123" and typed "123" goes straight to the timezone page, as does an
        // empty field; typed "124", or any IMEI for a new object, asks the server.
        boolean imeiChanged =
                mImei.getText().length() > 0 && (object == null || !object.imei.equals(mImei.getText().toString()));
        if (imeiChanged) {
            new AsyncTask<Void, Void, ArrayList<GpsHome.PricingPlan>>() {
                String mErrorMessage;

                @Override
                protected void onPreExecute() {
                    // A disabled Next button cannot start a second verification while this one
                    // runs.
                    mImeiNext.setEnabled(false);
                }

                @Override
                protected ArrayList<GpsHome.PricingPlan> doInBackground(Void... v) {
                    ArrayList<GpsHome.PricingPlan> pricingPlans;
                    try {
                        // The server returns the pricing plans offered for this IMEI. A network or
                        // server failure yields the localized connection message, and any other
                        // throwable yields its own message. A null result tells onPostExecute the
                        // call failed.
                        pricingPlans = GpsHome.verifyObject(mImei.getText().toString());
                    } catch (GpsHome.NetworkOrServerFailure f) {
                        mErrorMessage = getString(R.string.server_connection_problem);
                        return null;
                    } catch (Throwable t) {
                        mErrorMessage = t.getMessage();
                        return null;
                    }
                    return pricingPlans;
                }

                @Override
                protected void onPostExecute(final ArrayList<GpsHome.PricingPlan> pricingPlans) {
                    log.debug("imeiNext(): async task onPostExecute: " + pricingPlans);
                    mImeiNext.setEnabled(true);

                    // On success the plan list is replaced by the plans for this IMEI, overriding
                    // those prefillDetails took from the cache, and is scrolled to the top before
                    // moving to the timezone page.
                    if (pricingPlans != null) {
                        mPricingPlanAdapter.clear();
                        mPricingPlanAdapter.addAll(pricingPlans);
                        mPricingPlanAdapter.notifyDataSetChanged();
                        mPricingPlanList.setSelection(0);

                        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_TZ);
                    } else {
                        // The dialog is skipped if the activity is already finishing, because it
                        // needs a live window.
                        if (!isFinishing()) {
                            new AlertDialog.Builder(ObjectEditorActivity.this)
                                    .setMessage(mErrorMessage)
                                    .setTitle(R.string.verify_object_error_title)
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        // do nothing
                                    }).show();
                        }
                    }
                }
            }.execute();
        } else {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_TZ);
        }
    }

    /**
     * Mirrors the model id test in trackerNext, so going back from the timezone page skips the
     * IMEI page exactly when going forward did.
     */
    public void tzBack(View v) {
        boolean onlyControl;
        Long trackerId = (mTrackerSpinner.getSelectedItem() != null
                ? ((GpsHome.TrackerModel) mTrackerSpinner.getSelectedItem()).id : 0L);
        onlyControl = (trackerId == 0);

        mViewPager.setCurrentItem(onlyControl
                ? ObjectEditorPagerAdapter.PAGE_TRACKER
                : ObjectEditorPagerAdapter.PAGE_IMEI);
    }
    public void tzNext(View v) { mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_GROUP); }

    public void groupBack(View v) { mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_TZ); }
    public void groupNext(View v) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
    }

    public void choosePricingPlanBack(View v) {
        // In edit_pricing_plan mode this page is where the flow starts, so going back leaves the
        // editor.
        if (mEditMode.equals("edit_pricing_plan")) {
            finish();
        } else {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_GROUP);
        }
    }
    /**
     * In edit mode the confirm page is reached with mChosenPricingPlan unchanged. In the other
     * modes the user must first accept the no-plan warning, and accepting clears any plan tapped
     * earlier.
     */
    public void choosePricingPlanSkip(View v) {
        if (mEditMode.equals("edit")) {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CONFIRM);
        } else {
            if (!isFinishing()) {
                new AlertDialog.Builder(ObjectEditorActivity.this)
                        .setMessage(R.string.pricing_plan_not_selected_message)
                        .setTitle(R.string.pricing_plan_not_selected_title)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            mChosenPricingPlan = null;
                            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CONFIRM);
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            // do nothing
                        }).show();
            }
        }
    }

    public void pricingPlanDetailsBack(View v) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
    }
    /**
     * The review page appears only for a cached object whose currentPricingPlanId is above 1.
     * Otherwise edit_pricing_plan mode saves at once and the other modes go to the confirm page.
     * For example, a new object has no cached entry, so it goes straight to confirm.
     */
    public void pricingPlanDetailsChoose(View v) {
        boolean showReviewPlanPage = false;
        GpsHome.UserObj obj = mCachedData.userObjects.objects.get(mObjectId);

        if (obj != null && obj.currentPricingPlanId > 1) {
            showReviewPlanPage = true;
        }

        if (showReviewPlanPage) {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_REVIEW_PRICING_PLAN);
        } else {
            if (mEditMode.equals("edit_pricing_plan")) {
                changePricingPlan();
            } else {
                mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CONFIRM);
            }
        }
    }

    public void reviewPricingPlanBack(View v) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
    }

    public void reviewPricingPlanChoose(View v) {
        // Choosing "switch now" adds a warning dialog, and its OK runs the same step as the
        // unchecked path. mSwitchNow is sent to the server only by changePricingPlan();
        // confirmCreate always sends false.
        if (mSwitchNow.isChecked()) {
            if (!isFinishing()) {
                new AlertDialog.Builder(ObjectEditorActivity.this)
                        .setMessage(R.string.immediate_pricing_plan_change_warning_message)
                        .setTitle(R.string.immediate_pricing_plan_change_warning_title)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            if (mEditMode.equals("edit_pricing_plan")) {
                                changePricingPlan();
                            } else {
                                mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CONFIRM);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            // do nothing
                        }).show();
            }
        } else {
            if (mEditMode.equals("edit_pricing_plan")) {
                changePricingPlan();
            } else {
                mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CONFIRM);
            }
        }
    }

    /**
     * Click-handler overload that only returns to the choose page. The no-argument overload below
     * does the actual save.
     */
    public void changePricingPlan(View view) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
    }

    @SuppressLint("StaticFieldLeak")
    public void changePricingPlan() {
        new AsyncTask<Void, Void, Long>() {
            String mErrorMessage;

            @Override
            protected void onPreExecute() {
                mConfirmCreate.setEnabled(false);
            }

            @Override
            protected Long doInBackground(Void... v) {
                long id;
                try {
                    // Every object field is passed as null, so only the plan id and the switch-now
                    // flag are submitted. On success only the user objects are refreshed, without
                    // the grid update and client notice that confirmCreate does.
                    id = GpsHome.editObject(mObjectId,
                              null,
                              null,
                              null,
                              null,
                              null,
                              null,
                              null,
                              (mChosenPricingPlan != null ? mChosenPricingPlan.id : null),
                              mSwitchNow.isChecked());

                    GpsHome.updateUserObjects();
                } catch (GpsHome.NotEnoughMoney ex) {
                    // The server's message is kept for the dialog, and objects, grid and clients
                    // are still refreshed. Refresh failures are only printed, so the 0 result
                    // still reaches onPostExecute.
                    mErrorMessage = ex.getMessage();
                    try {
                        GpsHome.updateUserObjects();
                        GpsHome.updateGrid();
                        GpsHome.notifyClients(ObjectEditorActivity.this);
                    } catch (GpsHome.InternalFailure ex2) {
                        ex2.printStackTrace();
                    } catch (GpsHome.NetworkOrServerFailure ex2) {
                        ex2.printStackTrace();
                    } catch (GpsHome.NotLoggedIn ex2) {
                        ex2.printStackTrace();
                    } catch (GpsHome.MalformedXml ex2) {
                        ex2.printStackTrace();
                    }
                    return 0L;
                } catch (GpsHome.NetworkOrServerFailure f) {
                    mErrorMessage = getString(R.string.server_connection_problem);
                    return null;
                } catch (Throwable t) {
                    mErrorMessage = t.getMessage();
                    return null;
                }
                return id;
            }

            @Override
            protected void onPostExecute(final Long id) {
                log.debug("changePricingPlan(): async task onPostExecute: " + id);
                // The button is re-enabled whatever the outcome. For example, id 42 closes the
                // editor, while 0 or null shows the error and stays on the page.
                mConfirmCreate.setEnabled(true);

                if (id != null && id != 0) {
                    finish();
                } else {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(ObjectEditorActivity.this)
                                .setMessage(mErrorMessage)
                                .setTitle(R.string.add_object_error_title)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    // do nothing
                                }).show();
                    }
                    // The cache is re-read and every adapter rebuilt so the pages show current
                    // server state. Typed name and IMEI are overwritten only when the object is
                    // cached.
                    mCachedData = GpsHome.getCachedData();
                    prefillDetails();
                }
            }
        }.execute();
    }

    public void confirmBack(View v) {
        // Goes back to the plan list directly, skipping the details and review pages, unlike the
        // system back button.
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
    }

    @SuppressLint("StaticFieldLeak")
    public void confirmCreate(View v) {
        new AsyncTask<Void, Void, Long>() {
            String mErrorMessage;

            @Override
            protected void onPreExecute() {
                mConfirmCreate.setEnabled(false);
            }

            @Override
            protected Long doInBackground(Void... v) {
                long id;
                try {
                    // For example, a group typed as "Vans" that is not cached has id NEW_GROUP_ID,
                    // so it is sent as newGroupName "Vans" with groupId null. An existing group
                    // sends its id, and "no group" sends NO_GROUP_ID.
                    Long groupId = (mGroupSpinner.getSelectedItem() != null
                                        ? ((GpsHome.ObjGroup) mGroupSpinner.getSelectedItem()).id : null);
                    String newGroupName = null;
                    if (groupId != null && groupId.equals(NEW_GROUP_ID)) {
                        newGroupName = ((GpsHome.ObjGroup) mGroupSpinner.getSelectedItem()).name;
                        groupId = null;
                    }

                    Long modelId = (mTrackerSpinner.getSelectedItem() != null
                                        ? ((GpsHome.TrackerModel) mTrackerSpinner.getSelectedItem()).id : null);

                    String tz = (mTzSpinner.getSelectedItem() != null
                                    ? ((GpsHome.TimeZone) mTzSpinner.getSelectedItem()).id : null);

                    id = GpsHome.editObject(mEditMode.equals("add") ? null : mObjectId,
                                        mImei.getText().toString(),
                                        mObjectName.getText().toString(),
                                        modelId,
                                        groupId,
                                        newGroupName,
                                        (Long)mObjectIcon.getSelectedItem(),
                                        tz,
                                        (mChosenPricingPlan != null ? mChosenPricingPlan.id : null),
                                        false);

                    // After a save, cached objects, grid and listening clients are refreshed so
                    // other screens show the change.
                    GpsHome.updateUserObjects();
                    GpsHome.updateGrid();
                    GpsHome.notifyClients(ObjectEditorActivity.this);
                } catch (GpsHome.NetworkOrServerFailure f) {
                    mErrorMessage = getString(R.string.server_connection_problem);
                    return null;
                } catch (GpsHome.NotEnoughMoney ex) {
                    // Unlike the other failures, this returns 0 rather than null after refreshing.
                    // onPostExecute uses that to tell the two apart.
                    mErrorMessage = ex.getMessage();
                    try {
                        GpsHome.updateUserObjects();
                        GpsHome.updateGrid();
                        GpsHome.notifyClients(ObjectEditorActivity.this);
                    } catch (GpsHome.InternalFailure ex2) {
                        ex2.printStackTrace();
                    } catch (GpsHome.NetworkOrServerFailure ex2) {
                        ex2.printStackTrace();
                    } catch (GpsHome.NotLoggedIn ex2) {
                        ex2.printStackTrace();
                    } catch (GpsHome.MalformedXml ex2) {
                        ex2.printStackTrace();
                    }
                    return 0L;
                } catch (Throwable t) {
                    mErrorMessage = t.getMessage();
                    return null;
                }
                return id;
            }

            @Override
            protected void onPostExecute(final Long id) {
                log.debug("confirmCreate(): async task onPostExecute: " + id);
                mConfirmCreate.setEnabled(true);

                // A non-zero id closes the editor at once. For 0 (NotEnoughMoney) the dialog's OK
                // closes the editor, since id is non-null. For null (other failures) OK only
                // dismisses, so the user can correct and retry.
                if (id != null && id != 0) {
                    finish();
                } else {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(ObjectEditorActivity.this)
                                .setMessage(mErrorMessage)
                                .setTitle(R.string.add_object_error_title)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    if (id != null) {
                                        finish();
                                    }
                                }).show();
                    }
                    // The cache is reloaded and the widgets refilled, as after a failed plan
                    // change.
                    mCachedData = GpsHome.getCachedData();
                    prefillDetails();
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // Steps back one page index until the mode's first page, then lets the system close the
        // activity. Because it steps by index, back from the timezone page (3) lands on the IMEI
        // page (2) even when the model skipped it, and back from confirm (8) lands on review (7).
        int currPosition = mViewPager.getCurrentItem();
        int limit = (mEditMode.equals("edit_pricing_plan")
                        ? ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN
                        : ObjectEditorPagerAdapter.PAGE_NAME);
        if (currPosition > limit) {
            mViewPager.setCurrentItem(currPosition - 1);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint({"StaticFieldLeak", "ClickableViewAccessibility", "InflateParams"})
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The intent must carry edit_mode, because mEditMode.equals is called without a null
        // check.
        super.onCreate(savedInstanceState);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTelephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager),
                         mPrefs.getBoolean("log_enabled", false));
        GpsHome.setAppVersion(TrackerUtils.getVersionName(this));

        mCachedData = GpsHome.getCachedData();

        mObjectId = getIntent().getLongExtra("object_id", 0);
        mEditMode = getIntent().getStringExtra("edit_mode");

        log.debug("onCreate(): mEditMode: " + mEditMode);

        // Android requires requestFeature before setContentView adds content, so this order must
        // stay.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        mActionBar = getSupportActionBar();

        setContentView(R.layout.object_editor_pager);

        mPagesView = LayoutInflater.from(this).inflate(R.layout.object_editor, null);

        mViewPager = findViewById(R.id.viewPager);
        // A limit of 10 covers all 9 pages, so once instantiated a page stays in the pager instead
        // of being destroyed and re-attached while paging.
        mViewPager.setOffscreenPageLimit(10);
        mObjectEditorPagerAdapter = new ObjectEditorPagerAdapter();
        mViewPager.setAdapter(mObjectEditorPagerAdapter);
        mViewPager.addOnPageChangeListener(mObjectEditorPagerAdapter.getPageChangeListener());

        if (mEditMode.equals("edit_pricing_plan")) {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
        } else {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_NAME);
        }

        // Both the selected view and the drop-down rows inflate the item layout through
        // super.getView. The Long's text goes into objectIconText and the matching icon into
        // objectIcon.
        mObjectIconAdapter = new ArrayAdapter<Long>(this,
                                                    R.layout.object_icon_spinner_item,
                                                    R.id.objectIconText,
                                                    new ArrayList<>()) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);
                ImageView objectIcon = v.findViewById(R.id.objectIcon);
                Long iconId = getItem(position);
                if (iconId != null) {
                    objectIcon.setImageResource(GpsHome.UserData.getIconResourceId(ObjectEditorActivity.this, iconId));
                }
                return v;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);
                ImageView objectIcon = v.findViewById(R.id.objectIcon);
                Long iconId = getItem(position);
                if (iconId != null) {
                    objectIcon.setImageResource(GpsHome.UserData.getIconResourceId(ObjectEditorActivity.this, iconId));
                }
                return v;
            }
        };
        mObjectIconAdapter.setDropDownViewResource(R.layout.object_icon_spinner_item);

        mObjectIcon = mPagesView.findViewById(R.id.objectIconSpinner);
        mObjectIcon.setAdapter(mObjectIconAdapter);

        mObjectName = mPagesView.findViewById(R.id.objectName);
        mNameNext = mPagesView.findViewById(R.id.nameNext);
        // The Next button is enabled only while the name is non-empty. mConfirmObjectName is
        // assigned further down; the first text change comes from prefillDetails at the end of
        // onCreate, after that assignment.
        mObjectName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                mNameNext.setEnabled(!editable.toString().isEmpty());
                mConfirmObjectName.setText(editable);
            }
        });

        mTrackerAdapter = new ArrayAdapter<GpsHome.TrackerModel>(this,
                                                         android.R.layout.simple_spinner_item,
                                                         new ArrayList<>());
        mTrackerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mTrackerSpinner = mPagesView.findViewById(R.id.trackerSpinner);
        mTrackerSpinner.setAdapter(mTrackerAdapter);

        mImei = mPagesView.findViewById(R.id.imeiEditText);
        mImeiNext = mPagesView.findViewById(R.id.imeiNext);
        mImeiNext.setEnabled(true);
        // Mirrors the raw IMEI; updateConfirmDetails later replaces it with the formatted
        // object_details_imei text.
        mImei.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                mConfirmImei.setText(editable);
            }
        });

        mTzAdapter = new ArrayAdapter<GpsHome.TimeZone>(this,
                                                android.R.layout.simple_spinner_item,
                                                new ArrayList<>());
        mTzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTzSpinner = mPagesView.findViewById(R.id.tzSpinner);
        mTzSpinner.setAdapter(mTzAdapter);

        mTzSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // do nothing
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });
        mDstCheckbox = mPagesView.findViewById(R.id.dstCheckBox);

        mGroupAdapter = new ArrayAdapter<GpsHome.ObjGroup>(this,
                                                   android.R.layout.simple_spinner_item,
                                                   new ArrayList<>());
        mGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGroupSpinner = mPagesView.findViewById(R.id.groupSpinner);
        mGroupSpinner.setAdapter(mGroupAdapter);

        // Reacts only while the group page is showing. Selections set by prefillDetails from other
        // pages neither open the dialog nor change mGroupSpinnerPrevSelection.
        mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                if (mViewPager.getCurrentItem() == ObjectEditorPagerAdapter.PAGE_GROUP) {
                    // the last entry is the 'add group' item
                    if (i == mGroupAdapter.getCount() - 1) {
                        final int prevSelectedItemPosition = mGroupSpinnerPrevSelection;
                        log.debug("addgroup: i " + i + " prevSelectedItemPosition " + prevSelectedItemPosition);
                        final EditText editText = new EditText(ObjectEditorActivity.this);
                        editText.requestFocus();
                        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        if (!isFinishing()) {
                            new AlertDialog.Builder(ObjectEditorActivity.this)
                                    .setTitle(R.string.add_group_title)
                                    .setView(editText)
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        String name = editText.getText().toString();
                                        // A typed name that matches a cached group reuses that
                                        // group and its real id; otherwise a NEW_GROUP_ID entry is
                                        // made. If the adapter lacks it, the list is rebuilt
                                        // through getGroups(group) so it sorts among the others.
                                        // Selecting it fires this listener again at a non-last
                                        // index, which records it as the previous selection.
                                        GpsHome.ObjGroup group = mCachedData.userData.findGroup(name);
                                        if (group == null) {
                                            group = new GpsHome.ObjGroup(NEW_GROUP_ID, name);
                                        }
                                        log.debug("addgroup: group: " + group.id + " " + group.name);
                                        int pos = mGroupAdapter.getPosition(group);
                                        if (pos < 0) {
                                            mGroupAdapter.clear();
                                            mGroupAdapter.addAll(getGroups(group));
                                            mGroupAdapter.notifyDataSetChanged();
                                            mGroupSpinner.setSelection(mGroupAdapter.getPosition(group));
                                        } else {
                                            mGroupSpinner.setSelection(pos);
                                        }
                                        imm.toggleSoftInputFromWindow(editText.getWindowToken(), 0, 0);
                                    })
                                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                                        imm.toggleSoftInputFromWindow(editText.getWindowToken(), 0, 0);
                                        // Cancel restores the earlier choice unless that choice
                                        // was also the add-group index. In that case the spinner
                                        // stays on the add-group entry.
                                        if (prevSelectedItemPosition != mGroupAdapter.getCount() - 1) {
                                            mGroupSpinner.setSelection(prevSelectedItemPosition);
                                        }
                                    }).show();
                        }
                    }
                    mGroupSpinnerPrevSelection = i;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        // Each row shows the plan's toString in pricingPlanName and its HTML shortDescription
        // below it. A non-null bgcolor colours the row.
        mPricingPlanAdapter = new ArrayAdapter<GpsHome.PricingPlan>(this,
                                                            R.layout.pricing_plan_list_item,
                                                            R.id.pricingPlanName,
                                                            new ArrayList<>()) {
            public View getView(int position, View convertView, ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);
                TextView pricingPlanDetails = v.findViewById(R.id.pricingPlanDetails);
                GpsHome.PricingPlan plan = getItem(position);
                if (plan != null) {
                    pricingPlanDetails.setText(TrackerUtils.fromHtml(plan.shortDescription));
                    if (plan.bgcolor != null) {
                        v.setBackgroundColor(plan.bgcolor);
                    }
                }
                return v;
            }
        };

        mPricingPlanList = mPagesView.findViewById(R.id.pricingPlansListView);
        mPricingPlanList.setAdapter(mPricingPlanAdapter);
        // Tapping a row both chooses the plan and opens its details page; the details page's
        // choose button then only moves the flow on.
        mPricingPlanList.setOnItemClickListener((parent, view, position, id) -> {
            mChosenPricingPlan = mPricingPlanAdapter.getItem(position);
            if (mChosenPricingPlan != null) {
                mPricingPlanDetails.setText(TrackerUtils.fromHtml(mChosenPricingPlan.fullDescription));
            }

            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_PRICING_PLAN_DETAILS);
        });

        mPricingPlanDetails = mPagesView.findViewById(R.id.pricingPlanDetails);
        mPricingPlanSkip = mPagesView.findViewById(R.id.pricingPlanSkip);
        // In edit_pricing_plan mode there is no skip, so the user must tap a plan or go back.
        mPricingPlanSkip.setVisibility(mEditMode.equals("edit_pricing_plan") ? View.GONE : View.VISIBLE);

        mCurrentPricingPlan = mPagesView.findViewById(R.id.currentPricingPlan);
        mCurrentPricingPlanValidUntil = mPagesView.findViewById(R.id.currentPricingPlanValidUntil);
        mNewPricingPlan = mPagesView.findViewById(R.id.newPricingPlan);
        mSwitchAfter = mPagesView.findViewById(R.id.switchAfter);
        mSwitchNow = mPagesView.findViewById(R.id.switchNow);

        mConfirmObjectIcon = mPagesView.findViewById(R.id.confirmObjectIcon);
        mConfirmObjectName = mPagesView.findViewById(R.id.confirmObjectName);
        mConfirmImei = mPagesView.findViewById(R.id.confirmObjectImei);
        mConfirmGroup = mPagesView.findViewById(R.id.confirmObjectGroup);
        mConfirmPricingPlan = mPagesView.findViewById(R.id.confirmObjectPricingPlan);
        mConfirmTz = mPagesView.findViewById(R.id.confirmObjectTimezone);

        mConfirmCreate = mPagesView.findViewById(R.id.confirmCreate);
        // Add mode labels the button Create; edit and edit_pricing_plan label it Save.
        mConfirmCreate.setText(getString(mEditMode.equals("add") ? R.string.object_editor_create : R.string.object_editor_save));

        // Runs last because it fills every adapter and view assigned above.
        prefillDetails();
    }

    ArrayList<GpsHome.ObjGroup> getGroups() {
        return getGroups(null);
    }
    /**
     * Cached groups, plus newGroup if given, sorted by name ignoring case, then "no group"
     * inserted first and "add group" appended last. For example, groups "b" and "A" give [No
     * group, A, b, Add group]. The two special entries are added after sorting so they always stay
     * at the ends.
     */
    ArrayList<GpsHome.ObjGroup> getGroups(GpsHome.ObjGroup newGroup) {
        ArrayList<GpsHome.ObjGroup> groupList = new ArrayList<>(mCachedData.userData.groups.values());
        if (newGroup != null) {
            groupList.add(newGroup);
        }
        Collections.sort(groupList, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name));

        groupList.add(0, new GpsHome.ObjGroup(NO_GROUP_ID, getString(R.string.object_details_no_group)));
        groupList.add(new GpsHome.ObjGroup(ADD_GROUP_ID, getString(R.string.add_group)));
        log.debug("getGroups(): " + groupList);
        return groupList;
    }

    ArrayList<GpsHome.TrackerModel> getTrackerModels() {
        // Sorted ascending by order. Collections.sort is stable, so equal orders keep the sequence
        // that values() returned.
        ArrayList<GpsHome.TrackerModel> list = new ArrayList<>(mCachedData.userData.trackerModels.values());
        Collections.sort(list, (a, b) -> {
            if (a.order < b.order) return -1;
            if (a.order == b.order) return 0;
            return 1;
        });
        return list;
    }

    ArrayList<GpsHome.TimeZone> getTimeZones() {
        // Same ascending order-field sort as getTrackerModels.
        ArrayList<GpsHome.TimeZone> list = new ArrayList<>(mCachedData.userData.timeZones.values());
        Collections.sort(list, (a, b) -> {
            if (a.order < b.order) return -1;
            if (a.order == b.order) return 0;
            return 1;
        });
        return list;
    }

    ArrayList<GpsHome.PricingPlan> getPricingPlans() {
        // Plans come from userObjects, not userData, and use the same ascending order-field sort.
        ArrayList<GpsHome.PricingPlan> list = new ArrayList<>(mCachedData.userObjects.pricingPlans.values());
        Collections.sort(list, (a, b) -> {
            if (a.order < b.order) return -1;
            if (a.order == b.order) return 0;
            return 1;
        });
        return list;
    }

    void prefillDetails() {
        // Every adapter is cleared and refilled from mCachedData, so this can run again after a
        // failed save. The tracker spinner then selects the entry equal to a default-constructed
        // TrackerModel.
        mObjectIconAdapter.clear();
        mObjectIconAdapter.addAll(mCachedData.userData.icons);
        mObjectIconAdapter.notifyDataSetChanged();

        mTrackerAdapter.clear();
        mTrackerAdapter.addAll(getTrackerModels());
        mTrackerAdapter.notifyDataSetChanged();
        mTrackerSpinner.setSelection(mTrackerAdapter.getPosition(new GpsHome.TrackerModel()));

        mGroupAdapter.clear();
        mGroupAdapter.addAll(getGroups());
        mGroupAdapter.notifyDataSetChanged();

        mTzAdapter.clear();
        mTzAdapter.addAll(getTimeZones());
        mTzAdapter.notifyDataSetChanged();

        mPricingPlanAdapter.clear();
        mPricingPlanAdapter.addAll(getPricingPlans());
        mPricingPlanAdapter.notifyDataSetChanged();

        GpsHome.UserObj object = mCachedData.userObjects.objects.get(mObjectId);
        log.debug("prefillDetails(): object id " + mObjectId + ": " + object);
        // For a cached object the widgets take its stored values. The plan list is only scrolled
        // to the current plan; mChosenPricingPlan stays null until a row is tapped, so skipping in
        // edit mode sends a null plan id.
        if (object != null) {
            mObjectIcon.setSelection(mObjectIconAdapter.getPosition(Long.valueOf(object.icon)));
            mConfirmObjectIcon.setImageResource(object.getIconResourceId(ObjectEditorActivity.this));
            mObjectName.setText(object.name);
            mImei.setText(object.imei);
            mTrackerSpinner.setSelection(mTrackerAdapter.getPosition(new GpsHome.TrackerModel(object.modelId)));

            mGroupSpinner.setSelection(mGroupAdapter.getPosition(new GpsHome.ObjGroup(object.groupId.longValue())));

            mTzSpinner.setSelection(mTzAdapter.getPosition(new GpsHome.TimeZone(object.tz)));

            mPricingPlanList.setSelection(mPricingPlanAdapter.getPosition(new GpsHome.PricingPlan(object.currentPricingPlanId)));
            mCurrentPricingPlan.setText(object.currentPricingPlan);
            // For example, a missing valid-until date shows "-" both in its own view and inside
            // the after_date_automatically label.
            String until = (object.currentPricingPlanValidUntil != null
                                ? TrackerUtils.formatDate(object.currentPricingPlanValidUntil.getTime()) : "-");
            mCurrentPricingPlanValidUntil.setText(until);
            mSwitchAfter.setText(String.format(getString(R.string.after_date_automatically), until));
        } else {
            // A new object starts with the plan list scrolled to the top.
            mPricingPlanList.setSelection(0);
        }
    }

    void updateConfirmDetails() {
        // Rebuilds the confirm page from the widgets' current state each time that page is
        // selected. The group line uses the selected ObjGroup's toString, and the plan line falls
        // back to the no_pricing_plan text.
        if (mObjectIcon.getSelectedItem() != null) {
            mConfirmObjectIcon.setImageResource(GpsHome.UserData.getIconResourceId(ObjectEditorActivity.this, (Long) mObjectIcon.getSelectedItem()));
        }
        mConfirmObjectName.setText(mObjectName.getText());
        mConfirmImei.setText(String.format(getString(R.string.object_details_imei), mImei.getText()));
        if (mGroupSpinner.getSelectedItem() != null) {
            mConfirmGroup.setText(String.format(getString(R.string.object_details_group), mGroupSpinner.getSelectedItem()));
        }
        mConfirmPricingPlan.setText(mChosenPricingPlan != null ? mChosenPricingPlan.name : getString(R.string.no_pricing_plan));
        if (mTzSpinner.getSelectedItem() != null) {
            mConfirmTz.setText(((GpsHome.TimeZone) mTzSpinner.getSelectedItem()).name);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.register, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        log.debug("onOptionsItemSelected(): " + item + " " + item.getItemId());
        // The close action finishes the editor from any page, whatever the mode.
        if (item.getItemId() == R.id.action_close) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The PAGE_ constants are positions in pageIds, so the two must stay in the same order.
     * instantiateItem moves a page from mPagesView into the pager and destroyItem moves it back,
     * so each page always has exactly one parent.
     */
    private class ObjectEditorPagerAdapter extends PagerAdapter {
        static final int PAGE_NAME = 0;
        static final int PAGE_TRACKER = 1;
        static final int PAGE_IMEI = 2;
        static final int PAGE_TZ = 3;
        static final int PAGE_GROUP = 4;
        static final int PAGE_CHOOSE_PRICING_PLAN = 5;
        static final int PAGE_PRICING_PLAN_DETAILS = 6;
        static final int PAGE_REVIEW_PRICING_PLAN = 7;
        static final int PAGE_CONFIRM = 8;

        private int[] pageIds = {
                R.id.namePage,
                R.id.trackerPage,
                R.id.imeiPage,
                R.id.tzPage,
                R.id.groupPage,
                R.id.choosePricingPlanPage,
                R.id.pricingPlanDetailsPage,
                R.id.reviewPricingPlanPage,
                R.id.confirmPage
        };

        /**
         * Initialised when onCreate constructs the adapter, after super.onCreate, so
         * getSystemService is available.
         */
        InputMethodManager mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // pages are moved between the inflated holder view and the pager
        public Object instantiateItem(ViewGroup collection, int position) {
            log.debug("ObjectEditorPagerAdapter.instantiateItem(" + position + ")");
            // The page is removed from the holder before addView because a view can have only one
            // parent; Android's addView throws IllegalStateException otherwise.
            View page = mPagesView.findViewById(pageIds[position]);
            ((ViewGroup)mPagesView).removeView(page);
            collection.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            log.debug("ObjectEditorPagerAdapter.destroyItem(" + position + ")");
            // Returning the page to the holder keeps it findable by id for the next
            // instantiateItem.
            View page = (View)view;
            collection.removeView(page);
            ((ViewGroup)mPagesView).addView(page);
        }

        @Override
        public int getCount() {
            return pageIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        void showSoftKeyboard(View v) {
            // Focus first, so the forced keyboard attaches to this field.
            v.requestFocus();
            mImm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }

        void hideSoftKeyboard(View v) {
            mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        ViewPager.OnPageChangeListener getPageChangeListener() {
            return new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    // Sets each page's action bar title and shows the keyboard on the two
                    // text-entry pages. The keyboard is hidden when moving forward to the page
                    // after each of them.
                    switch (position) {
                        case PAGE_NAME:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_name_header));
                            showSoftKeyboard(mObjectName);
                            break;
                        case PAGE_TRACKER:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_tracker_header));
                            hideSoftKeyboard(mObjectName);
                            break;
                        case PAGE_IMEI:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_imei_header));
                            showSoftKeyboard(mImei);
                            break;
                        case PAGE_TZ:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_tz_header));
                            hideSoftKeyboard(mImei);
                            break;
                        case PAGE_GROUP:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_group_header));
                            break;
                        case PAGE_CHOOSE_PRICING_PLAN:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_choose_pricing_plan_header));
                            break;
                        case PAGE_PRICING_PLAN_DETAILS:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_review_pricing_plan_header));
                            break;
                        case PAGE_REVIEW_PRICING_PLAN:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_review_pricing_plan_header));
                            // Without a tapped plan, the "new" plan shows the current plan's text,
                            // so the review page reads as keeping the current plan.
                            mNewPricingPlan.setText(mChosenPricingPlan != null
                                                        ? mChosenPricingPlan.name
                                                        : mCurrentPricingPlan.getText());
                            break;
                        case PAGE_CONFIRM:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_confirm_header));
                            // Refreshed here so the confirm page reflects edits made on any
                            // earlier page.
                            updateConfirmDetails();
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {}
            };
        }
    }
}
