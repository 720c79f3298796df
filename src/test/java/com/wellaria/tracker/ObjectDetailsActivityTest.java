/*
 * Checks ObjectDetailsActivity as reached from ObjectListActivity: open starts the list, taps a
 * row and follows to the details screen, and text reads a TextView's text. One test checks the
 * fields shown and the intents that start ObjectEditorActivity for editing and for changing the
 * pricing plan. The other deletes an object the server no longer has, expecting an error that
 * keeps the screen open, then deletes one it still has.
 */
package com.wellaria.tracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An object's details, opened from the object list; delete, change plan, edit. */
@RunWith(RobolectricTestRunner.class)
public class ObjectDetailsActivityTest extends GpsHomeTestBase {

    /**
     * Rows follow the list's order; in the delete test, position 0 is Car and position 1 is Van.
     */
    private ObjectDetailsActivity open(int position) {
        ObjectListActivity list = start(ObjectListActivity.class, new Intent());
        ((ListView) list.findViewById(R.id.objectsListView)).performItemClick(null, position, position);
        return follow(ObjectDetailsActivity.class);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheObjectAndOpensTheEditor() throws Exception {
        account("sara");
        // Group, icon 4 and zone are set so that each one appears on the details screen.
        long car = GpsHome.editObject(null, "350000000000041", "Car", 1L, null, "Fleet", 4L, "Europe/Berlin", null,
                false);
        refresh();
        ObjectDetailsActivity details = open(0);
        View root = details.getWindow().getDecorView();
        assertEquals("Car", text(root, R.id.objectName));
        assertEquals("IMEI: 350000000000041", text(root, R.id.objectImei));
        assertEquals("Group: Fleet", text(root, R.id.objectGroup));
        assertEquals("(UTC+01:00) Europe/Berlin", text(root, R.id.objectTimezone));
        assertEquals("Pricing plan: Free", text(root, R.id.objectCurrentPricingPlan));
        assertEquals(R.drawable.object_icon_4,
                shadowOf(((android.widget.ImageView) root.findViewById(R.id.objectIcon)).getDrawable())
                        .getCreatedFromResId());

        // The edit menu item starts the editor in edit mode with this object's id.
        details.onOptionsItemSelected(ObjectListActivityTest.menu(details).findItem(R.id.action_edit));
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ObjectEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit", edit.getStringExtra("edit_mode"));
        assertEquals(car, edit.getLongExtra("object_id", 0));
        // The pricing-plan button starts the editor in its edit_pricing_plan mode.
        click(root, "Change pricing plan");
        assertEquals("edit_pricing_plan", shadowOf(app).getNextStartedActivity().getStringExtra("edit_mode"));
    }

    @Test
    public void deleteAsksThenDeletesOrShowsTheServersError() throws Exception {
        account("tom");
        long car = GpsHome.addObject("350000000000051", "Car", 1L, null, null, null, null, null);
        long van = GpsHome.addObject("350000000000052", "Van", 1L, null, null, null, null, null);
        refresh();
        ObjectDetailsActivity details = open(1);
        // Van is deleted on the server while its details are open, so the screen's own delete must
        // fail.
        GpsHome.deleteObject(van);

        click(details.getWindow().getDecorView(), "Delete object");
        AlertDialog confirm = nextDialog(null);
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // The server's refusal appears as an error dialog naming the van's id; dismissing it
        // leaves the details open.
        AlertDialog error = nextDialog(confirm);
        assertEquals("Could not delete the object", shadowOf(error).getTitle().toString());
        assertEquals("The object " + van + " is not one of this account.", message(error));
        press(error, AlertDialog.BUTTON_POSITIVE);
        assertFalse(details.isFinishing());

        details = open(0);
        click(details.getWindow().getDecorView(), "Delete object");
        // The earlier error dialog is passed so the new confirmation is not mistaken for it.
        press(nextDialog(error), AlertDialog.BUTTON_POSITIVE);
        waitFor("deleted", details::isFinishing);
        // A successful delete finishes the screen, empties the cache, broadcasts
        // ACTION_DATA_UPDATED and removes Car on the server.
        assertTrue(GpsHome.getCachedData().userObjects.objects.isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> GpsHome.ACTION_DATA_UPDATED.equals(intent.getAction())));
        assertFalse(GpsHome.updateUserObjects().objects.containsKey(car));
    }
}
