/*
 * Checks that the scan menu items start and stop a scan, as counted by AppHarness.scans(), and
 * swap which items show.
 */
package com.eldefen.control.activities;

import android.view.Menu;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityScanTest {

    /**
     * Builds one character per item, 1 when visible, in the order refresh, stop scan, progress,
     * search. "0110" is the scanning state and "1000" the stopped one.
     */
    private static String shown(Menu menu) {
        String s = "";
        for (int id : new int[]{R.id.refresh, R.id.stopScan, R.id.SearchProgress, R.id.menuItem_search_devices})
            s += menu.findItem(id).isVisible() ? "1" : "0";
        return s;
    }

    @Test
    public void refreshAndStopScanStartAndStopTheScanAndSwapTheMenu() {
        AppHarness h = AppHarness.start();
        h.select(R.id.menuItem_search_devices);
        assertEquals(1, AppHarness.scans());
        assertEquals("0110", shown(h.menu()));

        h.select(R.id.stopScan);
        assertEquals(0, AppHarness.scans());
        assertEquals("1000", shown(h.menu()));

        h.select(R.id.refresh);
        assertEquals(1, AppHarness.scans());
        assertEquals("0110", shown(h.menu()));
        // Stops the last scan so none is left running after the test.
        h.select(R.id.stopScan);
    }
}
