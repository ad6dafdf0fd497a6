package com.eldefen.control;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eldefen.control.activities.MainActivity;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.library.profile.UARTService;
import com.eldefen.control.models.DatabaseHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does: Bluetooth on, UARTService created and bound, MainActivity launched. */
public final class AppHarness {
    public UARTService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public static AppHarness start() {
        AppHarness h = new AppHarness();
        Application app = RuntimeEnvironment.getApplication();
        // A new process: Robolectric doesn't reset this library singleton, so an earlier test's screens would stay registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        h.service = Robolectric.buildService(UARTService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UARTService.class),
                h.service.onBind(new Intent(app, UARTService.class)));
        h.controller = Robolectric.buildActivity(MainActivity.class).setup();
        h.activity = h.controller.get();
        idle();
        return h;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every shown TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Saves a device of the type (DatabaseHandler's type ids) in the named group, or in none. */
    public static EldeFenDevice saveDevice(String name, String mac, long typeId, String group) {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        EldeFenDevice device = new EldeFenDevice(name, mac, "123456");
        device.setTypeId(typeId);
        db.addDevice(device);
        if (group != null) db.addDeviceGroupRelation(device, db.getGroup(group));
        return device;
    }

    /** Taps a row of the group list and returns the device list that opens. */
    public ListView tapGroup(int row) {
        ListView groups = activity.findViewById(R.id.listView_deviceGroups);
        groups.performItemClick(groups.getChildAt(row), row, row);
        idle();
        return activity.findViewById(R.id.listView_devices);
    }

    /** Lets connections started now become ready (BLE-STANDIN.md). */
    public static void idleForLink() {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idle();
    }

    /** Idles the main looper until the condition holds, for background threads that post to it. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) throw new AssertionError("condition not met in 10 s");
            idle();
            Thread.sleep(10);
        }
    }

    /** Lets the Bluetooth link run: the library waits 300 ms before service discovery. */
    public static void settle() {
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The scans running on the platform scanner. */
    public static int scans() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        return scanner.getScanCallbacks().size();
    }

    /** MainActivity's options menu: AppCompat keeps it in the action bar's ActionMenuView. */
    public Menu menu() {
        return menu(activity.getWindow().getDecorView());
    }

    private static Menu menu(View view) {
        if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = menu(((ViewGroup) view).getChildAt(i));
            if (menu != null) return menu;
        }
        return null;
    }

    /** Picks the menu item as a user does, then lets the app and the link run. */
    public void select(int itemId) {
        activity.onOptionsItemSelected(menu().findItem(itemId));
        settle();
    }
}
