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
        new DatabaseHandler(h.activity).addDevice(new EldeFenDevice("Saved", "D3:00:00:00:03:03", "111111"));
        HeaterStandIn heater = new HeaterStandIn("D3:00:00:00:03:01", "EldeFen HZ");
        heater.rssi = -50;
        heater.advertise(true);
        HeaterStandIn phone = new HeaterStandIn("D3:00:00:00:03:02", "Phone");
        phone.advertise(false);
        new HeaterStandIn("D3:00:00:00:03:03", "Saved").advertise(true);

        h.select(R.id.menueItem_BLE_Test);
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
}
