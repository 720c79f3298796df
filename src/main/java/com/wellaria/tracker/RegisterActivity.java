/*
 * Runs a seven-page sign-up wizard for a tracking service inside a ViewPager. The pages are child
 * views of one inflated layout and are moved into the pager as it asks for them. onCreate attaches
 * a validator to each input so that a page's Next button is enabled only while its field passes a
 * check, and the Next handlers move the pager forward one page at a time. The login page asks the
 * server whether the name is free. The confirm page registers the account, logs in and, when the
 * tracking switch is on, adds this device as an object. Every view reference is a field set once
 * in onCreate and shared by the listeners, the async tasks and the adapter; entered values survive
 * recreation through onSaveInstanceState.
 */
package com.wellaria.tracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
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
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the wizard state in view references. Pages are only moved between parents, never
 * recreated, so each field keeps pointing at the same view wherever its page is attached.
 */
public class RegisterActivity extends AppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(RegisterActivity.class);

    /**
     * Used only to get the IMEI passed to the logging setup in onCreate.
     */
    private TelephonyManager mTelephonyManager;
    /**
     * Default shared preferences. They are read for the log flag and the IMEI, and after
     * registration they receive reports_enabled and the stored account.
     */
    private SharedPreferences mPrefs;
    /**
     * The current item is the wizard step, compared against the RegisterPagerAdapter.PAGE_
     * constants.
     */
    private ViewPager mViewPager;
    /**
     * Inflated without a parent. It holds every page view that the pager is not showing, and every
     * findViewById in onCreate searches it.
     */
    private View mPagesView;
    private RegisterPagerAdapter mRegisterPagerAdapter;
    /**
     * Used by the page-change listener to retitle the bar on each page switch.
     */
    ActionBar mActionBar;

    /**
     * Builds the wizard in a fixed order: logging, action bar, pager and adapter, then view
     * lookups and listeners, and last the restore from savedInstanceState. The restore must come
     * after the listeners so that setting the restored text reruns the validators and recomputes
     * each Next button.
     */
    @SuppressLint({"StaticFieldLeak", "ClickableViewAccessibility", "InflateParams"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state holds the entered password, so its contents are not logged
        log.debug("onCreate(): savedInstanceState: " + (savedInstanceState != null ? "present" : null));
        super.onCreate(savedInstanceState);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only needed for the IMEI lookup passed to the logging setup below.
        mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Logging is configured before anything beyond the first debug line is logged;
        // "log_enabled" defaults to false when the key is missing.
        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mPrefs.getBoolean("log_enabled", false));
        // GpsHome is given the app version before any server call in this activity can be made.
        GpsHome.setAppVersion(TrackerUtils.getVersionName(this));

        // requestFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        mActionBar = getSupportActionBar();

        setContentView(R.layout.register_pager);
        // The pages layout is inflated with no parent and is never attached directly; the adapter
        // takes page views out of it one at a time. The null parent is why InflateParams is
        // suppressed.
        mPagesView = LayoutInflater.from(this).inflate(R.layout.register, null);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // The limit of 10 exceeds the seven pages, so the pager keeps every page it has created
        // instead of destroying the ones scrolled away from, and text typed on earlier pages stays
        // in place.
        mViewPager.setOffscreenPageLimit(10);
        mRegisterPagerAdapter = new RegisterPagerAdapter();
        mViewPager.setAdapter(mRegisterPagerAdapter);
        // This listener from the adapter sets the title and the soft keyboard for each page, and
        // resets every input when the terms page is reached.
        mViewPager.addOnPageChangeListener(mRegisterPagerAdapter.getPageChangeListener());
        // The flow always begins at the agreement.
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_TERMS);

        TextView registrationTerms = (TextView) mPagesView.findViewById(R.id.registrationTerms);
        registrationTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // fromHtml turns the terms string into styled text, and the LinkMovementMethod set above
        // makes its links clickable.
        registrationTerms.setText(TrackerUtils.fromHtml(getString(R.string.registration_terms)));

        mRegisterTermsRegister = (Button) mPagesView.findViewById(R.id.registerTermsRegister);

        mRegisterTermsAgreeCheckBox = (CheckBox) mPagesView.findViewById(R.id.registerTermsAgreeCheckBox);
        // The terms Register button follows the checkbox, so it is enabled only while the terms
        // are accepted.
        mRegisterTermsAgreeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mRegisterTermsRegister.setEnabled(isChecked);
        });

        mLoginNext = (Button) mPagesView.findViewById(R.id.registerLoginNext);
        // Shown by the availability check and by the confirm task; only resetInputFields hides it
        // again.
        mLoginError = (TextView) mPagesView.findViewById(R.id.registerLoginError);
        mLoginEditText = (EditText) mPagesView.findViewById(R.id.registerLoginEditText);
        mLoginEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Local validity comes from StoredCredentials.isValidUsername; the server check
                // still runs when Next is tapped.
                mLoginNext.setEnabled(StoredCredentials.isValidUsername(s.toString()));
            }
        });

        mPasswordNext = (Button) mPagesView.findViewById(R.id.registerPasswordNext);
        mPasswordError = (TextView) mPagesView.findViewById(R.id.registrationPasswordError);
        mPasswordEditText = (EditText) mPagesView.findViewById(R.id.registerPasswordEditText);
        mConfirmPasswordEditText = (EditText) mPagesView.findViewById(R.id.registerConfirmPasswordEditText);
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A password must pass StoredCredentials.isValidPassword and also be at least six
                // characters long. For example, "abc12" fails on length even if the rule check
                // passes.
                boolean isValid = StoredCredentials.isValidPassword(s.toString()) && s.length() > 5;
                // Compared against the confirm field, so typing in either field rechecks the pair.
                boolean passwordsMatch = s.toString().equals(mConfirmPasswordEditText.getText().toString());
                // One error view serves both cases. When the password itself is valid, the only
                // possible failure left is a mismatch, so the mismatch text is chosen; otherwise
                // the invalid-password text is used. For example, a valid "secret1" with confirm
                // "secret" shows the mismatch text.
                mPasswordError.setText(getString(isValid ?
                        R.string.registration_passwords_dont_match :
                        R.string.registration_password_invalid));
                // The error is hidden and Next enabled only when both conditions hold.
                mPasswordError.setVisibility(isValid && passwordsMatch ? View.GONE : View.VISIBLE);
                mPasswordNext.setEnabled(isValid && passwordsMatch);
            }
        });
        mConfirmPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
             @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
             @Override
            public void afterTextChanged(Editable s) {
                 // Mirrors the password watcher with the roles swapped: the rule check reads the
                 // password field, and the match compares it with the confirm text just edited.
                 boolean isValid = StoredCredentials.isValidPassword(mPasswordEditText.getText().toString()) && mPasswordEditText.getText().length() > 5;
                 boolean passwordsMatch = s.toString().equals(mPasswordEditText.getText().toString());
                 mPasswordError.setText(getString(isValid ?
                         R.string.registration_passwords_dont_match :
                         R.string.registration_password_invalid));
                 mPasswordError.setVisibility(isValid && passwordsMatch ? View.GONE : View.VISIBLE);
                 mPasswordNext.setEnabled(isValid && passwordsMatch);
            }
        });

        // The email error view is shown only by the confirm task when the server rejects the
        // address.
        mEmailNext = (Button) mPagesView.findViewById(R.id.registerEmailNext);
        mEmailError = (TextView) mPagesView.findViewById(R.id.registrationEmailError);
        mEmailEditText = (EditText) mPagesView.findViewById(R.id.registerEmailEditText);
        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The filter below runs before the text changes, so this check sees text already
                // stripped of whitespace.
                mEmailNext.setEnabled(StoredCredentials.isValidEmail(s.toString()));
            }
        });
        // Strip whitespace from the e-mail input
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            String result="";
            for (int i=start;i<end;i++) {
                if (!Character.isWhitespace(source.charAt(i))) {
                    result+=source.charAt(i);
                }
            }
            return result;
        };
        // setFilters replaces any filters set on the field before, so this is the only filter on
        // the email input.
        mEmailEditText.setFilters(new InputFilter[] { filter });

        // The picker's selected code is saved, restored and sent to GpsHome.register.
        mCountryPicker = (CountryCodePicker) mPagesView.findViewById(R.id.registerCountryPicker);

        Button registerProfileNext = (Button) mPagesView.findViewById(R.id.registerProfileNext);
        mObjectNameEditText = (EditText) mPagesView.findViewById(R.id.registerObjectNameEditText);
        mObjectNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The profile Next button needs a non-empty object name; the skip handler moves on
                // without this check.
                registerProfileNext.setEnabled(!s.toString().isEmpty());
            }
        });

        mConfirmLoginText = (TextView) mPagesView.findViewById(R.id.registerConfirmLoginText);
        mConfirmEmailText = (TextView) mPagesView.findViewById(R.id.registerConfirmEmailText);
        mConfirmTrackDeviceHelp = (TextView) mPagesView.findViewById(R.id.registerConfirmTrackDeviceHelp);
        mConfirmObjectName = (TextView) mPagesView.findViewById(R.id.registerConfirmObjectName);
        mConfirmObjectNameHelp = (TextView) mPagesView.findViewById(R.id.registerConfirmObjectNameHelp);
        mConfirmTrackDeviceSwitch = (Switch) mPagesView.findViewById(R.id.registerConfirmTrackDeviceSwitch);
        // Flipping the switch on the confirm page refreshes the summary texts and the object-name
        // visibility.
        mConfirmTrackDeviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateConfirmationControls(isChecked);
        });
        mConfirmError = (TextView) mPagesView.findViewById(R.id.registerConfirmError);
        // Disabled by the confirm task while it runs and re-enabled in its onPostExecute.
        mConfirmRegister = (Button) mPagesView.findViewById(R.id.registerConfirmRegister);

        // Each get uses the current widget value as its fallback, so a missing key leaves that
        // field unchanged.
        if (savedInstanceState != null) {
            mRegisterTermsAgreeCheckBox.setChecked(savedInstanceState.getBoolean("mRegisterTermsAgreeCheckBox", mRegisterTermsAgreeCheckBox.isChecked()));
            mLoginEditText.setText(savedInstanceState.getString("mLoginEditText", mLoginEditText.getText().toString()));
            mPasswordEditText.setText(savedInstanceState.getString("mPasswordEditText", mPasswordEditText.getText().toString()));
            // The confirm field is restored after the password field. Its watcher therefore runs
            // last and sees both values, which sets the final error and Next state.
            mConfirmPasswordEditText.setText(savedInstanceState.getString("mConfirmPasswordEditText", mConfirmPasswordEditText.getText().toString()));
            mEmailEditText.setText(savedInstanceState.getString("mEmailEditText", mEmailEditText.getText().toString()));
            mCountryPicker.setCountryForNameCode(savedInstanceState.getString("mCountryPicker", mCountryPicker.getSelectedCountryNameCode()));
            mObjectNameEditText.setText(savedInstanceState.getString("mObjectNameEditText", mObjectNameEditText.getText().toString()));
            // setChecked fires the switch listener only when the value actually changes, so the
            // explicit refresh below is what fills the confirm texts when it stays the same.
            mConfirmTrackDeviceSwitch.setChecked(savedInstanceState.getBoolean("mConfirmTrackDeviceSwitch", mConfirmTrackDeviceSwitch.isChecked()));
            updateConfirmationControls();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the register menu, which holds the close action handled below.
        getMenuInflater().inflate(R.menu.register, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.debug("onOptionsItemSelected(): " + item + " " + item.getItemId());

        // Close abandons the wizard from any page, without asking.
        if (item.getItemId() == R.id.action_close) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page; only from the terms page does it leave the activity.
        // Stepping back onto the terms page triggers the reset in the page listener, which clears
        // all input.
        int currentPage = mViewPager.getCurrentItem();

        if (currentPage > RegisterPagerAdapter.PAGE_TERMS) {
            mViewPager.setCurrentItem(currentPage - 1);
        } else {
            super.onBackPressed();
        }
    }

    public void registerTermsCancel(View v) {
        finish();
    }

    public void registerTermsRegister(View v) {
        // Reachable only while the agree checkbox is ticked, since the checkbox is what enables
        // this button.
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_LOGIN);
    }

    /**
     * Checks on the server, off the main thread, whether the login is free before leaving the
     * login page.
     */
    @SuppressLint("StaticFieldLeak")
    public void registerLoginNext(View v) {
            new AsyncTask<Void, Void, Integer>() {
                // Status codes returned by doInBackground and read only by the switch in
                // onPostExecute.
                static final int LOGIN_VALID = 0;
                static final int LOGIN_ALREADY_EXISTS = 1;
                static final int INVALID_LOGIN = 2;
                static final int NETWORK_FAILURE = 3;

                @Override
                protected void onPreExecute() {
                    // Disabled while the request runs so that repeated taps cannot start parallel
                    // checks; onPostExecute re-enables it for every outcome.
                    mLoginNext.setEnabled(false);
                }

                @Override
                protected Integer doInBackground(Void... voids) {
                    try {
                        // The check succeeds by returning normally. Each failure arrives as a
                        // GpsHome exception mapped to a code, and internal failures are shown the
                        // same way as network failures.
                        GpsHome.checkIfLoginIsAvailable(mLoginEditText.getText().toString());
                    } catch (GpsHome.InternalFailure internalFailure) {
                        return NETWORK_FAILURE;
                    } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                        return NETWORK_FAILURE;
                    } catch (GpsHome.LoginAlreadyExists loginAlreadyExists) {
                        return LOGIN_ALREADY_EXISTS;
                    } catch (GpsHome.InvalidLogin invalidLogin) {
                        return INVALID_LOGIN;
                    }
                    return LOGIN_VALID;
                }

                @Override
                protected void onPostExecute(Integer status) {
                    log.debug("registerLoginNext(): async task onPostExecute: " + status);
                    mLoginNext.setEnabled(true);
                    // Every code doInBackground can return has a case here.
                    switch (status) {
                        case NETWORK_FAILURE:
                            mLoginError.setText(getString(R.string.registration_network_failure));
                            mLoginError.setVisibility(View.VISIBLE);
                            break;
                        case INVALID_LOGIN:
                            mLoginError.setText(getString(R.string.registration_login_invalid));
                            mLoginError.setVisibility(View.VISIBLE);
                            break;
                        case LOGIN_ALREADY_EXISTS:
                            mLoginError.setText(getString(R.string.registration_login_already_exists));
                            mLoginError.setVisibility(View.VISIBLE);
                            break;
                        case LOGIN_VALID:
                            // On success the login becomes the default object name, which the user
                            // can still edit on the profile page.
                            mObjectNameEditText.setText(mLoginEditText.getText().toString());
                            mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_PASSWORD);
                            break;
                    }
                }

            }.execute();
    }

    public void registerPasswordNext(View v) {
        // Only the password watchers enable this button, so reaching the email page means a valid,
        // matching pair was entered.
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_EMAIL);
    }

    public void registerEmailNext(View v) {
        // The email validator gates this page's Next.
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_COUNTRY);
    }

    /**
     * The country page applies no check before moving on.
     */
    public void registerCountryNext(View v) {
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_PROFILE);
    }

    /**
     * Continuing from the profile page turns device tracking on, so the confirm page shows the
     * object name. The summary is refreshed before the page is shown.
     */
    public void registerProfileNext(View v) {
        mConfirmTrackDeviceSwitch.setChecked(true);
        updateConfirmationControls();
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_CONFIRM);
    }

    public void registerProfileSkip(View v) {
        // Skipping turns tracking off, so no object is added during registration and reports are
        // saved as disabled.
        mConfirmTrackDeviceSwitch.setChecked(false);
        updateConfirmationControls();
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_CONFIRM);
    }

    public void registerConfirmCancel(View v) {
        finish();
    }

    void updateConfirmationControls() {
        // Uses the switch's own state when no listener value is at hand.
        updateConfirmationControls(mConfirmTrackDeviceSwitch.isChecked());
    }

    void updateConfirmationControls(boolean isChecked) {
        // Rewrites the confirm-page summary from the current login, email and object-name fields,
        // so it must run whenever they may have changed before the confirm page is shown.
        // Object-name visibility follows the argument, while the help text and its visibility read
        // the switch itself.
        mConfirmLoginText.setText(String.format(getString(R.string.registration_confirm_login_format), mLoginEditText.getText()));
        mConfirmEmailText.setText(String.format(getString(R.string.registration_confirm_email_format), mEmailEditText.getText()));
        mConfirmTrackDeviceHelp.setText(getString(mConfirmTrackDeviceSwitch.isChecked() ?
                R.string.registration_confirm_track_device_help :
                R.string.registration_confirm_dont_track_device_help));
        mConfirmObjectName.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        mConfirmObjectName.setText(String.format(getString(R.string.registration_confirm_object_name_format), mObjectNameEditText.getText()));
        mConfirmObjectNameHelp.setVisibility(mConfirmTrackDeviceSwitch.isChecked() ? View.VISIBLE : View.GONE);

    }

    /**
     * Runs registration, login and optional device setup off the main thread, then routes the user
     * based on the result.
     */
    @SuppressLint("StaticFieldLeak")
    public void registerConfirmRegister(View v) {
        new AsyncTask<Void, Void, Integer>() {
            // REGISTER_SUCCESS and the codes from IMEI_ALREADY_EXISTS through ADD_OBJECT_FAILURE
            // are returned only after the account has been created and logged in.
            static final int REGISTER_SUCCESS = 0;
            static final int LOGIN_ALREADY_EXISTS = 1;
            static final int NETWORK_FAILURE = 2;
            static final int INVALID_LOGIN = 3;
            static final int INVALID_PASSWORD = 4;
            static final int INVALID_EMAIL = 5;
            static final int IMEI_ALREADY_EXISTS = 6;
            static final int OBJECT_NOT_ACTIVATED = 7;
            static final int PERMISSION_ERROR = 8;
            static final int IMEI_ALREADY_ACTIVATED = 9;
            static final int OBJ_LIMIT_REACHED = 10;
            static final int NOT_ENOUGH_MONEY = 11;
            static final int ADD_OBJECT_FAILURE = 12;

            // Holds the server message from an add-object failure; if it stays empty,
            // onPostExecute picks a fallback text.
            String mAddObjectMessage = "";

            @Override
            protected void onPreExecute() {
                // Blocks a second registration while this one runs.
                mConfirmRegister.setEnabled(false);
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    // Creates the account, stores its credentials in GpsHome and then logs in with
                    // them. The add-object step below runs only if all three calls succeed.
                    GpsHome.register(mCountryPicker.getSelectedCountryNameCode(),
                                     mLoginEditText.getText().toString(),
                                     mPasswordEditText.getText().toString(),
                                     mEmailEditText.getText().toString());
                    GpsHome.updateCredentials(mLoginEditText.getText().toString(),
                                       mPasswordEditText.getText().toString());
                    GpsHome.login();
                } catch (GpsHome.InternalFailure internalFailure) {
                    return NETWORK_FAILURE;
                } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                    return NETWORK_FAILURE;
                } catch (GpsHome.InvalidPassword invalidPassword) {
                    return INVALID_PASSWORD;
                } catch (GpsHome.InvalidLogin invalidLogin) {
                    return INVALID_LOGIN;
                } catch (GpsHome.InvalidEmail invalidEmail) {
                    return INVALID_EMAIL;
                } catch (GpsHome.LoginAlreadyExists loginAlreadyExists) {
                    return LOGIN_ALREADY_EXISTS;
                } catch (GpsHome.LoginUsernameNotFound loginUsernameNotFound) {
                    // Login failures right after a successful registration are reported as network
                    // failures, which keeps the user on the confirm page.
                    return NETWORK_FAILURE;
                } catch (GpsHome.LoginPasswordFailure loginPasswordFailure) {
                    return NETWORK_FAILURE;
                }

                // The switch decides whether the device is added as a tracked object. A failure in
                // this block leaves the registration in place.
                if (mConfirmTrackDeviceSwitch.isChecked()) {
                    try {
                        // Adds this device by IMEI under the chosen name, using the id of a
                        // freshly built TrackerModel; the remaining arguments are null.
                        GpsHome.addObject(
                                TrackerUtils.getImei(RegisterActivity.this, mPrefs),
                                mObjectNameEditText.getText().toString(),
                                new GpsHome.TrackerModel().id,
                                null,
                                null,
                                null,
                                null,
                                null
                        );

                        // We need to refresh objects and grid
                        GpsHome.updateUserObjects();
                        // An InternalFailure or NetworkOrServerFailure from this block is told
                        // in a dialog, as the account exists although the object may be missing.
                        GpsHome.updateGrid();
                    } catch (GpsHome.InternalFailure internalFailure) {
                        return ADD_OBJECT_FAILURE;
                    } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                        return ADD_OBJECT_FAILURE;
                    } catch (GpsHome.ImeiAlreadyExists imeiAlreadyExists) {
                        // Each object-specific failure keeps the server's message for the dialog
                        // shown after registration.
                        mAddObjectMessage = imeiAlreadyExists.getMessage();
                        return IMEI_ALREADY_EXISTS;
                    } catch (GpsHome.ObjectNotActivated objectNotActivated) {
                        mAddObjectMessage = objectNotActivated.getMessage();
                        return OBJECT_NOT_ACTIVATED;
                    } catch (GpsHome.PermissionError permissionError) {
                        mAddObjectMessage = permissionError.getMessage();
                        return PERMISSION_ERROR;
                    } catch (GpsHome.ImeiAlreadyActivated imeiAlreadyActivated) {
                        mAddObjectMessage =  imeiAlreadyActivated.getMessage();
                        return IMEI_ALREADY_ACTIVATED;
                    } catch (GpsHome.ObjLimitReached objLimitReached) {
                        mAddObjectMessage =  objLimitReached.getMessage();
                        return OBJ_LIMIT_REACHED;
                    } catch (GpsHome.NotLoggedIn notLoggedIn) {
                        // These two map to NETWORK_FAILURE, so the confirm page shows the network
                        // error instead of the dialog.
                        return NETWORK_FAILURE;
                    } catch (GpsHome.MalformedXml malformedXml) {
                        return NETWORK_FAILURE;
                    } catch (GpsHome.ImeiAlreadyExistsInTheSameAccount imeiAlreadyExistsInTheSameAccount) {
                        mAddObjectMessage =  imeiAlreadyExistsInTheSameAccount.getMessage();
                        // Shares the IMEI_ALREADY_ACTIVATED code but keeps its own server message.
                        return IMEI_ALREADY_ACTIVATED;
                    } catch (GpsHome.NotEnoughMoney notEnoughMoney) {
                        mAddObjectMessage = notEnoughMoney.getMessage();
                        return NOT_ENOUGH_MONEY;
                    }
                }

                // Reached when registration and login succeeded, and either tracking was off or
                // the object was added and the lists refreshed.
                return REGISTER_SUCCESS;
            }

            @SuppressLint("ApplySharedPref")
            @Override
            protected void onPostExecute(Integer status) {
                // Re-enabled for every outcome so the user can retry from whichever page is then
                // shown.
                mConfirmRegister.setEnabled(true);
                switch (status) {
                    // Server validation errors send the user back to the page that owns the field.
                    // That page's error is shown and its Next button re-enabled so the user can
                    // come forward again.
                    case INVALID_EMAIL: // Revert back to email page
                        mEmailError.setText(getString(R.string.registration_email_invalid));
                        mEmailError.setVisibility(View.VISIBLE);
                        mEmailNext.setEnabled(true);
                        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_EMAIL);
                        break;
                    case INVALID_PASSWORD: // Revert back to the password page
                        mPasswordError.setText(getString(R.string.registration_password_invalid));
                        mPasswordError.setVisibility(View.VISIBLE);
                        mPasswordNext.setEnabled(true);
                        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_PASSWORD);
                        break;
                    case INVALID_LOGIN: // Revert back to the login page
                        mLoginError.setText(getString(R.string.registration_login_invalid));
                        mLoginError.setVisibility(View.VISIBLE);
                        mLoginNext.setEnabled(true);
                        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_LOGIN);
                        break;
                    case LOGIN_ALREADY_EXISTS: // Revert back to the login page
                        mLoginError.setText(getString(R.string.registration_login_already_exists));
                        mLoginError.setVisibility(View.VISIBLE);
                        mLoginNext.setEnabled(true);
                        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_LOGIN);
                        break;
                    // Stays on the confirm page; the register button is already re-enabled above.
                    case NETWORK_FAILURE: // Stay on this page
                        mConfirmError.setText(getString(R.string.registration_network_failure));
                        mConfirmError.setVisibility(View.VISIBLE);
                        mConfirmRegister.setEnabled(true);
                        break;
                    // All these cases mean the account exists, so they share the finish path and
                    // differ only in whether a dialog is shown first.
                    case REGISTER_SUCCESS:
                    case IMEI_ALREADY_EXISTS:
                    case OBJECT_NOT_ACTIVATED:
                    case PERMISSION_ERROR:
                    case IMEI_ALREADY_ACTIVATED:
                    case OBJ_LIMIT_REACHED:
                    case NOT_ENOUGH_MONEY:
                    case ADD_OBJECT_FAILURE:

                        // Setup reports
                        SharedPreferences.Editor editor = mPrefs.edit();
                        // Reports follow the tracking switch. commit writes synchronously, so the
                        // value is stored before the next screen starts.
                        editor.putBoolean("reports_enabled", mConfirmTrackDeviceSwitch.isChecked());
                        editor.commit();

                        // Any device-setup failure shows a dialog first, and only its OK button
                        // continues to the login.
                        if (status != REGISTER_SUCCESS) {
                            // Fallback texts when the server gave no message: the two IMEI-related
                            // codes format the device IMEI into their own text, and any other code
                            // gets the network failure text.
                            if (mAddObjectMessage.isEmpty()) {
                                if (status == IMEI_ALREADY_EXISTS)
                                    mAddObjectMessage = String.format(getString(R.string.registration_alert_imei_already_exists), TrackerUtils.getImei(RegisterActivity.this, mPrefs));
                                else if (status == OBJECT_NOT_ACTIVATED)
                                    mAddObjectMessage = String.format(getString(R.string.registration_alert_object_not_activated), TrackerUtils.getImei(RegisterActivity.this, mPrefs));
                                else
                                    mAddObjectMessage = getString(R.string.registration_network_failure);
                            }

                            // The dialog is built only while the activity is not finishing;
                            // otherwise this branch ends without starting the login.
                            if (!isFinishing()) {
                                AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this)
                                        .setMessage(TrackerUtils.fromHtml(mAddObjectMessage))
                                        .setTitle(R.string.readme_dialog_title)
                                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                                            // OK continues along the same login path as a clean
                                            // success.
                                            asyncLoginAndFinish();
                                        })
                                        .show();

                                ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                            }
                            // Ends the case so that the login starts only from the dialog button.
                            break;
                        }

                        // Reached only for REGISTER_SUCCESS.
                        asyncLoginAndFinish();
                }
            }
        }.execute();
    }

    /**
     * Logs in again through GpsHome. In the callback, it saves the current GpsHome username and
     * password as a stored account, marks that account last used, and opens the monitoring screen.
     */
    void asyncLoginAndFinish() {
        GpsHome.asyncLogin(this, () -> {
            StoredCredentials.add(GpsHome.getCurrentUsername(),
                                  GpsHome.getCurrentPassword(),
                                  mPrefs);
            StoredCredentials.updateLastUsedAccount(GpsHome.getCurrentUsername(), mPrefs);
            Intent launchIntent = new Intent(this, MonitoringActivity.class);
            // NEW_TASK with CLEAR_TASK clears the existing task, so Back from the monitoring
            // screen does not return to the wizard.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchIntent);
            finish();
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys match the field names and must match the reads in onCreate.
        savedInstanceState.putBoolean("mRegisterTermsAgreeCheckBox", mRegisterTermsAgreeCheckBox.isChecked());
        savedInstanceState.putString("mLoginEditText", mLoginEditText.getText().toString());
        savedInstanceState.putString("mPasswordEditText", mPasswordEditText.getText().toString());
        savedInstanceState.putString("mConfirmPasswordEditText", mConfirmPasswordEditText.getText().toString());
        savedInstanceState.putString("mEmailEditText", mEmailEditText.getText().toString());
        savedInstanceState.putString("mCountryPicker", mCountryPicker.getSelectedCountryNameCode());
        savedInstanceState.putString("mObjectNameEditText", mObjectNameEditText.getText().toString());
        savedInstanceState.putBoolean("mConfirmTrackDeviceSwitch", mConfirmTrackDeviceSwitch.isChecked());
        // super runs last, after the wizard values are already in the bundle.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * View references, each looked up once in onCreate from mPagesView and shared by the
     * listeners, the tasks and the adapter.
     */
    Button mRegisterTermsRegister;
    CheckBox mRegisterTermsAgreeCheckBox;
    Button mLoginNext;
    TextView mLoginError;
    EditText mLoginEditText;
    Button mPasswordNext;
    TextView mPasswordError;
    EditText mPasswordEditText;
    EditText mConfirmPasswordEditText;
    Button mEmailNext;
    TextView mEmailError;
    EditText mEmailEditText;
    CountryCodePicker mCountryPicker;
    EditText mObjectNameEditText;
    TextView mConfirmLoginText;
    TextView mConfirmEmailText;
    TextView mConfirmTrackDeviceHelp;
    TextView mConfirmObjectName;
    TextView mConfirmObjectNameHelp;
    Switch mConfirmTrackDeviceSwitch;
    TextView mConfirmError;
    Button mConfirmRegister;

    /**
     * Serves the wizard pages by moving existing views between mPagesView and the pager rather
     * than inflating new ones, and supplies the page-change behaviour.
     */
    private class RegisterPagerAdapter extends PagerAdapter {
        /**
         * Page indexes in wizard order. Back navigation subtracts one from the current index, so
         * the values must stay consecutive from zero.
         */
        static final int PAGE_TERMS = 0;
        static final int PAGE_LOGIN = 1;
        static final int PAGE_PASSWORD = 2;
        static final int PAGE_EMAIL = 3;
        static final int PAGE_COUNTRY = 4;
        static final int PAGE_PROFILE = 5;
        static final int PAGE_CONFIRM = 6;
        /**
         * The order must match the PAGE_ constants.
         */
        private int pageIds[] = {R.id.registerTermsPage,
                R.id.registerLoginPage,
                R.id.registerPasswordPage,
                R.id.registerEmailPage,
                R.id.registerCountryPage,
                R.id.registerProfilePage,
                R.id.registerConfirmPage,};

        /**
         * Shows and hides the soft keyboard as pages change.
         */
        InputMethodManager mImm;

        RegisterPagerAdapter() {
            // Created in onCreate after super.onCreate, so the system service is available.
            mImm = (InputMethodManager) getSystemService(RegisterActivity.INPUT_METHOD_SERVICE);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, because instantiateItem returns the page view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            log.debug("RegisterPagerAdapter.instantiateItem(" + position + ")");
            // The page is found in mPagesView only while it is not attached to the pager; after it
            // moves, this lookup would no longer reach it.
            View page = mPagesView.findViewById(pageIds[position]);
            // This little dance is needed because we re-use a layout, we cannot re-add it
            // (we need a copy or we need to remove it first), this way we avoid attaching
            // a copy slightly simplifying the information lookups.
            ((ViewGroup)mPagesView).removeView(page);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            log.debug("RegisterPagerAdapter.destroyItem(" + position + ")");
            View view = (View)object;
            // Moving the page back to mPagesView keeps it findable for a later instantiateItem.
            container.removeView(view);
            ((ViewGroup)mPagesView).addView(view);
        }

        @Override
        public int getCount() {
            // One page per id, seven in all.
            return pageIds.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles come from the adapter; the action bar carries each page's heading.
            return "";
        }

        void showSoftKeyboard(View view) {
            // The field takes focus first so that the keyboard opens for it.
            view.requestFocus();
            mImm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }

        void hideSoftKeyboard(View view) {
            // Needs a view attached to the window for its token.
            mImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        void resetInputFields() {
            // Returns every field to its starting state, including tracking switched on. Clearing
            // the text fields also reruns their watchers, which recompute the Next buttons.
            mRegisterTermsAgreeCheckBox.setChecked(false);
            mLoginEditText.setText("");
            mLoginError.setVisibility(View.GONE);
            mPasswordError.setVisibility(View.GONE);
            mPasswordEditText.setText("");
            mConfirmPasswordEditText.setText("");
            mEmailError.setVisibility(View.GONE);
            mEmailEditText.setText("");
            mObjectNameEditText.setText("");
            mConfirmTrackDeviceSwitch.setChecked(true);
            mConfirmError.setVisibility(View.GONE);
        }

        ViewPager.OnPageChangeListener getPageChangeListener() {
            return new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Each page sets its title and keyboard. Country and confirm have no text
                    // field to focus, so the keyboard is hidden through a field from an earlier
                    // page.
                    switch(position) {
                        case PAGE_TERMS:
                            mActionBar.setTitle(getResources().getString(R.string.registration_terms_header));
                            // Going back to the terms page wipes all entered data.
                            resetInputFields();
                            break;

                        case PAGE_LOGIN:
                            mActionBar.setTitle(getResources().getString(R.string.registration_login_header));
                            showSoftKeyboard(mLoginEditText);
                            break;

                        case PAGE_PASSWORD:
                            mActionBar.setTitle(getResources().getString(R.string.registration_password_header));
                            showSoftKeyboard(mPasswordEditText);
                            break;

                        case PAGE_EMAIL:
                            mActionBar.setTitle(getResources().getString(R.string.registration_email_header));
                            showSoftKeyboard(mEmailEditText);
                            break;

                        case PAGE_COUNTRY:
                            mActionBar.setTitle(getResources().getString(R.string.registration_country_header));
                            hideSoftKeyboard(mEmailEditText);
                            break;

                        case PAGE_PROFILE:
                            mActionBar.setTitle(getResources().getString(R.string.registration_profile_header));
                            showSoftKeyboard(mObjectNameEditText);
                            break;

                        case PAGE_CONFIRM:
                            mActionBar.setTitle(getResources().getString(R.string.registration_confirm_header));
                            hideSoftKeyboard(mObjectNameEditText);
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
        }
    }
}
