/*
 * Tests the group management screen, opened from the main screen's menu with the intent that menu
 * sends. Helpers find a row by its texts and confirm the latest dialog through its positive
 * button. The list's texts come in pairs of group name and device count. The tests cover blank,
 * taken and padded names, and renaming onto a taken name. They also cover deleting a group with
 * devices, an empty group and the last group, and a group added while the main screen is stopped
 * appearing there once it comes back.
 */
package com.eldefen.control.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.models.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageGroupsActivityTest {
    private ManageGroupsActivity groups;
    private ListView list;

    private void open(AppHarness h) {
        // Empties the queue of intents sent at startup, so the next one is the one the menu item
        // starts.
        while (shadowOf(h.activity).getNextStartedActivity() != null) { }
        shadowOf(h.activity).clickMenuItem(R.id.menuItem_manage_groups);
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        groups = Robolectric.buildActivity(ManageGroupsActivity.class, intent).setup().get();
        list = groups.findViewById(R.id.listView_deviceGroups);
        AppHarness.idle();
    }

    private View row(String name) {
        // idle first, so the adapter's latest changes have reached the list's child views.
        AppHarness.idle();
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppHarness.texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        // A missing row fails the test with its name in the message.
        throw new AssertionError(name + " not listed");
    }

    /** Types the text into the latest dialog and confirms it. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null leaves the dialog untouched, for confirmations that have no text field.
        if (text != null)
            ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
    }

    private void add(String name) {
        shadowOf(groups).clickMenuItem(R.id.add_new_group);
        answer(name);
    }

    @Test
    public void listsCountsAddsOnlyNewNamesAndRefusesTakenNamesAndDeletingAGroupWithDevices() {
        AppHarness h = AppHarness.start();
        DatabaseHandler db = new DatabaseHandler(h.activity);
        // One device related to Wintergarten makes its count 1, so the group is not empty.
        db.addDevice(new EldeFenDevice("Terrasse", "AA:BB:CC:DD:EE:01", "123456"));
        db.addDeviceGroupRelation("AA:BB:CC:DD:EE:01", "Wintergarten");
        open(h);
        assertEquals(Arrays.asList("Wintergarten", "1"), AppHarness.texts(list));

        // A blank name adds nothing.
        add("  ");
        assertEquals(1, list.getCount());
        add("Wintergarten");
        assertEquals(groups.getString(R.string.group_already_exist_message), ShadowToast.getTextOfLatestToast());
        // The padded name is stored trimmed, as the listed "Garage" and existGroup show.
        add(" Garage ");
        assertEquals(Arrays.asList("Wintergarten", "1", "Garage", "0"), AppHarness.texts(list));
        assertTrue(db.existGroup("Garage"));

        row("Garage").findViewById(R.id.imageButton_renameGroup).performClick();
        // Renaming onto an existing name is refused with the same toast and leaves both rows
        // unchanged.
        answer("Wintergarten");
        assertEquals(groups.getString(R.string.group_already_exist_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Wintergarten", "1", "Garage", "0"), AppHarness.texts(list));

        row("Wintergarten").findViewById(R.id.imageButton_deleteGroup).performClick();
        AppHarness.idle();
        // The refusal appears as text in the window, so it is looked for among the decor view's
        // texts and not as a toast.
        assertTrue(AppHarness.texts(groups.getWindow().getDecorView()).contains(groups.getString(R.string.error_group_not_empty)));
        assertTrue(db.existGroup("Wintergarten"));
    }

    @Test
    public void deletingAnEmptyGroupIsConfirmedAndTheLastOneIsRefused() {
        open(AppHarness.start());
        add("Garage");
        row("Wintergarten").findViewById(R.id.imageButton_deleteGroup).performClick();
        assertEquals(groups.getString(R.string.delete_group_confirmation_message, "Wintergarten"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Null confirms the delete without typing anything.
        answer(null);
        assertEquals(Arrays.asList("Garage", "0"), AppHarness.texts(list));
        assertFalse(new DatabaseHandler(groups).existGroup("Wintergarten"));

        // Garage is now the only group, and deleting the last group is refused. The list keeps its
        // one row, so the empty message stays hidden.
        row("Garage").findViewById(R.id.imageButton_deleteGroup).performClick();
        AppHarness.idle();
        assertTrue(AppHarness.texts(groups.getWindow().getDecorView()).contains(groups.getString(R.string.error_last_group)));
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, groups.findViewById(R.id.textView_listEmptyMessage).getVisibility());
        assertTrue(new DatabaseHandler(groups).existGroup("Garage"));
    }

    @Test
    public void aGroupAddedHereShowsOnTheMainListAfterGoingBack() {
        AppHarness h = AppHarness.start();
        open(h);
        // The main screen is stopped, as it would be behind the groups screen. Restarting and
        // resuming it must reload the list for Garage to show.
        h.controller.pause().stop();
        add("Garage");
        groups.onBackPressed();
        h.controller.restart().start().resume();
        AppHarness.idle();
        assertEquals(Arrays.asList("Wintergarten", "Garage"),
                AppHarness.texts(h.activity.findViewById(R.id.listView_deviceGroups)));
    }
}
