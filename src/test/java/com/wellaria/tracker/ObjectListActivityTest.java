/*
 * Robolectric tests of the object list screen, using GpsHomeTestBase helpers to register an
 * account on the stub server, add its objects, cache them with refresh and store the account
 * before the activity starts. The first test drives the action bar's group spinner and search view
 * together, then opens an object's details. The second uses MainThreadProbe to show that login and
 * the refresh work stay on the main looper while the stub server is restarted under the activity.
 * The third taps drawer rows to switch accounts, create one and remove one. The helpers names,
 * select and menu read the list, pick a spinner entry by its text and reach the toolbar menu.
 */
package com.wellaria.tracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The object list with its group and search filters; its accounts drawer. */
@RunWith(RobolectricTestRunner.class)
public class ObjectListActivityTest extends GpsHomeTestBase {

    /**
     * Collects the names of the rows the list shows now, in adapter order, so a filter's result
     * can be compared as one list; every item must be a GpsHome.UserObj or the cast fails.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((GpsHome.UserObj) list.getItemAtPosition(i)).name);
        }
        return names;
    }

    @Test
    public void filtersByGroupAndSearchAndOpensDetails() throws Exception {
        account("olga");
        // Car and Van are in "Fleet", Bike has no group and Boat is in "Leisure", so each filter
        // combination below expects a different list.
        GpsHome.editObject(null, "350000000000011", "Car", 1L, null, "Fleet", null, null, null, false);
        long van = GpsHome.editObject(null, "350000000000012", "Van", 1L, null, "Fleet", null, null, null, false);
        GpsHome.editObject(null, "350000000000013", "Bike", 1L, null, null, null, null, null, false);
        GpsHome.editObject(null, "350000000000014", "Boat", 1L, null, "Leisure", null, null, null, false);
        // Only the car gets a position report, so only its row has a status to check.
        report("350000000000011", System.currentTimeMillis(), 48.1, 11.5, 0, null);
        refresh();
        storeAccount("olga");

        ObjectListActivity activity = start(ObjectListActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.objectsListView);
        Menu menu = menu(activity);
        Spinner groups = (Spinner) menu.findItem(R.id.action_group).getActionView();
        // The spinner opens on "Fleet" rather than "All groups", so the first list holds just Car
        // and Van.
        assertEquals("Fleet", groups.getSelectedItem().toString());
        assertEquals(Arrays.asList("Car", "Van"), names(list));
        TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.objectsListItemStatus);
        // The car, the only object with a report, shows "Stopped".
        assertEquals("Stopped", status.getText().toString());
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The query matches regardless of case: "AN" keeps Van and drops Car.
        search.setQuery("AN", false);
        assertEquals(Arrays.asList("Van"), names(list));

        // The group and search filters apply together, so the query is cleared before the Leisure
        // group is checked on its own.
        select(groups, "Leisure");
        search.setQuery("", false);
        assertEquals(Arrays.asList("Boat"), names(list));
        select(groups, "All groups");
        // With all groups, the ungrouped Bike appears too, and the rows are in name order.
        assertEquals(Arrays.asList("Bike", "Boat", "Car", "Van"), names(list));
        search.setQuery("b", false);
        assertEquals(Arrays.asList("Bike", "Boat"), names(list));

        search.setQuery("", false);
        // With the query cleared and "All groups" selected, position 3 is Van, so the started
        // intent must carry Van's id as "object_id".
        list.performItemClick(null, 3, 3);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(ObjectDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(van, details.getLongExtra("object_id", 0));
    }

    /**
     * Selects the first entry whose text equals item, then idles so the selection listener
     * refilters before the caller asserts; it throws an AssertionError naming the item if no entry
     * matches.
     */
    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No " + item);
    }

    /** The options menu the activity made for its action bar. */
    static Menu menu(android.app.Activity activity) {
        // The appcompat toolbar with id action_bar holds the menu whose items carry the spinner
        // and search action views.
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu();
    }

    /** The object list noting whether its login or its refresh's pre-execute step ran off the main thread. */
    public static class MainThreadProbe extends ObjectListActivity {
        /**
         * Either override can set it and nothing clears it, so one call off the main looper at any
         * point fails the final assertion; it is volatile because a background thread could write
         * it.
         */
        volatile boolean offMainThread;

        @Override
        public void login() {
            // The |= keeps an earlier true even when this call is on the main looper.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            super.login();
        }

        @Override
        public boolean isFinishing() {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            return super.isFinishing();
        }
    }

    /** A lost session logs in again, on the main thread; the timer's refresh runs there too; a failed login ends at the login screen. */
    @Test
    public void lostSessionLogsInAgainOrReturnsToLogin() throws Exception {
        account("pete");
        GpsHome.addObject("350000000000021", "Car", 1L, null, null, null, null, null);
        refresh();
        storeAccount("pete");
        // The restarted stub does not know the old session, and registering pete again lets the
        // activity's fresh login succeed.
        server.stop();
        server = startStub();
        GpsHome.register("DE", "pete", PASSWORD, "pete@example.com");

        // The object cached before the restart is still present, so the empty list later shows
        // that the reload came from the new server.
        assertEquals(1, GpsHome.getCachedData().userObjects.objects.size());
        MainThreadProbe activity = start(MainThreadProbe.class, new Intent());
        ListView list = activity.findViewById(R.id.objectsListView);
        // The first refresh fails and shows this retry dialog, which is kept to be pressed at the
        // end.
        AlertDialog retry = nextDialog(null);
        assertEquals("Could not update the objects", shadowOf(retry).getTitle().toString());
        // After logging in again the list is empty because the new stub's account has no objects.
        waitFor("login again", () -> GpsHome.isLoggedIn() && list.getCount() == 0);
        int toasts = ShadowToast.shownToastCount();
        // One more toast after this count marks the timer's refresh having run.
        waitFor("the timer's refresh", () -> ShadowToast.shownToastCount() > toasts);
        assertFalse(activity.offMainThread);

        // This restart is not followed by a registration, so the retried login fails, which must
        // finish the activity and open LoginActivity.
        server.stop();
        server = startStub();
        press(retry, AlertDialog.BUTTON_POSITIVE);
        waitFor("login screen", activity::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerSwitchesCreatesAndRemovesAccounts() throws Exception {
        // Rosa is registered and stored but quinn is current, with one object, so the drawer lists
        // both accounts.
        GpsHome.register("DE", "rosa", PASSWORD, "rosa@example.com");
        account("quinn");
        GpsHome.addObject("350000000000031", "Car", 1L, null, null, null, null, null);
        refresh();
        storeAccount("rosa");
        storeAccount("quinn");

        ObjectListActivity activity = start(ObjectListActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.objectsListView);
        assertEquals(1, list.getCount());
        ListView drawer = activity.findViewById(R.id.navigationList);
        // Here drawer row 1 is rosa; switching empties the list because rosa has no objects.
        drawer.performItemClick(null, 1, 1);
        waitFor("switch", () -> list.getCount() == 0);
        assertEquals("rosa", GpsHome.getCurrentUsername());
        // Row 3 starts RegisterActivity and finishes this activity.
        drawer.performItemClick(null, 3, 3);
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, activity.isFinishing());

        ObjectListActivity again = start(ObjectListActivity.class, new Intent());
        ((ListView) again.findViewById(R.id.navigationList)).performItemClick(null, 4, 4);
        press(nextDialog(null), AlertDialog.BUTTON_POSITIVE);
        waitFor("logout", again::isFinishing);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }
}
