/*
 * Robolectric tests that walk the registration wizard as a user does: open enters it from
 * LoginActivity's "Create account", agrees to the terms and lands on the login page,
 * fillUpToConfirm fills every page through to the confirm page, and forwardFromEmail steps past
 * the e-mail, country and profile pages. The register and pager fields are set only by open, so
 * open must run before any other helper. One test registers and checks the account, the phone's
 * object, the stored password and the country sent. The other makes each input and server error
 * appear and checks which page the wizard returns to.
 */
package com.wellaria.tracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The registration wizard, from the launcher's "Create account". */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends GpsHomeTestBase {
    /**
     * Set by open and read by pickCountry and both tests.
     */
    private RegisterActivity register;
    private ViewPager pager;

    private void open() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login.findViewById(R.id.loginStartPage), "Create account");
        wizard = register = follow(RegisterActivity.class);
        pager = register.findViewById(R.id.viewPager);
        ((CheckBox) register.findViewById(R.id.registerTermsAgreeCheckBox)).setChecked(true);
        click(page(R.id.registerTermsPage), "Register");
        // Agreeing to the terms moves the pager from page 0 to page 1, the login page.
        assertEquals(1, pager.getCurrentItem());
    }

    private void forwardFromEmail() {
        click(page(R.id.registerEmailPage), "Next");
        click(page(R.id.registerCountryPage), "Next");
        click(page(R.id.registerProfilePage), "Next");
    }

    private void fillUpToConfirm(String login, String email) {
        type(R.id.registerLoginEditText, login);
        go(R.id.registerLoginPage, "Next");
        type(R.id.registerPasswordEditText, PASSWORD);
        type(R.id.registerConfirmPasswordEditText, PASSWORD);
        click(page(R.id.registerPasswordPage), "Next");
        type(R.id.registerEmailEditText, email);
        pickCountry("Austria", "Austria (AT)");
        forwardFromEmail();
        // The confirm page is index 6; the e-mail page is index 3, as the error test shows.
        assertEquals(6, pager.getCurrentItem());
    }

    /** Taps the country picker, searches its dialog for the country and taps the row showing it, as a user does. */
    private void pickCountry(String name, String row) {
        // A tap on this view of the hbb20 country picker opens its selection dialog, which is then
        // the latest dialog.
        register.findViewById(com.hbb20.R.id.rlClickConsumer).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.hbb20.R.id.editText_search)).setText(name);
        // Idling lets the search text filter the rows first, because only rows currently laid out
        // as children are scanned below.
        idle();
        RecyclerView rows = dialog.findViewById(com.hbb20.R.id.recycler_countryDialog);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), row) != null) {
                rows.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail(row + " not listed");
    }

    @Test
    public void wizardRegistersAddsThisPhoneAndOpensMonitoring() throws Exception {
        open();
        fillUpToConfirm("dave", "dave@example.com");
        // Going back from the confirm page shows the profile page, with the object name defaulting
        // to the username.
        register.onBackPressed();
        assertEquals("dave", text(R.id.registerObjectNameEditText));
        // Skip leads to the confirm page with the help text for not tracking this device; going
        // back and pressing Next with a name tracks it again.
        click(page(R.id.registerProfilePage), "Skip");
        assertEquals(register.getString(R.string.registration_confirm_dont_track_device_help),
                text(R.id.registerConfirmTrackDeviceHelp));
        register.onBackPressed();
        type(R.id.registerObjectNameEditText, "Dave's phone");
        click(page(R.id.registerProfilePage), "Next");
        assertEquals("Username: dave", text(R.id.registerConfirmLoginText));
        assertEquals("Object name: Dave's phone", text(R.id.registerConfirmObjectName));

        // Registering finishes the wizard and opens MonitoringActivity, with dave current, this
        // phone as its only object, reports on, the password stored and "AT" sent as the country.
        click(page(R.id.registerConfirmPage), "Register");
        waitFor("monitoring", register::isFinishing);
        follow(MonitoringActivity.class);
        assertEquals("dave", GpsHome.getCurrentUsername());
        GpsHome.UserObj phone = GpsHome.getCachedData().userObjects.objects.values().iterator().next();
        assertEquals("Dave's phone", phone.name);
        assertEquals(phoneImei(), phone.imei);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("reports_enabled", false));
        assertEquals(PASSWORD, StoredCredentials.getPassword("dave", prefs));
        assertEquals("AT", server.country("dave"));
    }

    @Test
    public void everyErrorShowsItsText() throws Exception {
        // Erin already exists on the stub, so choosing that name gives the "taken" error.
        GpsHome.register("DE", "erin", PASSWORD, "erin@example.com");
        open();
        type(R.id.registerLoginEditText, "erin");
        go(R.id.registerLoginPage, "Next");
        assertEquals("This username is already taken.", text(R.id.registerLoginError));
        type(R.id.registerLoginEditText, "a-name-longer-than-thirty-two-chars");
        go(R.id.registerLoginPage, "Next");
        assertEquals("This username is not valid.", text(R.id.registerLoginError));
        // With the server stopped, the name check shows the network-failure text; a new stub is
        // started before the wizard continues.
        server.stop();
        type(R.id.registerLoginEditText, "frank");
        go(R.id.registerLoginPage, "Next");
        assertEquals(register.getString(R.string.registration_network_failure), text(R.id.registerLoginError));
        server = startStub();

        // The wizard accepts "frank.at@example", but the server rejects it on Register, which
        // sends the wizard back to the e-mail page, index 3.
        fillUpToConfirm("frank", "frank.at@example");
        go(R.id.registerConfirmPage, "Register");
        assertEquals(3, pager.getCurrentItem());
        assertEquals("This e-mail address is not valid.", text(R.id.registrationEmailError));

        type(R.id.registerEmailEditText, "frank@example.com");
        forwardFromEmail();
        // Frank is registered behind the wizard, so Register now reports the name taken and
        // returns to the login page, index 1.
        GpsHome.register("DE", "frank", PASSWORD, "frank@example.com");
        go(R.id.registerConfirmPage, "Register");
        assertEquals(1, pager.getCurrentItem());
        assertEquals("This username is already taken.", text(R.id.registerLoginError));

        // Only the login name changes; the later pages keep their input, so Next is enough on
        // each.
        type(R.id.registerLoginEditText, "grace");
        go(R.id.registerLoginPage, "Next");
        click(page(R.id.registerPasswordPage), "Next");
        forwardFromEmail();
        // A network failure on Register is shown on the confirm page itself.
        server.stop();
        go(R.id.registerConfirmPage, "Register");
        assertEquals(register.getString(R.string.registration_network_failure), text(R.id.registerConfirmError));

        server = startStub();
        // Henry's account claims this phone's IMEI, so grace's registration with tracking on meets
        // that conflict; after OK, grace still exists, with no objects.
        account("henry");
        GpsHome.addObject(phoneImei(), "Henry's phone", 1L, null, null, null, null, null);
        logout();
        assertTrue(((Switch) register.findViewById(R.id.registerConfirmTrackDeviceSwitch)).isChecked());
        click(page(R.id.registerConfirmPage), "Register");
        AlertDialog dialog = nextDialog(null);
        assertEquals("The IMEI " + phoneImei() + " belongs to an object of another account.", message(dialog));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor("monitoring", register::isFinishing);
        assertEquals("grace", GpsHome.getCurrentUsername());
        assertTrue(GpsHome.getCachedData().userObjects.objects.isEmpty());
    }
}
