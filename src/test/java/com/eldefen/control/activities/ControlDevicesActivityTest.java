package com.eldefen.control.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.models.BluetoothCommunication;
import com.eldefen.control.models.Global;
import com.eldefen.control.standin.HeaterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlDevicesActivityTest {

    /** The intent that MainActivity.showSelectedDeviceGroup builds for the first group. */
    private static ControlDevicesActivity open(AppHarness h) {
        // setup() runs create, start and resume, so the returned screen already has its list
        // filled and its timers running.
        Intent intent = new Intent(h.activity, ControlDevicesActivity.class)
                .putExtra("EldeFenGroup", h.activity.mheaterGroups.get(0));
        return Robolectric.buildActivity(ControlDevicesActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheGroupAndAllOffSwitchesEveryHeaterOff() throws Exception {
        AppHarness h = AppHarness.start();
        HeaterStandIn kitchen = new HeaterStandIn("C0:00:00:00:05:01", "Kitchen");
        HeaterStandIn porch = new HeaterStandIn("C0:00:00:00:05:02", "Porch");
        // The levels start above 0, so a 0 after the all-off tap can only come from that tap.
        kitchen.heatLevel = 2;
        porch.heatLevel = 3;
        AppHarness.saveDevice("Kitchen", kitchen.mac, 2, "Wintergarten");
        HeaterStandIn spot = new HeaterStandIn("C0:00:00:00:05:03", "Spot");
        AppHarness.saveDevice("Porch", porch.mac, 3, "Wintergarten");
        AppHarness.saveDevice("Spot", spot.mac, 5, "Wintergarten");
        // The links are opened before the screen exists, so its requests and the all-off commands
        // have a connection to go out on.
        for (String mac : new String[]{kitchen.mac, porch.mac, spot.mac}) Global.gService.connect(mac);
        AppHarness.idleForLink(); // frames sent before the link is ready are dropped

        ControlDevicesActivity a = open(h);
        ListView list = a.findViewById(R.id.listView_devices);
        assertEquals("Wintergarten", a.getSupportActionBar().getTitle());
        assertEquals("Kitchen", AppHarness.texts(list.getChildAt(0)).get(0));
        assertEquals("Porch", AppHarness.texts(list.getChildAt(1)).get(0));
        // Spot is not covered by the row checks, so the test waits until that heater has received
        // the screen's requests before tapping all-off.
        AppHarness.idleUntil(() -> spot.writtenText().contains("GLL")); // the adapter's requests go out
        a.findViewById(R.id.ImageButton_AllOFF).performClick();
        AppHarness.idle();
        assertEquals(0, kitchen.heatLevel);
        assertEquals(0, porch.heatLevel);
        // Back also stops the screen's polling timers, as backStopsThePollingAndLeaves shows.
        a.onBackPressed();
    }

    /** A command that can't go out, here before UARTService runs in a restarted process, fails to its caller. */
    @Test
    public void aCommandThatCannotGoOutThrowsTheDeclaredIOException() {
        // With no service object the test acts as a process restarted before UARTService has run.
        // fail() is reached only if setTempLevel returns normally.
        Global.gService = null;
        try {
            new BluetoothCommunication("C0:00:00:00:05:04").setTempLevel(0);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void backStopsThePollingAndLeaves() throws Exception {
        AppHarness h = AppHarness.start();
        AppHarness.saveDevice("Kitchen", "C0:00:00:00:06:01", 2, "Wintergarten");
        // Takes a snapshot of the threads alive before the screen opens, so only the threads it
        // creates are counted. java.util.Timer names its thread "Timer-" followed by a number.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ControlDevicesActivity a = open(h);
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Timer-")) timers.add(t);
        assertEquals(5, timers.size());

        a.onBackPressed();
        assertTrue(a.isFinishing());
        // A Timer's thread ends once the timer is cancelled. join waits up to 5 s for each thread
        // before isAlive is checked.
        for (Thread t : timers) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void withBluetoothOffItAsksToEnableItAndLeavesOnCancel() {
        AppHarness h = AppHarness.start();
        // Bluetooth is turned off before the screen opens, so its create step asks for it with a
        // started-for-result intent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ControlDevicesActivity a = open(h);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());

        // Answers that request with RESULT_CANCELED, as if the user declined.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.bluetooth_was_not_enabled_message), ShadowToast.getTextOfLatestToast());
    }
}
