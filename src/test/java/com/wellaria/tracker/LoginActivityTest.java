/*
 * Drives LoginActivity under Robolectric with the stub server: the welcome page shown when no
 * account is stored, and the accounts list shown when some are. Signing in runs through alert
 * dialogs: the prompt, a failure dialog whose OK reopens the prompt, and on success the activity
 * finishes after starting MonitoringActivity while StoredCredentials keeps the account, its
 * password and last use.
 */
package com.wellaria.tracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's welcome page and stored accounts page. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends GpsHomeTestBase {

    @Test
    public void welcomePageSignsInThroughFailuresAndOpensMonitoring() throws Exception {
        // The stub is stopped before the activity starts so the first sign-in fails with the
        // connection-problem message.
        server.stop();
        LoginActivity login = start(LoginActivity.class, new Intent());
        assertEquals("Welcome", login.getSupportActionBar().getTitle());
        TextView restore = login.findViewById(R.id.startRestorePasswordLink);
        assertEquals("Forgot your password?", restore.getText().toString());
        // The forgot-password text carries exactly one link span.
        assertEquals(1, ((Spanned) restore.getText()).getSpans(0, restore.length(), URLSpan.class).length);
        // Create account starts RegisterActivity, read here as the next started activity.
        click(login.findViewById(R.id.loginStartPage), "Create account");
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        click(login.findViewById(R.id.loginStartPage), "Sign in");
        AlertDialog prompt = nextDialog(null);
        signIn(prompt, "alice", PASSWORD);
        AlertDialog failure = nextDialog(prompt);
        assertEquals(login.getString(R.string.server_connection_problem), message(failure));

        // Starting the stub and registering alice before OK is pressed lets the reopened prompt
        // reach a working server.
        server = startStub();
        GpsHome.register("DE", "alice", PASSWORD, "alice@example.com");
        press(failure, AlertDialog.BUTTON_POSITIVE);
        prompt = nextDialog(failure);
        signIn(prompt, "alice", "wrong-password");
        failure = nextDialog(prompt);
        // A wrong password gets its own title and the server's text instead of the connection
        // message.
        assertEquals("Sign-in failed", shadowOf(failure).getTitle().toString());
        assertEquals("The password is wrong.", message(failure));

        press(failure, AlertDialog.BUTTON_POSITIVE);
        prompt = nextDialog(failure);
        // The reopened prompt keeps the login that was typed before.
        assertEquals("alice", ((EditText) ((android.view.ViewGroup) shadowOf(prompt).getView()).getChildAt(0))
                .getText().toString());
        signIn(prompt, "alice", PASSWORD);
        // Success shows up as the activity finishing; only then are the started activity and the
        // stored credentials checked.
        waitFor("monitoring", login::isFinishing);
        assertEquals(MonitoringActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(Collections.singleton("alice"), StoredCredentials.accounts(prefs));
        assertEquals(PASSWORD, StoredCredentials.getPassword("alice", prefs));
        assertEquals("alice", StoredCredentials.getLastUsedAccount(prefs));
    }

    @Test
    public void storedAccountsLogInWithStoredPasswordOrPrompt() throws Exception {
        GpsHome.register("DE", "bob", PASSWORD, "bob@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Legacy single-account keys; starting the activity removes them and lists bob alongside
        // Carol, whose account set entry has no password.
        prefs.edit().putString("username", "bob").putString("password", PASSWORD).apply();
        StoredCredentials.updateAccounts(new HashSet<>(Collections.singleton("Carol")), prefs);

        LoginActivity login = start(LoginActivity.class, new Intent());
        assertEquals("Accounts", login.getSupportActionBar().getTitle());
        assertFalse(prefs.contains("username"));
        ListView accounts = login.findViewById(R.id.accountsListView);
        assertEquals(Arrays.asList("bob", "Carol"),
                Arrays.asList(accounts.getItemAtPosition(0), accounts.getItemAtPosition(1)));

        // Carol has no stored password, so choosing her opens the prompt with her name filled in;
        // Cancel closes it without signing in.
        accounts.performItemClick(null, 1, 1);
        AlertDialog prompt = nextDialog(null);
        assertEquals("Carol", ((EditText) ((android.view.ViewGroup) shadowOf(prompt).getView()).getChildAt(0))
                .getText().toString());
        press(prompt, AlertDialog.BUTTON_NEGATIVE);

        // bob's password was carried over from the legacy keys, so choosing him signs in without a
        // prompt and records him as last used.
        accounts.performItemClick(null, 0, 0);
        waitFor("monitoring", login::isFinishing);
        assertTrue(GpsHome.isLoggedIn());
        assertEquals(MonitoringActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("bob", StoredCredentials.getLastUsedAccount(prefs));
    }
}
