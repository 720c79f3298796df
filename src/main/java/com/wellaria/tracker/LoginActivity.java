/*
 * Login screen with two swipeable pages: a start page for signing in or registering, and a list of
 * stored accounts. onCreate imports legacy accounts into the stored set, then picks the page and
 * action bar title by whether any account is stored; onResume repeats that choice and reloads the
 * list. Choosing an account logs in at once when its stored password is valid, otherwise a login
 * prompt opens. Each login path here ends in onLoginSuccess, which stores the credentials and
 * replaces the task with MonitoringActivity. The pager shows views moved in and out of one
 * inflated layout that holds both pages.
 */
package com.wellaria.tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends AppCompatActivity {

    static final int REQUEST_LOGIN = 1;

    private static final Logger log = LoggerFactory.getLogger(LoginActivity.class);
    /**
     * The title is set in onCreate, onResume and the page change listener.
     */
    ActionBar mActionBar;
    private SharedPreferences mPrefs;
    private TelephonyManager mTelephonyManager;

    private ViewPager mViewPager;
    /**
     * Inflated without a parent; it holds each page view whenever the pager is not showing it, and
     * the adapter moves pages between it and the pager.
     */
    private View mPagesView;
    private LoginPagerAdapter mLoginPagerAdapter;
    private ListView mAccounts;
    private ArrayAdapter<String> mAccountsAdapter;

    /**
     * Copies the stored account names into a new list and sorts it ignoring case, so bob, Alice,
     * carl becomes Alice, bob, carl; sorting the copy leaves the stored set as it was.
     */
    private ArrayList<String> accountListItems() {
        ArrayList<String> items = new ArrayList<>(StoredCredentials.accounts(mPrefs));

        log.debug("accountListItems(): " + items);

        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);

        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate()");

        // These preferences hold the stored accounts and the log_enabled flag read below.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Logging is configured before the rest of setup, with the IMEI from TrackerUtils and the
        // log_enabled preference, which is false when unset.
        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mPrefs.getBoolean("log_enabled", false));
        GpsHome.setAppVersion(TrackerUtils.getVersionName(this));

        // requestFeature has to run before setContentView; Android rejects it once content has
        // been added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        mActionBar = getSupportActionBar();

        setContentView(R.layout.login_pager);

        mPagesView = LayoutInflater.from(this).inflate(R.layout.login, null);

        mViewPager = (ViewPager)findViewById(R.id.viewPager);
        // A limit of 10 is above the two pages, so the pager keeps both page views instead of
        // destroying the off-screen one.
        mViewPager.setOffscreenPageLimit(10);
        mLoginPagerAdapter = new LoginPagerAdapter();
        mViewPager.setAdapter(mLoginPagerAdapter);
        // The listener keeps the action bar title in step with the page the user swipes to.
        mViewPager.addOnPageChangeListener(mLoginPagerAdapter.getPageChangeListener());

        log.info("onCreate(): importing legacy accounts; StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs));
        // Import runs before the emptiness check below, so legacy accounts count toward opening
        // the accounts page.
        StoredCredentials.importLegacyAccounts(mPrefs);
        log.info("onCreate(): StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs));
        // No stored accounts opens the start page with its header; one or more opens the accounts
        // page.
        boolean hasAccounts = !StoredCredentials.accounts(mPrefs).isEmpty();
        mActionBar.setTitle(!hasAccounts ? R.string.login_start_header : R.string.login_accounts_header);
        mViewPager.setCurrentItem(!hasAccounts ? LoginPagerAdapter.PAGE_START : LoginPagerAdapter.PAGE_ACCOUNTS);

        // LinkMovementMethod makes links in the HTML text clickable; the accounts page link below
        // gets the same setup.
        TextView startRestorePasswordLink = (TextView)mPagesView.findViewById(R.id.startRestorePasswordLink);
        startRestorePasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        startRestorePasswordLink.setText(TrackerUtils.fromHtml(getString(R.string.restore_password_link)));

        mAccounts = (ListView)mPagesView.findViewById(R.id.accountsListView);
        // onResume refills this same adapter in place.
        mAccountsAdapter = new ArrayAdapter<>(this, R.layout.accounts_list_item, accountListItems());
        mAccounts.setAdapter(mAccountsAdapter);
        mAccounts.setOnItemClickListener((parent, view, position, id) -> {
            log.debug("accounts setOnItemClickListener pos " + position + " id " + id);

            // The position indexes the sorted names the adapter holds.
            String username = mAccountsAdapter.getItem(position);
            String password = StoredCredentials.getPassword(username, mPrefs);

            log.debug("username " + username);

            // A valid stored password logs in without asking; otherwise the prompt opens for this
            // username and reports success to onLoginSuccess.
            if (StoredCredentials.isValidCredential(username, password)) {
                performLogin(username, password);
            } else {
                GpsHome.showLoginPrompt(LoginActivity.this, username, LoginActivity.this::onLoginSuccess);
            }
        });

        TextView accountsRestorePasswordLink = (TextView)mPagesView.findViewById(R.id.accountsRestorePasswordLink);
        accountsRestorePasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        accountsRestorePasswordLink.setText(TrackerUtils.fromHtml(getString(R.string.restore_password_link)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_tracker:
                Intent trackerIntent = new Intent(this, MainActivity.class);
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a
                // new one, and NO_HISTORY drops it from the back stack once the user leaves it.
                trackerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(trackerIntent);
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
        }

        // The super result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume()");

        // Stored accounts can change while this activity is in the background, so page, title and
        // list are worked out again on every resume.
        boolean hasAccounts = !StoredCredentials.accounts(mPrefs).isEmpty();
        mActionBar.setTitle(!hasAccounts ? R.string.login_start_header : R.string.login_accounts_header);
        mViewPager.setCurrentItem(!hasAccounts ? LoginPagerAdapter.PAGE_START : LoginPagerAdapter.PAGE_ACCOUNTS);

        // Clearing and refilling keeps the same adapter bound to the list view.
        mAccountsAdapter.clear();
        mAccountsAdapter.addAll(accountListItems());
        mAccountsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs after any successful login here. It saves the username and password GpsHome now holds,
     * marks that account as last used, then starts MonitoringActivity as the root of a new task
     * and finishes this activity, so Back does not return to login.
     */
    void onLoginSuccess() {

        log.info("onLoginSuccess(): StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs) + "; adding username " + GpsHome.getCurrentUsername());
        StoredCredentials.add(GpsHome.getCurrentUsername(), GpsHome.getCurrentPassword(), mPrefs);

        StoredCredentials.updateLastUsedAccount(GpsHome.getCurrentUsername(), mPrefs);

        log.info("onLoginSuccess(): starting MonitoringActivity; StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs));

        Intent intent = new Intent(this, MonitoringActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void performLogin(String username, String password) {
        log.debug("performLogin(): username: " + username);

        // Credentials go to GpsHome before the async login so that login uses them; success runs
        // onLoginSuccess.
        GpsHome.updateCredentials(username, password);
        GpsHome.asyncLogin(this, this::onLoginSuccess);
    }

    /**
     * Opens the login prompt with no preset username; the View argument is not used.
     */
    public void signIn(View view) {
        GpsHome.showLoginPrompt(LoginActivity.this, LoginActivity.this::onLoginSuccess);
    }

    public void register(View view) {
        log.debug("register()");

        startActivity(new Intent(this, RegisterActivity.class));
    }


    /**
     * Creates no views: instantiateItem detaches a page from mPagesView and attaches it to the
     * pager, and destroyItem reverses that. A view can have only one parent, so each move removes
     * it from the old parent before adding it to the new one.
     */
    private class LoginPagerAdapter extends PagerAdapter {

        static final int PAGE_START = 0;
        static final int PAGE_ACCOUNTS = 1;

        /**
         * The order fixes page indices: PAGE_START is index 0 and PAGE_ACCOUNTS index 1.
         */
        private int[] pageIds = {
                R.id.loginStartPage,
                R.id.loginAccountsPage
        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            log.debug("LoginPagerAdapter.instantiateItem(" + position + ")");

            View view = mPagesView.findViewById(pageIds[position]);
            ((ViewGroup)mPagesView).removeView(view);
            container.addView(view);

            // The page view itself serves as the key object, which isViewFromObject compares by
            // identity.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            log.debug("LoginPagerAdapter.destroyItem(" + position + ")");

            View view = (View)object;
            container.removeView(view);
            ((ViewGroup)mPagesView).addView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return pageIds.length;
        }

        ViewPager.OnPageChangeListener getPageChangeListener() {
            return new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int page) {
                    // Any other position leaves the title unchanged.
                    switch (page) {
                        case PAGE_START:
                            mActionBar.setTitle(getResources().getString(R.string.login_start_header));
                            break;
                        case PAGE_ACCOUNTS:
                            mActionBar.setTitle(getResources().getString(R.string.login_accounts_header));
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each page has an empty title.
            return "";
        }
    }

}
