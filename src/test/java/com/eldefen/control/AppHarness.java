package com.eldefen.control;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldefen.control.activities.MainActivity;
import com.eldefen.control.library.profile.UARTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does: Bluetooth on, UARTService created and bound, MainActivity launched. */
public final class AppHarness {
    public UARTService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public static AppHarness start() {
        AppHarness h = new AppHarness();
        Application app = RuntimeEnvironment.getApplication();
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
}
