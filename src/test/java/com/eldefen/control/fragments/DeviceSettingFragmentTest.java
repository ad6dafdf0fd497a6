package com.eldefen.control.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.TimerSettingInput;
import com.eldefen.control.activities.IntroTimer;
import com.eldefen.control.data.AutomaticTimer;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.standin.HeaterStandIn;
import com.eldefen.control.standin.WebServiceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingFragmentTest {
    /** A MAC of its own for each test. */
    private static int count;
    /**
     * count is static and JUnit builds a new instance for each test, so each test's MAC ends in a
     * new byte: the first ends in 01, the second in 02. %02X keeps two hex digits while count
     * stays at or below 255.
     */
    private final String MAC = String.format("5E:77:00:00:00:%02X", ++count);
    /**
     * start fills h, heater, db and device. The updateTimer test sets h and db by itself and
     * leaves heater and device null.
     */
    private AppHarness h;
    private HeaterStandIn heater;
    private DatabaseHandler db;
    private EldeFenDevice device;

    /**
     * Starts the app, saves a device of this type and firmware in "Wintergarten" as DeviceSaveFragment
     * does (its max time text "02H:05M", i.e. 125 minutes) and connects its stand-in.
     */
    private void start(String firmware, long type, boolean automatic) {
        h = AppHarness.start();
        heater = new HeaterStandIn(MAC, "Terrasse");
        heater.firmware = firmware;
        db = new DatabaseHandler(h.activity);
        device = new EldeFenDevice(0L, "Terrasse", MAC, "123456", type, "0000", firmware, "02H:05M", 1, 0, 0, 0, 0);
        // addDevice's return value goes straight to addDeviceGroupRelation, which files the device
        // under "Wintergarten". The settings tab later shows that group in its spinner.
        db.addDeviceGroupRelation(db.addDevice(device), "Wintergarten");
        // The automatic flag is set on the test's own object after addDevice has stored it.
        device.setAutomaticStatus(automatic);
        h.activity.ble_createClients(new ArrayList<>(Collections.singletonList(MAC)));
        run(300);
    }

    /** Opens the settings as the device row's icon does; returns the fragment's view. */
    private View open() {
        Bundle args = new Bundle();
        // The fragment finds its device by the "DeviceID" long in its arguments. It is inflated
        // under the same tag that settings() looks up.
        args.putLong("DeviceID", device.getId());
        h.activity.inflateFragment("DeviceSettingFragment", args);
        run(100);
        // getView is read only after run(100), so the fragment's view has been created.
        return settings().getView();
    }

    private Fragment settings() {
        // Returns null once the fragment has been removed, which the save and delete tests check.
        return h.activity.getSupportFragmentManager().findFragmentByTag("DeviceSettingFragment");
    }

    /** Runs the main looper for ms, each step after the screen's short threads (they post to it) have ended. */
    private static void run(long ms) {
        // Steps are 50 ms each: run(300) makes 6 steps and run(20000) makes 400. A value that is
        // not a multiple of 50 rounds up, so run(120) makes 3.
        for (long t = 0; t < ms; t += 50) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                try {
                    // Only threads with Java's default names ("Thread-" plus digits) are joined,
                    // each for at most 1 s. A thread that never ends therefore delays a step by 1
                    // s instead of blocking it.
                    if (thread.getName().matches("Thread-\\d+")) thread.join(1000);
                } catch (InterruptedException e) {
                    // An interrupt is rethrown unchecked, so the test fails instead of going on
                    // while threads are still running.
                    throw new RuntimeException(e);
                }
            }
            // idleFor moves the paused main looper's clock 50 ms ahead and runs every message due
            // by then, including the posts made by the joined threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static View tab(View v, int index) {
        ((TabHost) v.findViewById(R.id.TimerTab)).setCurrentTab(index);
        // Switches the outer TimerTab host (0 timers, 1 temperatures, 2 settings, as the tests use
        // it) and lets 2 looper steps run. It returns the same view so calls can chain, as in
        // tab(open(), 1).
        run(100);
        return v;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static TimerSettingInput row(View v, int dayId, int slot) {
        // A day's rows are the children of its tab content, slots 0 to 3.
        return (TimerSettingInput) ((ViewGroup) v.findViewById(dayId)).getChildAt(slot);
    }

    @Test
    public void opensWithTitleAndThreeTabs() {
        // Firmware 02.12 lies above the 02.04 and 02.03 limits that olderFirmwareAndLedDevicesOpen
        // checks, so the timers and the sensor switch are shown.
        start("02.12", 2, true);
        View v = open();
        // The activity's title is "Settings " followed by the device name.
        assertEquals("Settings Terrasse", h.activity.getTitle().toString());

        // timers: the automatic switch is on, 7 days of 4 rows; an earlier time moves up behind the one before
        assertTrue(((android.widget.Switch) v.findViewById(R.id.TimerclockSwitch)).isChecked());
        assertEquals(7, ((TabHost) v.findViewById(R.id.TimerTabDays)).getTabWidget().getTabCount());
        assertEquals(4, ((ViewGroup) v.findViewById(R.id.tabcontentSunday)).getChildCount());
        TimerSettingInput second = row(v, R.id.tabcontentMonday, 1);
        second.findViewById(R.id.timer_setting_time).performClick();
        // Clicking the time opens a TimePickerDialog, which is the latest dialog at that point.
        // Its positive button applies the time given to updateTime.
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09:00", text(second, R.id.timer_setting_time));

        // the info button opens the timer intro: 5 slides, skip closes it, and so does done on the last slide
        v.findViewById(R.id.BTNinfo_Timer).performClick();
        // Robolectric records the started intent without launching it. The test builds IntroTimer
        // from that intent itself, twice, once for each way of closing it.
        Intent intro = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(IntroTimer.class.getName(), intro.getComponent().getClassName());
        IntroTimer introTimer = Robolectric.buildActivity(IntroTimer.class, intro).setup().get();
        assertEquals(5, introTimer.getSlides().size());
        introTimer.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertTrue(introTimer.isFinishing());
        introTimer = Robolectric.buildActivity(IntroTimer.class, intro).setup().get();
        ((ViewPager) introTimer.findViewById(com.github.paolorotolo.appintro.R.id.view_pager)).setCurrentItem(4);
        // Item 4 is the last of the 5 slides, counted from 0. run(100) lets the pager settle so
        // that done is the button on show.
        run(100);
        introTimer.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(introTimer.isFinishing());

        // temperatures: sensor on, antifreeze off (255 in a new device); switching the sensor off asks first
        tab(v, 1);
        SwitchCompat sensor = v.findViewById(R.id.SwitchTempsensorDeactivate);
        assertTrue(sensor.isChecked());
        assertTrue(!((SwitchCompat) v.findViewById(R.id.SwitchAntifreezeTemp)).isChecked());
        sensor.performClick();
        // The click does not switch the sensor off right away. It opens a confirm dialog, whose
        // title is checked against the string resource.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(h.activity.getString(R.string.tempsens_deactivate_dialog_title), shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        // Once confirmed, the sensor MAC field is gone because the sensor is off.
        assertEquals(View.GONE, v.findViewById(R.id.TVSensorMAC).getVisibility());

        // settings: serial, firmware, MAC, name, group, the four heater types
        tab(v, 2);
        assertEquals("123456", text(v, R.id.TVSerial));
        assertEquals("02.12", text(v, R.id.TVFirmware));
        assertEquals(MAC, text(v, R.id.TVMAC));
        assertEquals("Terrasse", text(v, R.id.TVName));
        assertEquals("Wintergarten", ((Spinner) v.findViewById(R.id.Spinner_deviceGroups)).getSelectedItem());
        // GLDeviceType holds one child per heater type.
        assertEquals(4, ((ViewGroup) v.findViewById(R.id.GLDeviceType)).getChildCount());
        v.findViewById(R.id.imageButton_selectGroups).performClick();
        // The group button opens an AlertDialog whose custom view is the EditText itself, so
        // getView can be cast to it.
        AlertDialog newGroup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(newGroup).getView()).setText("Garage");
        // The positive button shows once a name has been typed.
        assertEquals(View.VISIBLE, newGroup.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        newGroup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        // The new group is stored and also selected for the device straight away.
        assertTrue(db.getAllGroupStrings().contains("Garage"));
        assertEquals("Garage", ((Spinner) v.findViewById(R.id.Spinner_deviceGroups)).getSelectedItem());
    }

    @Test
    public void repliesFillTheScreenAndTheDatabase() {
        start("02.12", 2, true);
        // GTI index 28 is answered with flag 1; the app records this as the automatic status that
        // db.getAutomaticStatus returns below.
        heater.automaticFlag = true;
        for (int i = 0; i < 28; i++) {
            // The time byte is HH << 3 | MM / 10. For i = 5, i % 4 is 1, giving (6 + 3) << 3 | 3 =
            // 75, which is 09:30.
            heater.timerTime[i] = (byte) ((6 + i % 4 * 3) << 3 | 3);  // 06:30, 09:30, 12:30, 15:30
            // Slots 0 to 2 get -2.5, -1.5 and -0.5 degrees, and slot 3 gets 0xFF, an off timer.
            // Timer 27, the last slot of the last day, is therefore 15:30 and off.
            heater.timerTemp[i] = i % 4 == 3 ? (byte) 0xFF : HeaterStandIn.tempByte(-2.5 + i % 4);
        }
        heater.rfMode = 'E';
        View v = open();
        // 4000 ms is 80 steps, which leaves time for all the GTI replies and the other replies to
        // arrive and be stored.
        run(4000);

        // GTI chain: all 28 timers in the rows and in the database
        TimerSettingInput sunday = row(v, R.id.tabcontentSunday, 1);
        assertEquals("09:30", text(sunday, R.id.timer_setting_time));
        assertEquals(-1.5, sunday.getTemp(), 0.01);
        List<AutomaticTimer> timers = db.getDeviceTimers(device.getId());
        assertEquals(28, timers.size());
        assertEquals(15, timers.get(27).getHH());
        assertTrue(!timers.get(27).getStatus());
        assertTrue(db.getAutomaticStatus(device.getId()));

        // CFG came before the settings tab was opened: serial with the RF mode letter, firmware
        assertEquals("123456E", db.getDevice(MAC).getSerialNumber());
        tab(v, 2);
        assertEquals("123456E", text(v, R.id.TVSerial));

        // the password check asked once the settings tab is open: RPWOK ticks it
        EditText current = v.findViewById(R.id.ETPWold);
        current.requestFocus();
        current.setText("0000");
        v.findViewById(R.id.ETPWnew).requestFocus();
        run(200);
        assertEquals(View.VISIBLE, v.findViewById(R.id.IVPWok).getVisibility());
    }

    @Test
    public void saveSendsStoresPostsAndReturnsToTheGroups() throws Exception {
        WebServiceStandIn web = new WebServiceStandIn();
        start("02.16", 2, true);
        // A PIN goes through ExperteCodeFragment before the settings open, so the fragment is
        // built with whatever expert level that PIN sets.
        h.activity.inflateFragment("ExperteCodeFragment");
        run(100);
        ((EditText) h.activity.findViewById(R.id.pin_edittext)).setText("111113");
        h.activity.findViewById(R.id.pin_checkBTN).performClick();
        run(100);
        // The antifreeze is 5.0 before open; one add step below then makes it 5.5.
        device.setAntifreeze(5.0);
        View v = open();

        row(v, R.id.tabcontentMonday, 0).findViewById(R.id.timer_setting_onOFF).performClick();  // on at 5.0
        tab(v, 1);
        v.findViewById(R.id.dp_Antifreeze).findViewById(R.id.add_btn).performClick();      // 5.5
        v.findViewById(R.id.dp_MaxTemp).findViewById(R.id.subtract_btn).performClick();    // 29.5
        tab(v, 2);
        v.findViewById(R.id.switch_PWON100percent).performClick();
        v.findViewById(R.id.radioButtonRFModeSomfy).performClick();
        ((Spinner) v.findViewById(R.id.spinnerMaxPower)).setSelection(3);                  // 70%
        v.findViewById(R.id.switch_FixHeatLevel).performClick();
        v.findViewById(R.id.radioButtonFixHeatLevel86).performClick();
        v.findViewById(R.id.BTNsave).performClick();
        // Saving sends many set frames one after another; 20000 ms gives them 400 looper steps.
        run(20000);

        // Once everything has been sent, the fragment is removed and its tag finds nothing.
        assertEquals(null, settings());
        // 125 minutes is the device's "02H:05M" (2 × 60 + 5), written back to the heater on save.
        assertEquals(125, heater.maxHeatMinutes);
        assertEquals(5.5, heater.antifreezeTemp, 0.01);
        assertEquals(29.5, heater.maxTemp, 0.01);
        assertEquals(10, heater.timerTemp[0]);
        assertEquals(10 << 3, heater.timerTime[1]);
        assertTrue(heater.automaticFlag);
        // All three are SMC config values: config[4] = 1 is the PW on 100 % flag, config[0] is the
        // max heat level 70 and config[2] is the fixed heat level 86.
        assertEquals(1, heater.config[4]);
        assertEquals(70, heater.config[0]);
        assertEquals(86, heater.config[2]);
        assertEquals('S', heater.rfMode);
        EldeFenDevice stored = db.getDevice(MAC);
        assertEquals(5.5, stored.getAntifreeze(), 0.01);
        assertEquals(29.5, stored.getMaxTemp(), 0.01);
        assertEquals(70, stored.getMaxHeatLevel());
        assertEquals(86, stored.getFixHeatLevel());
        assertTrue(db.getDeviceTimers(device.getId()).get(0).getStatus());

        // the maker's web service gets the device's settings
        AppHarness.idleUntil(() -> !web.deviceSettings.isEmpty());
        web.stop();
        JSONObject posted = new JSONObject(web.deviceSettings.get(0));
        assertEquals(MAC, posted.getString("mac"));
        assertEquals(29.5, posted.getDouble("maxTemp"), 0.01);
    }

    /** A cleared temperature field steps from 0, by a tap and by holding a button. */
    @Test
    public void aClearedPickerStepsFromZero() {
        start("02.12", 2, false);
        device.setAntifreeze(5.0);
        View picker = tab(open(), 1).findViewById(R.id.dp_Antifreeze);
        TextView field = picker.findViewById(R.id.number_counter);
        // An empty field counts as 0, so a tap on add gives 0.5.
        field.setText("");
        picker.findViewById(R.id.add_btn).performClick();
        assertEquals("0.5", field.getText().toString());
        field.setText("");
        View minus = picker.findViewById(R.id.subtract_btn);
        // ACTION_DOWN starts the hold and ACTION_CANCEL ends it after 600 ms (12 steps). In that
        // time the field steps once, from 0 to -0.5.
        minus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        run(600);
        minus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals("-0.5", field.getText().toString());
    }

    /** Timers stored through updateTimer, as the GTI replies do: saved again in their rows, one past the list's end added. */
    @Test
    public void updateTimerKeepsOneRowPerTimerAndAddsOnePastTheListsEnd() {
        h = AppHarness.start();
        db = new DatabaseHandler(h.activity);
        db.addDevice(new EldeFenDevice("Terrasse", MAC, "123456"));
        EldeFenDevice stored = db.getDevice(MAC);
        stored.updateTimer(0, true, 7.5, 6, 30);
        // rows is taken after the first update, so the check holds however many rows the first
        // device starts with.
        int rows = db.getDeviceTimers(stored.getId()).size();
        stored.updateTimer(0, true, 8.0, 6, 30);
        List<AutomaticTimer> timers = db.getDeviceTimers(stored.getId());
        assertEquals(rows, timers.size());
        assertEquals(8.0, timers.get(0).getTemperature(), 0.01);

        // The second MAC differs from this test's MAC in its second byte.
        String other = MAC.replace("5E:77", "5E:78");
        db.addDevice(new EldeFenDevice("Garage", other, "654321"));
        stored = db.getDevice(other);
        // The new device has no timers, so index 0 lies one past the end of its empty list.
        assertEquals(0, stored.getTimers().size());
        stored.updateTimer(0, true, 7.5, 6, 30);
        timers = db.getDeviceTimers(stored.getId());
        assertEquals(1, timers.size());
        assertEquals(7.5, timers.get(0).getTemperature(), 0.01);
    }

    @Test
    public void deleteAsksAndRemovesTheDevice() {
        start("02.12", 2, false);
        open().findViewById(R.id.BTNdelete).performClick();
        // Delete asks first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals(null, db.getDevice(MAC));
        assertEquals(null, settings());
    }

    @Test
    public void olderFirmwareAndLedDevicesOpen() {
        // up to 02.04 the timers give way to the compatibility note, up to 02.03 the sensor can't be switched off;
        // no blank request goes out
        start("02.03", 5, false);
        View v = open();
        // 5000 ms (100 steps) gives any request time to be written before the check that none was.
        run(5000);
        assertEquals(View.VISIBLE, v.findViewById(R.id.TimerFimwareCompatiblity).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.TimerclockSwitch).getVisibility());
        tab(v, 1);
        assertEquals(View.INVISIBLE, v.findViewById(R.id.SwitchTempsensorDeactivate).getVisibility());
        assertEquals(Collections.emptyList(), heater.writtenText());
        // an LED light (type 5) has no place among the heater types: none is marked
        tab(v, 2);
        ViewGroup types = v.findViewById(R.id.GLDeviceType);
        // A heater type is marked by a background, so for a type 5 device every child's background
        // is null.
        for (int i = 0; i < types.getChildCount(); i++) assertEquals(null, types.getChildAt(i).getBackground());
    }
}
