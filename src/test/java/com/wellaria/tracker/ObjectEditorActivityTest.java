/*
 * Walks ObjectEditorActivity page by page in its add, edit and edit_pricing_plan modes, then
 * checks the object that GpsHome caches afterwards. Each test stores the started editor both in
 * editor, which currentPage and choosePlan read, and in wizard. Create and Save finish the editor;
 * a server refusal shows an error dialog, after which a failed plan choice keeps the editor open
 * but a failed Create closes it without an object.
 */
package com.wellaria.tracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The object editor, page by page, in its add, edit and edit_pricing_plan modes. */
@RunWith(RobolectricTestRunner.class)
public class ObjectEditorActivityTest extends GpsHomeTestBase {
    private ObjectEditorActivity editor;

    /**
     * ViewPager index: 3 is the zone page, 6 the plan details, 7 the plan review and 8 the
     * confirmation.
     */
    private int currentPage() {
        return ((ViewPager) editor.findViewById(R.id.viewPager)).getCurrentItem();
    }

    /**
     * Tapping a plan always opens its details page first; what Choose leads to depends on the mode
     * and the object's current plan, as the tests show.
     */
    private void choosePlan(int position) {
        ((ListView) editor.findViewById(R.id.pricingPlansListView)).performItemClick(null, position, position);
        assertEquals(6, currentPage());
        go(R.id.pricingPlanDetailsPage, "Choose");
    }

    /**
     * Returns the first cached object with that name, or null, so a missing object can be
     * asserted.
     */
    private static GpsHome.UserObj object(String name) {
        return GpsHome.getCachedData().userObjects.objects.values().stream()
                .filter(obj -> obj.name.equals(name)).findFirst().orElse(null);
    }

    @Test
    public void addsAnObjectPageByPage() throws Exception {
        account("uma");
        // An existing object puts Fleet among the groups, yet the new object still starts with "No
        // group".
        GpsHome.editObject(null, "350000000000061", "Car", 1L, null, "Fleet", null, null, null, false);
        refresh();
        ObjectListActivity list = start(ObjectListActivity.class, new Intent());
        list.onOptionsItemSelected(ObjectListActivityTest.menu(list).findItem(R.id.action_add_object));
        wizard = editor = follow(ObjectEditorActivity.class);
        assertEquals("Create", text(R.id.confirmCreate));

        ((Spinner) editor.findViewById(R.id.objectIconSpinner)).setSelection(2);
        // Icon spinner position 2, chosen above, ends up as icon 3 on the saved object.
        type(R.id.objectName, "Truck");
        click(page(R.id.namePage), "Next");
        Spinner models = editor.findViewById(R.id.trackerSpinner);
        assertEquals("This phone (tracker app)", models.getSelectedItem().toString());
        // "Vehicle tracker" is saved as model 2.
        ObjectListActivityTest.select(models, "Vehicle tracker");
        click(page(R.id.trackerPage), "Next");
        // A four-character IMEI fails the server's check with a message requiring 15 digits; after
        // dismissing it, a valid IMEI moves on to the zone page.
        type(R.id.imeiEditText, "12ab");
        go(R.id.imeiPage, "Next");
        AlertDialog error = nextDialog(null);
        assertEquals("Could not check the tracker", shadowOf(error).getTitle().toString());
        assertEquals("The IMEI \"12ab\" cannot be activated: an IMEI has 15 digits.", message(error));
        press(error, AlertDialog.BUTTON_POSITIVE);
        type(R.id.imeiEditText, "350000000000062");
        go(R.id.imeiPage, "Next");
        assertEquals(3, currentPage());

        ObjectListActivityTest.select(editor.findViewById(R.id.tzSpinner), "(UTC+01:00) Europe/Berlin");
        click(page(R.id.tzPage), "Next");
        Spinner groups = editor.findViewById(R.id.groupSpinner);
        assertEquals("No group", groups.getSelectedItem().toString());
        // "Add group…" opens a name dialog, and the entered name becomes the selected group.
        ObjectListActivityTest.select(groups, "Add group…");
        AlertDialog newGroup = nextDialog(error);
        assertEquals("Name of the new group", shadowOf(newGroup).getTitle().toString());
        ((EditText) shadowOf(newGroup).getView()).setText("Trucks");
        press(newGroup, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Trucks", groups.getSelectedItem().toString());
        click(page(R.id.groupPage), "Next");

        // Choosing Free in add mode goes straight to the confirmation page, which summarises every
        // choice.
        choosePlan(0);
        assertEquals(8, currentPage());
        assertEquals("Truck", text(R.id.confirmObjectName));
        assertEquals("IMEI: 350000000000062", text(R.id.confirmObjectImei));
        assertEquals("Group: Trucks", text(R.id.confirmObjectGroup));
        assertEquals("Free", text(R.id.confirmObjectPricingPlan));
        assertEquals("(UTC+01:00) Europe/Berlin", text(R.id.confirmObjectTimezone));
        // Create finishes at once, and the cached object carries the chosen model, icon, group,
        // zone and IMEI.
        go(R.id.confirmPage, "Create");
        assertTrue(editor.isFinishing());
        GpsHome.UserObj truck = object("Truck");
        assertEquals(2, truck.modelId);
        assertEquals(3, truck.icon);
        assertEquals("Trucks", truck.groupName);
        assertEquals("Europe/Berlin", truck.tz);
        assertEquals("350000000000062", truck.imei);
    }

    @Test
    public void editsTheObjectFromItsDetails() throws Exception {
        account("vic");
        GpsHome.editObject(null, "350000000000071", "Car", 2L, null, "Fleet", 5L, "Europe/Berlin", null, false);
        refresh();
        ObjectListActivity list = start(ObjectListActivity.class, new Intent());
        ((ListView) list.findViewById(R.id.objectsListView)).performItemClick(null, 0, 0);
        ObjectDetailsActivity details = follow(ObjectDetailsActivity.class);
        details.onOptionsItemSelected(ObjectListActivityTest.menu(details).findItem(R.id.action_edit));
        wizard = editor = follow(ObjectEditorActivity.class);

        assertEquals("Car", text(R.id.objectName));
        // The icon spinner holds Long values, so the existing icon 5 is compared as 5L.
        assertEquals(5L, ((Spinner) editor.findViewById(R.id.objectIconSpinner)).getSelectedItem());
        type(R.id.objectName, "Car 2");
        click(page(R.id.namePage), "Next");
        assertEquals("Vehicle tracker", ((Spinner) editor.findViewById(R.id.trackerSpinner)).getSelectedItem().toString());
        click(page(R.id.trackerPage), "Next");
        assertEquals("350000000000071", text(R.id.imeiEditText));
        click(page(R.id.imeiPage), "Next");
        assertEquals("(UTC+01:00) Europe/Berlin", ((Spinner) editor.findViewById(R.id.tzSpinner)).getSelectedItem().toString());
        click(page(R.id.tzPage), "Next");
        assertEquals("Fleet", ((Spinner) editor.findViewById(R.id.groupSpinner)).getSelectedItem().toString());
        click(page(R.id.groupPage), "Next");
        // Skip leaves the plan unchanged and jumps to the confirmation page.
        click(page(R.id.choosePricingPlanPage), "Skip");
        assertEquals(8, currentPage());
        go(R.id.confirmPage, "Save");
        assertTrue(editor.isFinishing());
        GpsHome.UserObj car = object("Car 2");
        assertEquals("Fleet", car.groupName);
        assertEquals(5, car.icon);
        // Saving changed the existing object instead of adding one.
        assertEquals(1, GpsHome.getCachedData().userObjects.objects.size());
    }

    @Test
    public void paidPlansAnswerNotEnoughMoney() throws Exception {
        account("wes");
        GpsHome.addObject("350000000000081", "Car", 1L, null, null, null, null, null);
        refresh();
        ObjectListActivity list = start(ObjectListActivity.class, new Intent());
        ((ListView) list.findViewById(R.id.objectsListView)).performItemClick(null, 0, 0);
        click(follow(ObjectDetailsActivity.class).getWindow().getDecorView(), "Change pricing plan");
        wizard = editor = follow(ObjectEditorActivity.class);
        assertEquals("Choose a pricing plan", editor.getSupportActionBar().getTitle());
        // In plan-only mode the title changes and Skip is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.pricingPlanSkip).getVisibility());

        // Standard costs 3.00 a month against a balance of 0.00, so the save fails and the editor
        // stays open; Free then succeeds.
        choosePlan(1);
        AlertDialog error = nextDialog(null);
        assertEquals("Could not save the object", shadowOf(error).getTitle().toString());
        assertEquals("Not enough money: the plan Standard costs 3.00 a month and the account has 0.00.",
                message(error));
        press(error, AlertDialog.BUTTON_POSITIVE);
        assertFalse(editor.isFinishing());
        choosePlan(0);
        waitFor("plan changed", editor::isFinishing);

        wizard = editor = start(ObjectEditorActivity.class, new Intent(app, ObjectEditorActivity.class)
                .putExtra("edit_mode", "add"));
        type(R.id.objectName, "Boat");
        click(page(R.id.namePage), "Next");
        // With no tracker the IMEI page is skipped, so Next lands on the zone page.
        ObjectListActivityTest.select(editor.findViewById(R.id.trackerSpinner), "No tracker");
        click(page(R.id.trackerPage), "Next");
        assertEquals(3, currentPage());
        click(page(R.id.tzPage), "Next");
        click(page(R.id.groupPage), "Next");
        // Premium at 9.00 passes the plan choice but fails at Create; after the error the editor
        // finishes and no Boat is cached.
        choosePlan(2);
        go(R.id.confirmPage, "Create");
        AlertDialog money = nextDialog(error);
        assertTrue(message(money).startsWith("Not enough money: the plan Premium costs 9.00"));
        press(money, AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(null, object("Boat"));
    }

    @Test
    public void trialPlanChangesAtItsEndOrNow() throws Exception {
        account("xavi");
        GpsHome.addObject("350000000000101", "Car", 1L, null, null, null, null, 4L);
        refresh();
        ObjectListActivity list = start(ObjectListActivity.class, new Intent());
        ((ListView) list.findViewById(R.id.objectsListView)).performItemClick(null, 0, 0);
        ObjectDetailsActivity details = follow(ObjectDetailsActivity.class);
        click(details.getWindow().getDecorView(), "Change pricing plan");
        wizard = editor = follow(ObjectEditorActivity.class);
        choosePlan(0);
        // Leaving a trial goes to the review page, whose default is to switch once the trial ends.
        assertEquals(7, currentPage());
        assertEquals("Trial", text(R.id.currentPricingPlan));
        assertEquals("Free", text(R.id.newPricingPlan));
        String until = text(R.id.currentPricingPlanValidUntil);
        assertEquals("Automatically after " + until, text(R.id.switchAfter));
        click(page(R.id.reviewPricingPlanPage), "Choose");
        waitFor("plan changed", editor::isFinishing);

        // Reopened details show Trial as current and Free scheduled from the trial's end.
        details = start(ObjectDetailsActivity.class, details.getIntent());
        assertEquals("Pricing plan: Trial", ((TextView) details.findViewById(R.id.objectCurrentPricingPlan)).getText().toString());
        assertEquals("From " + until + ": Free", ((TextView) details.findViewById(R.id.objectNextPricingPlan)).getText().toString());
        click(details.getWindow().getDecorView(), "Change pricing plan");
        wizard = editor = follow(ObjectEditorActivity.class);
        choosePlan(0);
        // "Now" switches immediately, asks for confirmation, and afterwards leaves no next plan.
        click(page(R.id.reviewPricingPlanPage), "Now");
        click(page(R.id.reviewPricingPlanPage), "Choose");
        AlertDialog warning = nextDialog(null);
        assertEquals("Change the plan now?", shadowOf(warning).getTitle().toString());
        press(warning, AlertDialog.BUTTON_POSITIVE);
        waitFor("plan changed now", editor::isFinishing);
        assertEquals("Free", object("Car").currentPricingPlan);
        assertEquals("", object("Car").nextPricingPlan);
    }
}
