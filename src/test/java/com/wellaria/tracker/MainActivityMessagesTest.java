/*
 * Tests the messages page of MainActivity: sent text is saved through MessagesDbHelper with a
 * location status, and the dialog shown depends on whether location is off, has no fix yet, or has
 * a fix too rough. The first test also starts the stub server and TrackerService so the saved
 * message leaves as a report and appears in the stub's track for the phone's IMEI. @After tears
 * down activity, service and server and restores the default uncaught-exception handler saved when
 * the test object was made.
 */
package com.wellaria.tracker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import stubs.GpsHomeServer;

import static com.wellaria.tracker.TrackerTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMessagesTest {
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<MainActivity> controller;
    private ServiceController<TrackerService> service;
    private GpsHomeServer server;

    @Before
    public void permissions() throws Exception {
        grantPermissions();
    }

    @After
    public void stopAll() {
        // Each test calls start, so controller is set here.
        controller.pause().stop().destroy();
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop();
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private void send(String text) {
        EditText edit = controller.get().findViewById(R.id.messageEditText);
        edit.setText(text);
        click(controller.get().findViewById(R.id.messagesPage), "Send");
    }

    /** A message sent with a precise fix is listed; the running service sends it as report type 13. */
    @Test
    public void messageIsListedAndSent() throws Exception {
        LocationManager lm = location(true);
        shadowOf(lm).setLastKnownLocation("gps", fix("gps", 48.137, 11.575, 5));
        server = new GpsHomeServer(20180, 20100, 20130);
        server.start();
        MainActivity a = start();
        // Built from the intent MainActivity started on setup, and only created.
        service = Robolectric.buildService(TrackerService.class, shadowOf(app()).getNextStartedService()).create();
        markRunning(true);

        send("At the gate");
        // Sending clears the input and lists one row: the text, a time of day followed by a bar
        // and more text, and the fixed-location icon.
        assertEquals("", ((EditText) a.findViewById(R.id.messageEditText)).getText().toString());
        ListView list = a.findViewById(R.id.messagesListView);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("At the gate", ((TextView) row.findViewById(R.id.messagesListItemText)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.messagesListItemDateTime)).getText().toString()
                .matches("\\d\\d:\\d\\d:\\d\\d  \\|  .+"));
        assertEquals(R.drawable.gps_fixed_48dp,
                shadowOf(((ImageView) row.findViewById(R.id.messagesListItemLocation)).getDrawable()).getCreatedFromResId());

        shadowOf(lm).simulateLocation(fix("gps", 48.137, 11.575, 5)); // the next fix wakes the running service
        MessagesDbHelper messages = new MessagesDbHelper(app());
        ReportsDbHelper queue = new ReportsDbHelper(app());
        // Done when no message is left unsent and no report is queued for PORT.
        waitFor("message sent", () -> messages.getUnsentMessagesCursor().getCount() == 0
                && queue.getQueuedReportCount(PORT) == 0);
        // Reads the stub's track for the IMEI shown on the info page; the regexes take the text
        // and latitude of the first point typed message.
        String track = track(text(a, R.id.imeiTextView));
        assertEquals("At the gate", find("type=\"message\".*?>([^<]+)</point>", track));
        assertEquals(48.137, Double.parseDouble(find("type=\"message\".*?lat=\"([\\d.]+)\"", track)), 1e-4);
    }

    /** Empty text sends nothing; location off, no fix and a low-accuracy fix each get their dialog. */
    @Test
    public void locationStatusPicksTheDialog() throws Exception {
        LocationManager lm = location(false);
        MainActivity a = start();
        dialog().dismiss(); // the location-off warning of onResume
        // Empty text opens no dialog and, as the final statuses check shows, saves nothing.
        send("");
        assertFalse(dialog().isShowing());

        // Location off brings the warning dialog; its negative button still saves the message,
        // with status OFF.
        send("off");
        assertEquals("Location is off", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Location on but no last fix: sending waits in a progress dialog, and cancelling it leads
        // to the no-position dialog, whose negative button saves with status UNAVAILABLE.
        location(true);
        send("no fix");
        waitForDialogAfterCancel();
        assertEquals("Position not determined", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // A 150 m fix draws the low-accuracy dialog; try again waits once more, and the 5 m fix
        // simulated then saves the message as AVAILABLE.
        shadowOf(lm).setLastKnownLocation("gps", fix("gps", 48.137, 11.575, 150));
        send("rough");
        waitForDialogAfterCancel();
        assertEquals("Low accuracy", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // try again
        idle();
        assertTrue(dialog() instanceof ProgressDialog);
        shadowOf(lm).simulateLocation(fix("gps", 48.137, 11.575, 5));
        waitFor("message saved", () -> statuses().size() == 3);
        // Saved in send order, each with the status its dialog path chose.
        assertEquals(List.of("off OFF", "no fix UNAVAILABLE", "rough AVAILABLE"), statuses());
    }

    /** Cancels the wait for a precise fix and waits for the dialog that follows. */
    private void waitForDialogAfterCancel() throws InterruptedException {
        AlertDialog progress = dialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancelling ends the wait for a fix; the next latest dialog is the step that follows.
        progress.cancel();
        waitFor("dialog after the wait", () -> dialog() != progress);
    }

    /**
     * Each saved message as its text and location status joined by a space, in cursor order;
     * try-with-resources closes the cursor.
     */
    private static List<String> statuses() {
        List<String> list = new ArrayList<>();
        try (Cursor c = new MessagesDbHelper(app()).getAllMessagesCursor()) {
            while (c.moveToNext()) {
                Message m = MessagesDbHelper.parseMessage(c);
                list.add(m.text + " " + m.locationStatus);
            }
        }
        return list;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
