/*
 * Checks the main screen's group list and its handling of replies. A first start lists the single
 * group Wintergarten and starts the intro without asking for Bluetooth. A device stored with no
 * group adds a group for unassigned devices. A heater reply that arrives after the screen is
 * destroyed leaves the stored firmware as it was.
 */
package com.eldefen.control.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.standin.HeaterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsIntroAndListsTheGroups() {
        AppHarness h = AppHarness.start();
        ListView groups = h.activity.findViewById(R.id.listView_deviceGroups);
        assertEquals(1, groups.getCount());
        assertEquals("Wintergarten", groups.getItemAtPosition(0));

        List<String> started = new ArrayList<>();
        // Explicit intents are recorded by class name and implicit ones by action, so both kinds
        // can be looked for in one list.
        for (Intent i; (i = shadowOf(h.activity).getNextStartedActivity()) != null; )
            started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        assertTrue(started.contains(IntroActivity.class.getName()));
        assertFalse(started.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE)); // Bluetooth is on already
    }

    @Test
    public void unassignedDevicesGetTheirOwnGroup() {
        // A first start and a full shutdown come before the direct database write, and the second
        // start then reads the device back.
        AppHarness.start().controller.pause().stop().destroy();
        // The device gets no group relation, which is what makes the second start list the
        // unassigned group.
        new DatabaseHandler(RuntimeEnvironment.getApplication())
                .addDevice(new EldeFenDevice("Terrasse", "AA:BB:CC:DD:EE:01", "123456"));

        AppHarness h = AppHarness.start();
        ListView groups = h.activity.findViewById(R.id.listView_deviceGroups);
        List<String> names = AppHarness.texts(groups);
        assertEquals(2, groups.getCount());
        assertTrue(names.contains(h.activity.getString(R.string.unassigned_devices_group_name)));
    }

    /** A reply that comes after the screen is closed reaches it no more (GAV would store the firmware). */
    @Test
    public void aClosedScreenHandlesNoMoreReplies() {
        AppHarness h = AppHarness.start();
        HeaterStandIn heater = new HeaterStandIn("D3:00:00:00:06:01", "EldeFen HZ");
        DatabaseHandler db = new DatabaseHandler(h.activity);
        db.addDevice(new EldeFenDevice("Terrasse", heater.mac, "123456"));
        h.activity.ble_createClients(new ArrayList<>(Collections.singletonList(heater.mac)));
        AppHarness.settle();
        String firmware = db.getDeviceFirmware(heater.mac);
        // The screen is destroyed while the link stays up, as the next assertion shows, so the
        // later reply still arrives over that link.
        h.controller.pause().stop().destroy();
        assertTrue(heater.isConnected());
        heater.notify("GAV10.03".getBytes(StandardCharsets.US_ASCII));
        AppHarness.settle();
        assertEquals(firmware, db.getDeviceFirmware(heater.mac));
    }
}
