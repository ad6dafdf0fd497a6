package com.eldefen.control.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldefen.control.AppHarness;
import com.eldefen.control.DecimalPicker;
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

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The screens of older versions, each started by its class name with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    /** Each test that connects has an address of its own. */
    private static final String MAC = "0E:1D:00:00:00:01";
    /**
     * The Robolectric application context, used for intents, the database and the files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsScreenReadsTheDeviceExpandsItsSectionsAndDeletesIt() {
        // The harness is started only for its setup, and the screens below are built with app as
        // their context.
        AppHarness.start();
        HeaterStandIn heater = new HeaterStandIn(MAC, "Wohnzimmer links am Fenster");
        // 300 minutes is the maximum heat time the screen reads, stored as "05:00": five hours and
        // no minutes.
        heater.maxHeatMinutes = 300;
        heater.antifreezeTemp = 255; // the device's "no value" byte
        heater.maxTemp = 255;
        DatabaseHandler db = new DatabaseHandler(app);
        db.addDevice(new EldeFenDevice("Heizstrahler", MAC, "123456"));
        // The screen is handed the device as read back from the database, under the
        // "EldeFenDevice" extra.
        DeviceSettingsActivity a = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class).putExtra("EldeFenDevice", db.getDevice(MAC))).setup().get();
        idleFor(500);

        assertEquals(heater.name, ((TextView) a.findViewById(R.id.TVName)).getText().toString().trim());
        assertEquals("05:00", db.getDeviceMaxTime(MAC));
        assertTrue(heater.writtenText().contains("GTI28"));
        long id = db.getDevice(MAC).getId();
        // The 255 values are stored as read, with no conversion, so both come back as 255.
        assertEquals(255, db.getAntifreeze(id), 0);
        assertEquals(255, db.getMaxTemp(id), 0);

        ExpandableRelativeLayout info = a.findViewById(R.id.expandableDeviceInfo);
        // The info section starts expanded, so the first click collapses it and the second opens
        // it again. The name section stays closed throughout.
        a.findViewById(R.id.RL_DeviceInfo_Expand).performClick();
        assertFalse(info.isExpanded());
        a.findViewById(R.id.RL_DeviceInfo_Expand).performClick();
        assertTrue(info.isExpanded());
        assertFalse(((ExpandableRelativeLayout) a.findViewById(R.id.expandableDeviceName)).isExpanded());

        a.findViewById(R.id.BTNdelete).performClick();
        // Confirms the delete dialog, and idle then lets the removal and the finish run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertFalse(db.isDevice(MAC));
        assertTrue(a.isFinishing());
    }

    /** Android hands the screen a copy of the device made from its parcel: the stored temperatures show. */
    @Test
    public void settingsScreenShowsTheStoredTemperaturesOfTheDeviceItIsHanded() {
        AppHarness.start();
        DatabaseHandler db = new DatabaseHandler(app);
        db.addDevice(new EldeFenDevice("Heizstrahler", "0E:1D:00:00:00:04", "123456"));
        EldeFenDevice stored = db.getDevice("0E:1D:00:00:00:04");
        // These values are set only on the object and not saved, so the pickers can show them only
        // if the screen uses the device it is handed.
        stored.setMaxTemp(25.5);
        stored.setAntifreeze(6.5);
        Parcel parcel = Parcel.obtain();
        // The parcel is rewound to position 0 after writing so it can be read from the start.
        // createFromParcel then builds the copy Android would deliver.
        stored.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<DeviceSettingsActivity> c = Robolectric.buildActivity(DeviceSettingsActivity.class,
                new Intent(app, DeviceSettingsActivity.class).putExtra("EldeFenDevice", EldeFenDevice.CREATOR.createFromParcel(parcel))).setup();
        // The picker returns a double, compared with a 0.01 tolerance.
        assertEquals(25.5, ((DecimalPicker) c.get().findViewById(R.id.dp_MaxTemp)).getNumberDouble(), 0.01);
        assertEquals(6.5, ((DecimalPicker) c.get().findViewById(R.id.dp_Antifreeze)).getNumberDouble(), 0.01);
        c.pause().stop().destroy();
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

        // IME_ACTION_GO submits the text as the keyboard's Go key would. 3 s of looper time lets
        // the check and its replies finish.
        password.setText("0000");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        idleFor(3000);
        assertEquals(a.getString(R.string.str_wrongPW), ShadowToast.getTextOfLatestToast());

        password.setText("4711");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        idleFor(3000);
        assertEquals("Heizstrahler", ((EditText) a.findViewById(R.id.editText_deviceDescription)).getText().toString().trim());
        assertFalse(a.findViewById(R.id.editText_deviceSN).isEnabled());
        // The fields are private, so they are read by reflection. The 90 minutes of maximum heat
        // time appear as "01H:30M".
        assertEquals(Arrays.asList(heater.serial, 4, 3, heater.firmware, "01H:30M"), Arrays.asList(getField(a, "SN"),
                getField(a, "TypeID"), getField(a, "ModulID"), getField(a, "Firmware"), getField(a, "MaxTime")));
        // The wait dialog shown during the check has been closed once the reading is done.
        assertFalse(((AlertDialog) getField(a, "waitDialog")).isShowing());
    }

    @Test
    public void saveScreenAddsAGroupAndSavesTheDeviceIntoItsFile() {
        AppHarness.start();
        DeviceSaveActivity a = Robolectric.buildActivity(DeviceSaveActivity.class, new Intent(app, DeviceSaveActivity.class)
                .putExtra("deviceName", "Heizstrahler").putExtra("deviceAddress", MAC)).setup().get();
        Spinner groups = a.findViewById(R.id.Spinner_deviceGroups);
        // The last spinner entry is the one that adds a group. Selecting it opens the name dialog
        // after a short delay.
        groups.setSelection(groups.getCount() - 1);
        idleFor(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Keller");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        ((EditText) a.findViewById(R.id.editText_deviceDescription)).setText("unter der Treppe");
        a.findViewById(R.id.button_saveDevice).performClick();

        DeviceConfigurationFile file = new DeviceConfigurationFile();
        // The file now holds the default group and the group just added.
        assertEquals(Arrays.asList(a.getString(R.string.str_defaultGroup), "Keller"), file.getDeviceGroupNames());
        List<Device> devices = file.getDevices("Keller");
        assertEquals(1, devices.size());
        // The description typed is stored in the device's deviceSN field.
        assertEquals(Arrays.asList("Heizstrahler", MAC, "unter der Treppe"),
                Arrays.asList(devices.get(0).deviceName, devices.get(0).deviceAddress, devices.get(0).deviceSN));
    }

    @Test
    public void saveScreenWithNoGroupsAsksForOneWhenSavedWithTheAskCancelled() {
        AppHarness.start();
        // With the default group deleted the file has no groups, so the screen asks for one as it
        // opens.
        new DeviceConfigurationFile().deleteGroup(app.getString(R.string.str_defaultGroup));
        DeviceSaveActivity a = Robolectric.buildActivity(DeviceSaveActivity.class, new Intent(app, DeviceSaveActivity.class)
                .putExtra("deviceName", "Heizstrahler").putExtra("deviceAddress", MAC)).setup().get();
        idleFor(100);
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        cancelled.onBackPressed(); // the dialog goes, the add entry stays selected
        AppHarness.idle();
        // Saving while the add entry is still selected opens a fresh dialog, not the cancelled
        // one.
        a.findViewById(R.id.button_saveDevice).performClick();
        idleFor(100);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != cancelled && dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText("Keller");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        a.findViewById(R.id.button_saveDevice).performClick();
        // Only Keller remains, and the device was saved into it.
        assertEquals(Arrays.asList("Keller"), new DeviceConfigurationFile().getDeviceGroupNames());
        assertEquals(1, new DeviceConfigurationFile().getDevices("Keller").size());
    }

    @Test
    public void saveDeviceScreenStoresTheDeviceWithTheGroupsChosenAndAddedInItsDialog() {
        AppHarness.start();
        SaveDeviceActivity a = Robolectric.buildActivity(SaveDeviceActivity.class, new Intent(app, SaveDeviceActivity.class)
                .putExtra("EldeFenDevice", new EldeFenDevice("Heizstrahler", MAC, "123456"))).setup().get();
        a.findViewById(R.id.imageButton_selectGroups).performClick();
        // The selection dialog's neutral button opens the add-group dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(add).getView()).setText("Keller");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        a.findViewById(R.id.imageButton_selectGroups).performClick();
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks Keller by its index among the dialog's items, wherever it is listed.
        shadowOf(select).clickOnItem(Arrays.asList(shadowOf(select).getItems()).indexOf("Keller"));
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // Each chosen group is followed by ", ", so a single group still ends with the separator.
        assertEquals("Keller, ", ((TextView) a.findViewById(R.id.textView_deviceGroups)).getText().toString());
        a.findViewById(R.id.button_saveDevice).performClick();

        DatabaseHandler db = new DatabaseHandler(app);
        // The device is saved to the database with exactly one group relation.
        List<EldeFenGroup> saved = db.getAllGroupsForDevice(db.getDevice(MAC));
        assertEquals(1, saved.size());
        assertEquals("Keller", saved.get(0).getName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveDeviceScreenStoresTheDeviceUnderTheDescriptionTyped() {
        AppHarness.start();
        SaveDeviceActivity a = Robolectric.buildActivity(SaveDeviceActivity.class, new Intent(app, SaveDeviceActivity.class)
                .putExtra("EldeFenDevice", new EldeFenDevice("Heizstrahler", MAC, "123456"))).setup().get();
        ((EditText) a.findViewById(R.id.editText_deviceDescription)).setText("Terrasse");
        a.findViewById(R.id.button_saveDevice).performClick();
        // The typed description replaces the name the device was handed with.
        assertEquals("Terrasse", new DatabaseHandler(app).getDevice(MAC).getName());
    }

    @Test
    public void adminTestScreenListsAHeaterWithItsSerialAndSwitchesItByATap() {
        AppHarness.start();
        // Declares Bluetooth LE support, which the screen needs in order to scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        HeaterStandIn heater = new HeaterStandIn("0E:1D:00:00:00:03", "Heizstrahler");
        ActivityController<DeviceAdminTestActivity> c = Robolectric.buildActivity(DeviceAdminTestActivity.class).setup();
        idleFor(100);
        // Advertising after the screen has started puts the heater into its scan results, and 500
        // ms gives the connection time.
        heater.advertise(true);
        idleFor(500);
        heater.advertise(true); // once connected, listing it again asks for its serial
        idleFor(100);

        ListView list = c.get().findViewById(R.id.listViewNewDevices);
        assertEquals(1, list.getCount());
        // Despite two advertisements the list holds one entry, with the serial from the reply.
        String serial = ((DeviceModelSearch) list.getItemAtPosition(0)).getSerial();
        // the screen takes the serial from the 5th byte of the GSN reply on
        assertTrue(serial != null && heater.serial.endsWith(serial));
        // The first tap switches the heater to level 3 and the second switches it back to 0.
        shadowOf(list).performItemClick(0);
        idleFor(100);
        assertEquals(3, heater.heatLevel);
        shadowOf(list).performItemClick(0);
        idleFor(100);
        assertEquals(0, heater.heatLevel);
        c.pause();
    }

    @Test
    public void adminTestScreenScansOnceBluetoothIsEnabledBindsRecycledRowsToTheirPositionAndLetsItsReceiverGo() {
        AppHarness.start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        HeaterStandIn first = new HeaterStandIn("0E:1D:00:00:00:05", "Heizstrahler");
        HeaterStandIn second = new HeaterStandIn("0E:1D:00:00:00:06", "Terrasse");
        // Bluetooth starts off, so the screen asks to enable it with a for-result intent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<DeviceAdminTestActivity> c = Robolectric.buildActivity(DeviceAdminTestActivity.class).setup();
        idleFor(100);
        Intent asked = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.getAction()))
            asked = shadowOf(c.get()).getNextStartedActivityForResult().intent; // MainActivity's permission request first
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Enabling the adapter and returning RESULT_OK makes the screen start its scan.
        shadowOf(c.get()).receiveResult(asked, Activity.RESULT_OK, null);
        idleFor(100);
        first.advertise(true);
        second.advertise(true);
        idleFor(500);

        ListView list = c.get().findViewById(R.id.listViewNewDevices);
        assertEquals(2, list.getCount());
        // Tests recycling: the row built for position 0 is passed back for position 1 and must be
        // rebound to the second device's address.
        View row = list.getAdapter().getView(0, null, list);
        row = list.getAdapter().getView(1, row, list);
        assertEquals(((DeviceModelSearch) list.getItemAtPosition(1)).getAddress(),
                ((TextView) row.findViewById(R.id.textView_deviceMac)).getText().toString());

        c.pause().stop().destroy();
        // LocalBroadcastManager keeps its registrations in its private mReceivers map, keyed by
        // receiver. After destroy the screen's receiver must be gone from that map.
        Map<?, ?> receivers = getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        assertFalse(receivers.containsKey(c.get().TestBLEReceiver));
    }

    @Test
    public void adaptersWithoutACallerBindTheirRowsAndRenameAGroup() {
        AppHarness h = AppHarness.start();
        // The adapter is built directly rather than by a screen, with the default group as its
        // only row.
        List<DeviceGroup> groups = new ArrayList<>(Arrays.asList(new DeviceGroup(h.activity.getString(R.string.str_defaultGroup))));
        View row = new DeviceGroupAdapter(h.activity, R.layout.listitem_groups, groups).getView(0, null, new FrameLayout(h.activity));
        row.findViewById(R.id.imageButton_renameGroup).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Keller");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // The file now lists only Keller, the default group under its new name.
        assertEquals(Arrays.asList("Keller"), new DeviceConfigurationFile().getDeviceGroupNames());

        DeviceModelSearch found = new DeviceModelSearch(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), -60);
        found.setSerial("123456");
        DeviceModelSearch next = new DeviceModelSearch(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0E:1D:00:00:00:09"), -70);
        next.setSerial("654321");
        DeviceSearchAdapter_sicherung adapter = new DeviceSearchAdapter_sicherung(h.activity, Arrays.asList(found, next));
        // This adapter accepts a null parent. The first result's row is then recycled for the
        // second, which must show its address, serial and signal strength of -70.
        View item = adapter.getView(0, null, null);
        assertEquals("123456", ((TextView) item.findViewById(R.id.textViewListItem_SnValue)).getText().toString());
        assertEquals(Arrays.asList(next.getAddress(), "654321", "-70"), AppHarness.texts(adapter.getView(1, item, null)).subList(0, 3));
    }

    /** The save screen's group file: read without keeping it open; a cut file, or one that can't be written, gives the default group. */
    @Test
    public void groupFileIsClosedAfterReadingAndStartsAgainWhenCutOrUnwritable() throws IOException {
        AppHarness.start();
        // The file that DeviceConfigurationFile reads and writes in the app's files directory.
        File file = new File(app.getFilesDir(), "EldeFenDeviceConfiguration.json");
        List<String> fresh = Arrays.asList(app.getString(R.string.str_defaultGroup));
        // Read twice: a missing file gives the default group both times, and no descriptor for it
        // stays open.
        assertEquals(fresh, new DeviceConfigurationFile().getDeviceGroupNames());
        assertEquals(fresh, new DeviceConfigurationFile().getDeviceGroupNames());
        // toRealPath resolves symbolic links, because the /proc descriptor links point to real
        // paths.
        assertFalse(isOpen(file.toPath().toRealPath()));

        // Writes JSON cut off partway. Reading it fails, and the default group comes back.
        Files.write(file.toPath(), "{\"deviceGroups\":[{\"groupName\":\"Keller\",\"dev".getBytes());
        assertEquals(fresh, new DeviceConfigurationFile().getDeviceGroupNames());

        file.delete();
        assertTrue(file.mkdir()); // in the file's place: it can be neither read nor written
        assertEquals(fresh, new DeviceConfigurationFile().getDeviceGroupNames());
    }

    private static boolean isOpen(Path file) throws IOException {
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor has open, so this
        // check depends on Linux's /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // readSymbolicLink fails for a descriptor closed since the listing, and that entry is
            // skipped.
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file)) return true;
            } catch (IOException closedMeanwhile) {
            }
        }
        return false;
    }

    private static void idleFor(long ms) {
        // Runs whatever is posted on the main looper within ms milliseconds of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
