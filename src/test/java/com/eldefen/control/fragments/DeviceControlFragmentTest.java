/*
 * Robolectric tests of the group control list, reached through AppHarness.tapGroup. They check
 * that tapping a group lists and connects its saved devices with their type icons, and that
 * leaving the group cancels the adapter's timers. They also check that heater and LED rows write
 * commands when the seek bar is released and show the device's replies, that the device icon opens
 * its settings behind a progress dialog, and that rows reused while scrolling stay bound to their
 * own device. HeaterStandIn records every frame the app writes, and the sent helper counts those
 * frames by prefix; the tests that keep a group open end by destroying its DeviceControlAdapter.
 */
package com.eldefen.control.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.adapters.DeviceControlAdapter;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.library.views.SnappingSeekBar;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.models.Global;
import com.eldefen.control.standin.HeaterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlFragmentTest {

    private static int icon(ListView list, int row) {
        ImageButton b = list.getChildAt(row).findViewById(R.id.DeviceButton);
        // Reads the resource id that the row button's drawable was built from, through
        // Robolectric's shadow, so it can be compared with R.drawable ids.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingAGroupListsItsDevicesWithTheirIconsAndConnectsThem() throws Exception {
        AppHarness h = AppHarness.start();
        ListView list = h.tapGroup(0);
        // With no devices saved, the list gets no adapter and the empty message is shown.
        assertNull(list.getAdapter());
        assertEquals(View.VISIBLE, h.activity.findViewById(R.id.textView_list_empty_message).getVisibility());
        // The first activity is torn down so the next start reads the devices saved below.
        h.controller.pause().stop().destroy();

        HeaterStandIn kitchen = new HeaterStandIn("C0:00:00:00:01:01", "Kitchen");
        HeaterStandIn bar = new HeaterStandIn("C0:00:00:00:01:02", "Bar");
        HeaterStandIn porch = new HeaterStandIn("C0:00:00:00:01:03", "Porch");
        // The third argument picks the row icon: 2 yields ic_heatshine and 5 yields ic_ledtube, as
        // asserted at 146 and 147.
        AppHarness.saveDevice("Kitchen", kitchen.mac, 2, "Wintergarten");
        AppHarness.saveDevice("Bar", bar.mac, 5, "Wintergarten");
        // Porch has a null group, so it is missing from group 0 and appears later under
        // tapGroup(1).
        AppHarness.saveDevice("Porch", porch.mac, 1, null);
        h = AppHarness.start();
        list = h.tapGroup(0);
        // Lets the links finish before isConnected is checked.
        AppHarness.idleForLink();
        assertEquals("Wintergarten", h.activity.getTitle().toString());
        assertEquals(2, list.getCount());
        assertEquals("Kitchen", AppHarness.texts(list.getChildAt(0)).get(0));
        assertEquals("Bar", AppHarness.texts(list.getChildAt(1)).get(0));
        assertEquals(R.drawable.ic_heatshine, icon(list, 0));
        assertEquals(R.drawable.ic_ledtube, icon(list, 1));
        assertTrue(kitchen.isConnected() && bar.isConnected());
        assertFalse(porch.isConnected());
        // The adapter is kept so its timers can be inspected after the group is left.
        DeviceControlAdapter wintergarten = (DeviceControlAdapter) list.getAdapter();

        h.activity.onBackPressed();
        AppHarness.idle();
        // Each Timer field is read by reflection, and scheduling on a cancelled java.util.Timer
        // throws IllegalStateException, so the loop passes only if all five named timers were
        // cancelled by going back.
        for (String name : new String[]{"temptimer", "timercheckact", "timersettime", "timercheckrtc", "timerPlusWO"}) {
            Field timer = DeviceControlAdapter.class.getDeclaredField(name);
            timer.setAccessible(true);
            try {
                ((Timer) timer.get(wintergarten)).schedule(new TimerTask() { public void run() { } }, 0);
                fail(name + " still polls after leaving the group");
            } catch (IllegalStateException stopped) {
            }
        }
        list = h.tapGroup(1);
        AppHarness.idleForLink();
        assertEquals(1, list.getCount());
        assertEquals("Porch", AppHarness.texts(list.getChildAt(0)).get(0));
        assertTrue(porch.isConnected());
        ((DeviceControlAdapter) list.getAdapter()).destroy();
    }

    private static SnappingSeekBar bar(View row) {
        // The SnappingSeekBar is the first child of the row's SeekbarPlaceholder group.
        return (SnappingSeekBar) ((ViewGroup) row.findViewById(R.id.SeekbarPlaceholder)).getChildAt(0);
    }

    /** The user lets go of the bar at the progress. */
    private static void letGo(SnappingSeekBar bar, int progress) {
        // Setting the progress alone does not act as a release, so the registered listener's
        // onStopTrackingTouch is called to simulate lifting the finger.
        SeekBar s = (SeekBar) bar.getChildAt(0);
        s.setProgress(progress);
        shadowOf(s).getOnSeekBarChangeListener().onStopTrackingTouch(s);
    }

    private static long sent(HeaterStandIn device, String head) {
        // Counts the written frames that start with head, so a frame such as "GTS" is counted
        // whatever follows the prefix.
        return device.writtenText().stream().filter(f -> f.startsWith(head)).count();
    }

    @Test
    public void heaterRowSendsItsLevelAndShowsTheReplies() throws Exception {
        AppHarness h = AppHarness.start();
        HeaterStandIn kitchen = new HeaterStandIn("C0:00:00:00:02:01", "Kitchen");
        AppHarness.saveDevice("Kitchen", kitchen.mac, 2, "Wintergarten");
        ListView list = h.tapGroup(0);
        AppHarness.idleForLink();
        View row = list.getChildAt(0);
        TextView time = row.findViewById(R.id.TVManuelMaxRunTime);

        // Releasing at 66 snaps to item 2, as asserted at 200, writes "SHL " and then asks once
        // for GTS.
        letGo(bar(row), 66);
        AppHarness.idleUntil(() -> AppHarness.texts(row).contains("21.5°C"));
        assertTrue(kitchen.writtenText().contains("SHL "));
        assertEquals(1, sent(kitchen, "GTS"));
        assertEquals(2, bar(row).getSelectedItemIndex());
        assertEquals(View.VISIBLE, row.findViewById(R.id.DeviceButtonOverlayHeatOn).getVisibility());
        assertEquals(h.activity.getString(R.string.max_counter) + " 720:00", time.getText().toString());
        assertTrue(AppHarness.texts(row).contains("45.0%"));
        DatabaseHandler db = new DatabaseHandler(h.activity);
        // The replies are stored in the database under the heater's MAC, for the sensor address
        // and the battery alike.
        assertEquals("11:22:33:44:55:66", db.getTempsens(kitchen.mac));
        assertEquals("100", db.getTempsensBat(kitchen.mac));

        // After the device-side level changes to 3, a refresh moves the bar to item 3 and sends a
        // second GTS, while the SHL count stays 1, so a refresh reads the level without writing
        // it.
        kitchen.heatLevel = 3;
        View refresh = h.activity.findViewById(R.id.BTNrefreshGroupControl);
        refresh.performClick();
        assertNotNull(refresh.getAnimation());
        AppHarness.idleUntil(() -> bar(row).getSelectedItemIndex() == 3 && sent(kitchen, "GTS") == 2);
        assertEquals(1, sent(kitchen, "SHL"));

        View automatic = row.findViewById(R.id.IVAutomaticLable);
        kitchen.automaticMode = true;
        refresh.performClick();
        // Automatic mode switches the time label to the manual_counter prefix; the extra idle lets
        // the label's visibility update before it is checked.
        AppHarness.idleUntil(() -> time.getText().toString().startsWith(h.activity.getString(R.string.manual_counter)));
        AppHarness.idle();
        assertEquals(View.VISIBLE, automatic.getVisibility());

        // Antifreeze mode with 90 seconds left shows "01:30" (1 minute 30 seconds) and puts the
        // bar at item 0, still without another SHL.
        kitchen.antifreezeMode = true;
        kitchen.remainingSeconds = 90;
        refresh.performClick();
        AppHarness.idleUntil(() -> time.getText().toString().equals(h.activity.getString(R.string.manual_counter) + " 01:30"));
        assertEquals(0, bar(row).getSelectedItemIndex());
        assertEquals(1, sent(kitchen, "SHL"));
        ((DeviceControlAdapter) list.getAdapter()).destroy();
    }

    @Test
    public void ledRowShowsTheLevelItAsksOnceAndSnapsItsBar() throws Exception {
        AppHarness h = AppHarness.start();
        HeaterStandIn spot = new HeaterStandIn("C0:00:00:00:03:01", "Spot");
        // A light level of 60 is what the row's GLL request reads back, so the bar settles on item
        // 60.
        spot.lightLevel = 60;
        AppHarness.saveDevice("Spot", spot.mac, 6, "Wintergarten");
        Global.gService.connect(spot.mac); // ready before the row's first request
        AppHarness.idleForLink();
        ListView list = h.tapGroup(0);
        View row = list.getChildAt(0);
        AppHarness.idleUntil(() -> bar(row).getSelectedItemIndex() == 60);
        // A second wait for the link gives any repeated request time to appear, so a count of 1
        // shows that the row asks only once.
        AppHarness.idleForLink();
        assertEquals(1, sent(spot, "GLL"));
        View on = row.findViewById(R.id.DeviceButtonOverlayLEDOn);

        // Releasing at 20 snaps to 35 and keeps the LED overlay visible; releasing at 15 snaps to
        // 0 and hides it.
        letGo(bar(row), 20);
        AppHarness.idleUntil(() -> bar(row).getSelectedItemIndex() == 35);
        assertEquals(View.VISIBLE, on.getVisibility());
        letGo(bar(row), 15);
        AppHarness.idleUntil(() -> bar(row).getSelectedItemIndex() == 0);
        assertEquals(View.INVISIBLE, on.getVisibility());
        ((DeviceControlAdapter) list.getAdapter()).destroy();
    }

    @Test
    public void deviceIconOpensItsSettingsThroughTheWaitDialog() throws Exception {
        AppHarness h = AppHarness.start();
        AppHarness.saveDevice("Kitchen", new HeaterStandIn("C0:00:00:00:04:01", "Kitchen").mac, 2, "Wintergarten");
        EldeFenDevice porch = AppHarness.saveDevice("Porch", new HeaterStandIn("C0:00:00:00:04:02", "Porch").mac, 2, "Wintergarten");
        ListView list = h.tapGroup(0);
        ((DeviceControlAdapter) list.getAdapter()).destroy();

        // Child 1 is Porch. The click shows mProgressDialog at once, and the settings fragment is
        // added later under its tag, with Porch's database id as the DeviceID argument.
        list.getChildAt(1).findViewById(R.id.DeviceButton).performClick();
        assertTrue(h.activity.mProgressDialog.isShowing());
        AppHarness.idleUntil(() -> h.activity.getSupportFragmentManager().findFragmentByTag("DeviceSettingFragment") != null);
        Fragment settings = h.activity.getSupportFragmentManager().findFragmentByTag("DeviceSettingFragment");
        assertEquals(porch.getId(), settings.getArguments().getLong("DeviceID"));
    }

    /** A group longer than the screen: the rows shown after scrolling control and show their own device. */
    @Test
    public void scrolledRowsControlAndShowTheirOwnDevice() throws Exception {
        // Touch mode is set before AppHarness.start, so the activity is created in it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // the user scrolls by touch
        AppHarness h = AppHarness.start();
        DatabaseHandler db = new DatabaseHandler(h.activity);
        HeaterStandIn[] heaters = new HeaterStandIn[6];
        for (int i = 0; i < heaters.length; i++) {
            heaters[i] = new HeaterStandIn("C0:00:00:00:05:0" + i, "Heater " + i);
            long id = AppHarness.saveDevice("Heater " + i, heaters[i].mac, 2, "Wintergarten").getId();
            // Rows 0 to 2 get home automation and a max temp of 255; the loop at 294 checks that
            // reused views do not carry this state into rows 3 to 5.
            if (i < 3) { // home automation, sensor off
                db.setHausautomation(id, 1);
                db.setMaxTemp(id, 255);
            }
        }
        HeaterStandIn last = heaters[5];
        // This temperature is what row 5 must show as "18.0°C" at 304.
        last.temperature = 18.0;
        ListView list = h.tapGroup(0);
        AppHarness.idleForLink();
        // Only rows 0 to 2 may be on screen before scrolling, so rows 3 to 5 have to be bound
        // after a scroll.
        assertTrue(list.getLastVisiblePosition() < 3);
        while (list.getLastVisiblePosition() < 5) {
            list.scrollListBy(list.getChildAt(0).getHeight() / 2);
            AppHarness.idle();
        }
        // Subtracting the first visible position maps list position 3 to its child index; for
        // example, a first visible position of 2 starts at child 1.
        for (int i = 3 - list.getFirstVisiblePosition(); i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals(View.VISIBLE, bar(row).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.TVdeviceIsHomeAutomation).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.TVSensorTemp).getVisibility());
        }
        View row = list.getChildAt(5 - list.getFirstVisiblePosition());
        assertEquals("Heater 5", AppHarness.texts(row).get(0));

        // Releasing on Heater 5's row must write SHL to heater 5 alone, which shows that the
        // reused view is bound to its own device.
        letGo(bar(row), 66);
        AppHarness.idleUntil(() -> AppHarness.texts(row).contains("18.0°C"));
        assertEquals(1, sent(last, "SHL"));
        assertEquals(0, sent(heaters[3], "SHL") + sent(heaters[4], "SHL"));
        ((DeviceControlAdapter) list.getAdapter()).destroy();
    }
}
