package com.eldefen.control.fragments;

import android.os.Looper;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.standin.HeaterStandIn;
import com.eldefen.control.standin.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The app's posts to the maker's web service reach its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private WebServiceStandIn web;

    @Before
    public void startWebService() throws Exception {
        web = new WebServiceStandIn();
    }

    @After
    public void stopWebService() {
        web.stop();
    }

    @Test
    public void searchedDeviceGetsItsSerialFromTheService() throws Exception {
        AppHarness h = AppHarness.start();
        HeaterStandIn heater = new HeaterStandIn("CC:DD:EE:FF:00:01", "EldeFen 1");
        // The search menu opens DeviceSearchFragment and starts its scan. The heater advertises
        // with the UART service only after that, so the running scan receives the result.
        shadowOf(h.activity).clickMenuItem(R.id.menuItem_search_devices);
        AppHarness.idle();
        heater.advertise(true);
        AppHarness.idle();

        DeviceSearchFragment search = (DeviceSearchFragment) h.activity.getSupportFragmentManager()
                .findFragmentByTag("DeviceSearchFragment");
        // The serial arrives asynchronously, so idleUntil waits until the first listed device has
        // one.
        AppHarness.idleUntil(() -> search.deviceList.get(0).getSerial() != null);
        assertEquals("654321", search.deviceList.get(0).getSerial());
        assertFalse(heater.writtenText().contains("GSN"));
        h.activity.ble_scan(false, true);
    }
}
