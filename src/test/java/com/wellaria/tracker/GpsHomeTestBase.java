package com.wellaria.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the monitoring tests: the stub server, the activities they start, waiting. */
abstract class GpsHomeTestBase {
    static final String PASSWORD = "secret1";

    Application app;
    stubs.GpsHomeServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private int reportId;
    /** The wizard activity the test drives with page, type, text and go. */
    Activity wizard;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startStub();
        GpsHome.updateCredentials("", "");
        logout();
    }

    /** Leaves the activities as Back does, once the work they started in the background is done. */
    @After
    public void stopAll() throws Exception {
        try {
            waitFor("background work", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                    && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("GpsHome.")));
            logout();
        } finally {
            try {
                for (ActivityController<?> controller : controllers) {
                    if (!controller.get().isDestroyed()) {
                        controller.get().finish();
                        controller.pause().stop().destroy();
                    }
                }
            } finally {
                if (server != null) {
                    server.stop();
                }
            }
        }
    }

    /** Starts the stub; waits while another test run holds its ports. */
    static stubs.GpsHomeServer startStub() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            stubs.GpsHomeServer stub = new stubs.GpsHomeServer(20180, 20100, 20130);
            try {
                stub.start();
                return stub;
            } catch (BindException e) {
                stub.stop();
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    void logout() {
        if (GpsHome.isLoggedIn()) {
            GpsHome.asyncLogout(Robolectric.buildActivity(Activity.class).get(), () -> { });
            waitFor("logout", () -> !GpsHome.isLoggedIn());
        }
    }

    /** Registers an account on the stub and logs into it (data loaded), as the app's client does. */
    static void account(String login) throws Exception {
        GpsHome.register("DE", login, PASSWORD, login + "@example.com");
        GpsHome.updateCredentials(login, PASSWORD);
        GpsHome.login();
        refresh();
    }

    static void refresh() throws Exception {
        GpsHome.updateGrid();
        GpsHome.updateUserObjects();
        GpsHome.updateUserData();
    }

    /** Stores an account in the preferences as a successful sign-in does. */
    void storeAccount(String login) {
        StoredCredentials.add(login, PASSWORD, PreferenceManager.getDefaultSharedPreferences(app));
        StoredCredentials.updateLastUsedAccount(login, PreferenceManager.getDefaultSharedPreferences(app));
    }

    String phoneImei() {
        return TrackerUtils.getImei(app, PreferenceManager.getDefaultSharedPreferences(app));
    }

    /** Sends one position report (a message when text is given) to the report port. */
    void report(String imei, long time, double lat, double lon, double knots, String text) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("ddMMyy,HHmmss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String at = utc.format(new Date(time));
        String id = String.valueOf(++reportId);
        String body = String.format(Locale.US,
                "GHA01r,%s,4,%s,00,,3,%s,E%03d%07.4f,N%03d%07.4f,0.0,%.1f,0,0,1.00,100,000,0,0000,0000,20.0,0,gps,"
                        + "%s,0,1.0,%s,3,%s,%s,%s",
                imei, text != null ? "13" : "5", at, (int) lon, (lon % 1) * 60, (int) lat, (lat % 1) * 60, knots,
                at, id, text != null ? text : "", at, knots > 0 ? "move" : "static");
        try (Socket socket = new Socket("localhost", 20100)) {
            OutputStream out = socket.getOutputStream();
            out.write((body + "*" + TrackerUtils.reportChecksum(body) + "!").getBytes(StandardCharsets.US_ASCII));
            String ack = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            assertTrue(ack, ack.startsWith(id + " "));
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /** Starts the activity the app started last, which must be of that type. */
    <T extends Activity> T follow(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Waits for a dialog shown after the given one (null: any) and returns it. */
    static AlertDialog nextDialog(AlertDialog previous) {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Fills the sign-in prompt of GpsHome.showLoginPrompt and presses OK. */
    static void signIn(AlertDialog prompt, String login, String password) {
        ViewGroup fields = (ViewGroup) shadowOf(prompt).getView();
        ((EditText) fields.getChildAt(0)).setText(login);
        ((EditText) fields.getChildAt(1)).setText(password);
        press(prompt, AlertDialog.BUTTON_POSITIVE);
    }

    /** The page of the wizard (registration, object editor) that the test drives. */
    View page(int id) {
        return wizard.findViewById(id);
    }

    void type(int id, String text) {
        ((EditText) wizard.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) wizard.findViewById(id)).getText().toString();
    }

    /** Clicks the button of that wizard page and waits until the server's answer enables it again. */
    void go(int pageId, String button) {
        View view = find(page(pageId), button);
        click(page(pageId), button);
        waitFor(button, view::isEnabled);
    }

    /** Clicks the view showing that text inside the given view, as a tap does. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("No view " + text, view != null && view.isEnabled());
        view.performClick();
        idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
