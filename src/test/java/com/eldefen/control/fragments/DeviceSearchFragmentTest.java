/*
 * Robolectric tests of the device search screen. The first checks that the list holds each unsaved
 * device advertising the UART service once, with the serial it returns to GSN and its signal. The
 * second blocks a local port 443 so that a network request gets no answer, and checks that the
 * scan result is still listed at once, with GSN written after the socket closes. The third checks
 * the deviceEldeFen flag that Device sets from a scan result's service UUIDs.
 */
package com.eldefen.control.fragments;

import android.os.ParcelUuid;
import android.view.View;
import android.widget.ListView;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.data.Device;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.standin.HeaterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchFragmentTest {

    /** The UART filter, the saved devices left out, and the serial asked with GSN while connecting. */
    @Test
    public void searchListsEachNewUartDeviceOnceWithTheSerialItAnswers() throws Exception {
        AppHarness h = AppHarness.start();
        // The saved MAC matches the third advertiser, which therefore must not be listed.
        new DatabaseHandler(h.activity).addDevice(new EldeFenDevice("Saved", "D3:00:00:00:01:03", "111111"));
        HeaterStandIn heater = new HeaterStandIn("D3:00:00:00:01:01", "EldeFen HZ");
        // This is the serial returned to GSN, and the row at 470 shows it.
        heater.serial = "654321";
        heater.advertise(true);
        // An advertisement made with false fails the UART filter and is left out.
        new HeaterStandIn("D3:00:00:00:01:02", "Phone").advertise(false);
        new HeaterStandIn("D3:00:00:00:01:03", "Saved").advertise(true);

        h.select(R.id.menuItem_search_devices);
        // Advertising again after the screen opens must not add a second row, as the count of 1 at
        // 469 confirms.
        heater.advertise(true);
        AppHarness.settle();
        // Settling inside the condition keeps posted work running until GSN has been written.
        AppHarness.idleUntil(() -> {
            AppHarness.settle();
            return heater.writtenText().contains("GSN");
        });

        ListView list = h.activity.findViewById(R.id.listViewNewDevices);
        assertEquals(1, list.getCount());
        // The row's texts, in order, are the MAC, the serial label, the serial and the default
        // signal "-60".
        assertEquals(Arrays.asList(heater.mac, h.activity.getString(R.string.serial_number_label), "654321", "-60"),
                AppHarness.texts(list));
        assertEquals(View.GONE, h.activity.findViewById(R.id.textView_noDeviceFound).getVisibility());
        // GSN is the only frame written, so the search asks for the serial and nothing else.
        assertEquals(Collections.singletonList("GSN"), heater.writtenText());
        h.activity.ble_scan(false, true);
    }

    /** A scan result is listed at once; the maker's service, silent here, holds nothing up, and GSN follows its failure. */
    @Test
    public void aSilentSerialServiceHoldsNoScanResultBack() throws Exception {
        AppHarness h = AppHarness.start();
        HeaterStandIn heater = new HeaterStandIn("D3:00:00:00:01:04", "EldeFen HZ");
        ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));  // takes the post, answers nothing
        // A daemon timer closes the socket after 5000 ms, so a waiting post is released even if
        // the test stops before 498, and the timer thread does not keep the JVM alive.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    silent.close();
                } catch (IOException ignored) {
                }
            }
        }, 5000);
        h.select(R.id.menuItem_search_devices);
        heater.advertise(true);
        AppHarness.idle();

        // The row count is checked while the socket is still open, and 497 makes sure the timer
        // had not already closed it, so the result did not simply wait out the 5 seconds.
        assertEquals(1, ((ListView) h.activity.findViewById(R.id.listViewNewDevices)).getCount());
        assertFalse("the scan result waited for the service", silent.isClosed());
        // Closing the socket ends the service's wait; the loop below then requires GSN to be
        // written.
        silent.close();
        AppHarness.idleUntil(() -> {
            AppHarness.settle();
            return heater.writtenText().contains("GSN");
        });
        h.activity.ble_scan(false, true);
    }

    /** A scan result marks an EldeFen device by its first service UUID: the UART service that the search filters on. */
    @Test
    public void aScannedDeviceIsEldeFenOnlyWithTheUartService() {
        // A Device whose first UUID is UART_SERVICE is flagged, while one with any other UUID is
        // not.
        assertTrue(new Device("EldeFen HZ", "D3:00:00:00:01:04", "",
                new ParcelUuid[]{new ParcelUuid(HeaterStandIn.UART_SERVICE)}).deviceEldeFen);
        assertFalse(new Device("Phone", "D3:00:00:00:01:05", "",
                new ParcelUuid[]{ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb")}).deviceEldeFen);
    }
}
