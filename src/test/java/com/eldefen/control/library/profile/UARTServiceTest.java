package com.eldefen.control.library.profile;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.eldefen.control.AppHarness;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.standin.HeaterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UARTServiceTest {

    @Test
    public void actionDisconnectFromTheAppDropsTheGivenDeviceOrStopsTheServiceWhenItIsNotConnected() {
        AppHarness h = AppHarness.start();
        HeaterStandIn heater = new HeaterStandIn("D3:00:00:00:05:01", "EldeFen HZ");
        h.activity.ble_createClients(new ArrayList<>(Collections.singletonList(heater.mac)));
        AppHarness.settle();
        assertTrue(heater.isConnected());

        Intent disconnect = new Intent(UARTService.ACTION_DISCONNECT).putExtra(UARTService.EXTRA_DATA, heater.device);
        h.service.sendBroadcast(disconnect); // a system-wide broadcast, as any other app can send
        AppHarness.settle();
        // A broadcast through the context leaves the link up; only the LocalBroadcastManager
        // broadcast below is acted on.
        assertTrue(heater.isConnected());
        LocalBroadcastManager.getInstance(h.service).sendBroadcast(disconnect);
        AppHarness.settle();
        // The local broadcast drops the named device, and the service keeps running.
        assertFalse(heater.isConnected());
        assertFalse(shadowOf(h.service).isStoppedBySelf());
        // The same broadcast again, now for a device that is no longer connected, makes the
        // service stop itself.
        LocalBroadcastManager.getInstance(h.service).sendBroadcast(disconnect);
        AppHarness.idle();
        assertTrue(shadowOf(h.service).isStoppedBySelf());
    }

    /** A reply that no shown fragment asked for: GAV is stored as the device's firmware. */
    @Test
    public void anUnclaimedFirmwareReplyIsStoredForTheDevice() {
        AppHarness h = AppHarness.start();
        HeaterStandIn heater = new HeaterStandIn("D3:00:00:00:05:02", "EldeFen HZ");
        heater.firmware = "10.03";
        DatabaseHandler db = new DatabaseHandler(h.activity);
        // The device row must exist so the GAV reply has a device to store the firmware for.
        db.addDevice(new EldeFenDevice("Terrasse", heater.mac, "123456"));
        h.activity.ble_createClients(new ArrayList<>(Collections.singletonList(heater.mac)));
        // GAV is sent as if for DeviceControlFragment, which is not on screen, so no fragment
        // claims the reply.
        h.activity.ble_senddata("GAV", heater.mac, "DeviceControlFragment");
        AppHarness.settle();
        assertEquals("10.03", db.getDeviceFirmware(heater.mac));
    }
}
