package com.eldefen.control.fragments;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.standin.HeaterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSaveFragmentTest {
    private AppHarness h;

    /** Searches as a user does and taps the heater's row. */
    private HeaterStandIn openSaveFor(String mac) {
        h = AppHarness.start();
        HeaterStandIn heater = new HeaterStandIn(mac, "EldeFen HZ");
        heater.password = "1234";
        heater.advertise(true);
        h.select(R.id.menuItem_search_devices);
        shadowOf((ListView) h.activity.findViewById(R.id.listViewNewDevices)).performItemClick(0);
        AppHarness.settle();
        return heater;
    }

    private void save(String password) {
        ((EditText) h.activity.findViewById(R.id.editText_devicePW)).setText(password);
        h.activity.findViewById(R.id.button_deviceSave).performClick();
        AppHarness.idle();
    }

    private void addGroup(String name) {
        h.activity.findViewById(R.id.imageButton_addGroup).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
    }

    private List<String> screen() {
        return AppHarness.texts(h.activity.getWindow().getDecorView());
    }

    @Test
    public void savesTheFoundDeviceWithWhatItReportsIntoTheChosenGroup() {
        HeaterStandIn heater = openSaveFor("D3:00:00:00:02:01");
        heater.firmware = "10.03";
        heater.maxHeatMinutes = 300;
        heater.module = 3;
        assertEquals(0, AppHarness.scans());
        save("1234");
        AppHarness.settle();
        assertEquals(Arrays.asList("GSN", "RPW\u00041234", "GDT", "GAV", "GMT", "GAM"), heater.writtenText());

        ((EditText) h.activity.findViewById(R.id.editText_deviceDescription)).setText("Terrasse");
        addGroup("Garage");
        ((ViewGroup) h.activity.findViewById(R.id.GLDeviceType)).getChildAt(0).performClick();
        h.activity.findViewById(R.id.button_deviceSave).performClick();
        AppHarness.idle();

        assertTrue(screen().containsAll(Arrays.asList(h.activity.getString(R.string.device_saved), "Garage")));
        DatabaseHandler db = new DatabaseHandler(h.activity);
        EldeFenDevice device = db.getAllDevicesOfGroup(db.getGroup("Garage")).get(0);
        assertEquals(Arrays.asList("Terrasse", heater.mac, "123456", "1234", "10.03", "05H:00M"), Arrays.asList(
                device.getName(), device.getMacAddress(), device.getSerialNumber(), device.getPW(),
                db.getDeviceFirmware(heater.mac), db.getDeviceMaxTime(heater.mac)));
        assertEquals(db.getAllDeviceType("ExHEAT").get(0).getId(), (long) device.getTypeId());
        assertEquals((long) device.getTypeId(), db.getDeviceType(heater.mac).getId());
        assertEquals(3, db.getDeviceModulId(heater.mac));
    }

    @Test
    public void shortOrWrongPasswordsAndTakenGroupNamesAreRefused() {
        HeaterStandIn heater = openSaveFor("D3:00:00:00:02:02");
        save("123");
        assertTrue(screen().contains(h.activity.getString(R.string.str_wrongPW)));
        save("0000");
        AppHarness.settle();
        assertEquals(Arrays.asList("GSN", "RPW\u00040000"), heater.writtenText());
        assertEquals(h.activity.getString(R.string.verify_action),
                ((Button) h.activity.findViewById(R.id.button_deviceSave)).getText().toString());

        addGroup("Wintergarten");
        assertTrue(screen().contains(h.activity.getString(R.string.group_already_exist_message)));
        assertEquals(1, ((Spinner) h.activity.findViewById(R.id.Spinner_deviceGroups)).getCount());
    }
}
