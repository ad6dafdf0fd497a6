package com.eldefen.control.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.adapters.DeviceGroupAdapter;
import com.eldefen.control.adapters.DeviceSearchAdapter_sicherung;
import com.eldefen.control.data.Device;
import com.eldefen.control.data.DeviceGroup;
import com.eldefen.control.data.DeviceModelSearch;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.data.EldeFenGroup;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.models.DeviceConfigurationFile;
import com.eldefen.control.standin.HeaterStandIn;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The screens of older versions, each started by its class name with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    /** Each test that connects has an address of its own: UARTService keeps its managers in a static list. */
    private static final String MAC = "0E:1D:00:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsScreenReadsTheDeviceExpandsItsSectionsAndDeletesIt() {
        AppHarness.start();
        HeaterStandIn heater = new HeaterStandIn(MAC, "Wohnzimmer links am Fenster");
        heater.maxHeatMinutes = 300;
        DatabaseHandler db = new DatabaseHandler(app);
        db.addDevice(new EldeFenDevice("Heizstrahler", MAC, "123456"));
        DeviceSettingsActivity a = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class).putExtra("EldeFenDevice", db.getDevice(MAC))).setup().get();
        idleFor(500);

        assertEquals(heater.name, ((TextView) a.findViewById(R.id.TVName)).getText().toString().trim());
        assertEquals("05:00", db.getDeviceMaxTime(MAC));
        assertTrue(heater.writtenText().contains("GTI28"));

        ExpandableRelativeLayout info = a.findViewById(R.id.expandableDeviceInfo);
        a.findViewById(R.id.RL_DeviceInfo_Expand).performClick();
        assertFalse(info.isExpanded());
        a.findViewById(R.id.RL_DeviceInfo_Expand).performClick();
        assertTrue(info.isExpanded());
        assertFalse(((ExpandableRelativeLayout) a.findViewById(R.id.expandableDeviceName)).isExpanded());

        a.findViewById(R.id.BTNdelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertFalse(db.isDevice(MAC));
        assertTrue(a.isFinishing());
    }

    @Test
    public void verifyScreenRefusesAWrongPasswordAndReadsTheDeviceAfterTheRightOne() {
        AppHarness.start();
        HeaterStandIn heater = new HeaterStandIn("0E:1D:00:00:00:02", "Heizstrahler");
        heater.password = "4711";
        heater.type = 4;
        heater.module = 3;
        heater.maxHeatMinutes = 90;
        DeviceVerifyActivity a = Robolectric.buildActivity(DeviceVerifyActivity.class,
                new Intent(app, DeviceVerifyActivity.class).putExtra("DEVICE", new DeviceModelSearch(heater.device))).setup().get();
        EditText password = a.findViewById(R.id.editText_devicePWverification);

        password.setText("0000");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        idleFor(3000);
        assertEquals(a.getString(R.string.str_wrongPW), ShadowToast.getTextOfLatestToast());

        password.setText("4711");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        idleFor(3000);
        assertEquals("Heizstrahler", ((EditText) a.findViewById(R.id.editText_deviceDescription)).getText().toString().trim());
        assertFalse(a.findViewById(R.id.editText_deviceSN).isEnabled());
        assertEquals(Arrays.asList(heater.serial, 4, 3, heater.firmware, "01H:30M"), Arrays.asList(getField(a, "SN"),
                getField(a, "TypeID"), getField(a, "ModulID"), getField(a, "Firmware"), getField(a, "MaxTime")));
        assertFalse(((AlertDialog) getField(a, "waitDialog")).isShowing());
    }

    @Test
    public void saveScreenAddsAGroupAndSavesTheDeviceIntoItsFile() {
        AppHarness.start();
        DeviceSaveActivity a = Robolectric.buildActivity(DeviceSaveActivity.class, new Intent(app, DeviceSaveActivity.class)
                .putExtra("deviceName", "Heizstrahler").putExtra("deviceAddress", MAC)).setup().get();
        Spinner groups = a.findViewById(R.id.Spinner_deviceGroups);
        groups.setSelection(groups.getCount() - 1);
        idleFor(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Keller");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        ((EditText) a.findViewById(R.id.editText_deviceDescription)).setText("unter der Treppe");
        a.findViewById(R.id.button_saveDevice).performClick();

        DeviceConfigurationFile file = new DeviceConfigurationFile();
        assertEquals(Arrays.asList(a.getString(R.string.str_defaultGroup), "Keller"), file.getDeviceGroupNames());
        List<Device> devices = file.getDevices("Keller");
        assertEquals(1, devices.size());
        assertEquals(Arrays.asList("Heizstrahler", MAC, "unter der Treppe"),
                Arrays.asList(devices.get(0).deviceName, devices.get(0).deviceAddress, devices.get(0).deviceSN));
    }

    @Test
    public void saveDeviceScreenStoresTheDeviceWithTheGroupsChosenAndAddedInItsDialog() {
        AppHarness.start();
        SaveDeviceActivity a = Robolectric.buildActivity(SaveDeviceActivity.class, new Intent(app, SaveDeviceActivity.class)
                .putExtra("EldeFenDevice", new EldeFenDevice("Heizstrahler", MAC, "123456"))).setup().get();
        a.findViewById(R.id.imageButton_selectGroups).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(add).getView()).setText("Keller");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        a.findViewById(R.id.imageButton_selectGroups).performClick();
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(select).clickOnItem(Arrays.asList(shadowOf(select).getItems()).indexOf("Keller"));
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals("Keller, ", ((TextView) a.findViewById(R.id.textView_deviceGroups)).getText().toString());
        a.findViewById(R.id.button_saveDevice).performClick();

        DatabaseHandler db = new DatabaseHandler(app);
        List<EldeFenGroup> saved = db.getAllGroupsForDevice(db.getDevice(MAC));
        assertEquals(1, saved.size());
        assertEquals("Keller", saved.get(0).getName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void adminTestScreenListsAHeaterWithItsSerialAndSwitchesItByATap() {
        AppHarness.start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        HeaterStandIn heater = new HeaterStandIn("0E:1D:00:00:00:03", "Heizstrahler");
        ActivityController<DeviceAdminTestActivity> c = Robolectric.buildActivity(DeviceAdminTestActivity.class).setup();
        idleFor(100);
        heater.advertise(true);
        idleFor(500);
        heater.advertise(true); // once connected, listing it again asks for its serial
        idleFor(100);

        ListView list = c.get().findViewById(R.id.listViewNewDevices);
        assertEquals(1, list.getCount());
        String serial = ((DeviceModelSearch) list.getItemAtPosition(0)).getSerial();
        // the screen takes the serial from the 5th byte of the GSN reply on
        assertTrue(serial != null && heater.serial.endsWith(serial));
        shadowOf(list).performItemClick(0);
        idleFor(100);
        assertEquals(3, heater.heatLevel);
        shadowOf(list).performItemClick(0);
        idleFor(100);
        assertEquals(0, heater.heatLevel);
        c.pause();
    }

    @Test
    public void adaptersWithoutACallerBindTheirRowsAndRenameAGroup() {
        AppHarness h = AppHarness.start();
        List<DeviceGroup> groups = new ArrayList<>(Arrays.asList(new DeviceGroup(h.activity.getString(R.string.str_defaultGroup))));
        View row = new DeviceGroupAdapter(h.activity, R.layout.listitem_groups, groups).getView(0, null, new FrameLayout(h.activity));
        row.findViewById(R.id.imageButton_renameGroup).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Keller");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals(Arrays.asList("Keller"), new DeviceConfigurationFile().getDeviceGroupNames());

        DeviceModelSearch found = new DeviceModelSearch(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), -60);
        found.setSerial("123456");
        DeviceModelSearch next = new DeviceModelSearch(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0E:1D:00:00:00:09"), -70);
        next.setSerial("654321");
        DeviceSearchAdapter_sicherung adapter = new DeviceSearchAdapter_sicherung(h.activity, Arrays.asList(found, next));
        View item = adapter.getView(0, null, null);
        assertEquals("123456", ((TextView) item.findViewById(R.id.textViewListItem_SnValue)).getText().toString());
        assertEquals(Arrays.asList(next.getAddress(), "654321", "-70"), AppHarness.texts(adapter.getView(1, item, null)).subList(0, 3));
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
