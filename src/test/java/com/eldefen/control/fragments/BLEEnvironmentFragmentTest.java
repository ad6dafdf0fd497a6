/*
 * Robolectric tests of the BLE test screen, opened through AppHarness after HeaterStandIn objects
 * have advertised. The first test checks that listViewNewDevices holds one row per unsaved
 * advertiser and that a later advertisement replaces that row's signal. The second scrolls a
 * twelve-row list and checks that reused row views do not carry a serial label over from another
 * device. Each test ends by calling ble_scan(false, false) on the activity.
 */
package com.eldefen.control.fragments;

import android.widget.ListView;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.standin.HeaterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BLEEnvironmentFragmentTest {

    @Test
    public void bleTestListsEveryUnsavedDeviceOnceAndUpdatesItsSignal() {
        AppHarness h = AppHarness.start();
        // Saving MAC 03:03 before it advertises makes its advertisement at 37 the one the list
        // must leave out; the count of 2 at 46 proves this.
        new DatabaseHandler(h.activity).addDevice(new EldeFenDevice("Saved", "D3:00:00:00:03:03", "111111"));
        HeaterStandIn heater = new HeaterStandIn("D3:00:00:00:03:01", "EldeFen HZ");
        heater.rssi = -50;
        heater.advertise(true);
        HeaterStandIn phone = new HeaterStandIn("D3:00:00:00:03:02", "Phone");
        // An advertisement made with false is still listed here, so this screen does not apply the
        // UART filter that the search screen uses.
        phone.advertise(false);
        new HeaterStandIn("D3:00:00:00:03:03", "Saved").advertise(true);

        // The screen is opened after the first advertisements, so the rows for the heater and the
        // phone show that earlier advertisements are picked up.
        h.select(R.id.menueItem_BLE_Test);
        // The phone's first advertisement carried the default -60, the value the search test sees
        // for an unset rssi; re-advertising at -75 must update its row, not add one, so 46 and 48
        // together catch a duplicate row or a stale signal.
        phone.rssi = -75;
        phone.advertise(false);
        AppHarness.settle();

        ListView list = h.activity.findViewById(R.id.listViewNewDevices);
        List<String> texts = AppHarness.texts(list);
        assertEquals(2, list.getCount());
        assertTrue(texts.containsAll(Arrays.asList(heater.mac, "-50", phone.mac, "-75")));
        assertFalse(texts.contains("-60"));
        h.activity.ble_scan(false, false);
    }

    /** A list longer than the screen: rows shown again for devices without a serial show none. */
    @Test
    public void scrolledRowsShowNoSerialOfAnEarlierDevice() {
        // Touch mode is set before AppHarness.start, so the activity is created in it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // the user scrolls by touch
        AppHarness h = AppHarness.start();
        h.select(R.id.menueItem_BLE_Test);
        List<String> once = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Suffixes 10 to 21 give twelve distinct MACs.
            HeaterStandIn heater = new HeaterStandIn("D3:00:00:00:04:" + (10 + i), "Heater " + i);
            heater.advertise(true);
            if (i < 6) heater.advertise(true); // seen again: the list shows its name as the serial
            else once.add(heater.mac);
        }
        AppHarness.settle();
        ListView list = h.activity.findViewById(R.id.listViewNewDevices);
        // Twelve rows, though six heaters advertised twice, means each MAC is listed once.
        assertEquals(12, list.getCount());
        while (list.getLastVisiblePosition() < 11) {
            // Scrolling half a row at a time, with an idle after each step, lets the ListView lay
            // out and rebind reused rows until position 11 is on screen.
            list.scrollListBy(list.getChildAt(0).getHeight() / 2);
            AppHarness.idle();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = AppHarness.texts(list.getChildAt(i));
            // The first text of a row is its MAC, and only the once-advertised heaters are
            // checked, because the first six may rightly show the label.
            if (once.contains(row.get(0)))
                assertFalse(row.toString(), row.contains(h.activity.getString(R.string.serial_number_label)));
        }
        h.activity.ble_scan(false, false);
    }
}
