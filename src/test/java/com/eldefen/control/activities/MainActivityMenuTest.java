/*
 * Exercises the main screen's options menu and its permission handling. Taps on the Info dialog's
 * text first count down to admin rights. These are stored as AdminPermissionKey 10 in the
 * activity's preferences and reveal the Report bug item. Further taps count down to expert mode,
 * stored as IsExpertKey 1 and copied into Global's ExpertValue. Other tests follow Help and Intro
 * to their activities, Report bug to its logged getLog failure, refused permissions to their
 * explanation and new request, and closing the screen to its Bluetooth and service-binding
 * cleanup.
 */
package com.eldefen.control.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.models.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {

    /** Opens Info; returns the text that its taps go to. */
    private static TextView openInfo(AppHarness h) {
        // idle lets the dialog appear before it is fetched as the latest one.
        shadowOf(h.activity).clickMenuItem(R.id.menuItem_info);
        AppHarness.idle();
        // The dialog's custom view holds the info TextView as its first child, and that is the
        // view whose clicks are counted.
        return (TextView) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.custom)).getChildAt(0);
    }

    /** Taps n times; returns the screen's texts (Snackbars included). */
    private static List<String> tap(AppHarness h, TextView text, int n) {
        for (int i = 0; i < n; i++) {
            text.performClick();
            // idle after each tap lets its Snackbar be posted before the next tap and before the
            // texts are read.
            AppHarness.idle();
        }
        return AppHarness.texts(h.activity.getWindow().getDecorView());
    }

    private static boolean reportBugShown(AppHarness h) {
        // The Report bug item's visibility is set when the menu is prepared, so the menu is
        // invalidated and the looper run before the item is read.
        h.activity.invalidateOptionsMenu();
        AppHarness.idle();
        Toolbar bar = h.activity.getWindow().getDecorView().findViewById(R.id.action_bar);
        return bar.getMenu().findItem(R.id.menuItem_reportBug).isVisible();
    }

    @Test
    public void infoShowsVersionAndItsTapsUnlockAdminThenExpert() {
        AppHarness h = AppHarness.start();
        // Mode 0 is MODE_PRIVATE. getPreferences returns the activity's own preferences file,
        // where the tap counters store their keys.
        SharedPreferences prefs = h.activity.getPreferences(0);
        assertFalse(reportBugShown(h));
        TextView info = openInfo(h);
        assertTrue(info.getText().toString().contains("EldeFen Control Version: 2.1.52.0"));
        assertTrue(info.getText().toString().contains(Html.fromHtml(h.activity.getString(R.string.str_info_content))));

        // Worked count: after 6 taps the message ends in 5, the taps still needed, so
        // AdminPermissionKey is still 0. Five more taps, 11 in all, store 10.
        assertTrue(tap(h, info, 6).contains(h.activity.getString(R.string.aditionalfunctionclick) + 5));
        assertEquals(0, prefs.getInt("AdminPermissionKey", 0));
        assertTrue(tap(h, info, 5).contains(h.activity.getString(R.string.aditionalfunctionacces)));
        assertEquals(10, prefs.getInt("AdminPermissionKey", 0));
        assertTrue(reportBugShown(h));
        assertEquals(0, Global.getInstance().ExpertValue);

        // Expert mode counts on from there: 5 more taps, 16 in all, show 1, and the 17th stores
        // IsExpertKey 1 and sets Global's ExpertValue.
        assertTrue(tap(h, info, 5).contains(h.activity.getString(R.string.expertclick) + 1));
        assertEquals(0, prefs.getInt("IsExpertKey", 0));
        assertTrue(tap(h, info, 1).contains(h.activity.getString(R.string.expertaccess)));
        assertEquals(1, prefs.getInt("IsExpertKey", 0));
        assertEquals(1, Global.getInstance().ExpertValue);
    }

    @Test
    public void helpOpensTheSupportPageAndIntroShowsThirteenSlidesThatSkipOrDoneClose() {
        AppHarness h = AppHarness.start();
        // Drains the intents sent at startup, such as Intro, so the next started intent is the one
        // the menu item sends.
        while (shadowOf(h.activity).getNextStartedActivity() != null) { }
        shadowOf(h.activity).clickMenuItem(R.id.menueItem_help);
        Intent help = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https", help.getData().getScheme());

        shadowOf(h.activity).clickMenuItem(R.id.menuItem_intro);
        Intent intro = shadowOf(h.activity).getNextStartedActivity();
        // A fresh IntroActivity is built from the same intent for each button, because the first
        // tap finishes its screen.
        for (int button : new int[]{R.id.skip, R.id.done}) {
            IntroActivity slides = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
            assertEquals(13, slides.getSlides().size());
            // Done is tapped on the last of the 13 slides, at index 12.
            if (button == R.id.done) slides.getPager().setCurrentItem(12);
            AppHarness.idle();
            slides.findViewById(button).performClick();
            assertTrue(slides.isFinishing());
        }
    }

    @Test
    public void reportBugForAnAdminEndsInItsGetLogErrorPathWhereLogcatCannotRun() {
        AppHarness h = AppHarness.start();
        // Eleven taps make the user an admin, which the Report bug item needs.
        tap(h, openInfo(h), 11);
        while (shadowOf(h.activity).getNextStartedActivity() != null) { }
        shadowOf(h.activity).clickMenuItem(R.id.menuItem_reportBug);
        boolean logged = false;
        // Logcat cannot run under Robolectric, so the item ends in its getLog error path. That
        // path leaves a log line under the MainActivity tag with an IOException attached.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity"))
            logged |= item.msg.equals("getLog failed") && item.throwable instanceof java.io.IOException;
        assertTrue(logged);
        // No intent is started afterwards, so this path sends nothing.
        assertNull(shadowOf(h.activity).getNextStartedActivity());
    }

    private static String refuse(AppHarness h, int code, String permission) {
        // Delivers a denial for one permission under the given request code. The screen answers
        // with a dialog, whose neutral button is tapped and whose message is returned.
        h.activity.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aRefusedPermissionIsExplainedAndAskedForAgain() {
        AppHarness h = AppHarness.start();
        String location = h.activity.getString(R.string.permission_localisation);
        // Refusing location under code 5 leads to a new request under code 2, and refusing that
        // one asks again under code 2.
        assertEquals(location, refuse(h, 5, Manifest.permission.ACCESS_COARSE_LOCATION));
        ShadowActivity.PermissionsRequest asked = shadowOf(h.activity).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        assertEquals(location, refuse(h, 2, Manifest.permission.ACCESS_COARSE_LOCATION));
        assertEquals(2, shadowOf(h.activity).getLastRequestedPermission().requestCode);

        // Bluetooth is explained with its own message and asked for again under code 3.
        assertEquals(h.activity.getString(R.string.permission_ble), refuse(h, 3, Manifest.permission.BLUETOOTH));
        asked = shadowOf(h.activity).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH}, asked.requestedPermissions);
    }

    @Before
    @After
    public void newProcess() {
        // Global's singleton can keep its state between tests in one JVM, so the
        // Bluetooth-activated flag is cleared before and after each test, as in a new process.
        Global.getInstance().setWasBTactivated(false);
    }

    @Test
    public void leavingKeepsBluetoothOnThatTheUserTurnedOnAndUnbindsTheService() {
        AppHarness h = AppHarness.start();
        // Bluetooth was already on when the app started, so leaving keeps it on. Both service
        // connections the screen made are unbound.
        h.controller.pause().stop().destroy();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(shadowOf(h.activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(2, shadowOf(h.activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void leavingTurnsOffTheBluetoothThatTheAppAskedFor() {
        // AppHarness starts with Bluetooth on; here it is off at the first start.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The screen is built without AppHarness, so Bluetooth is off when it is created and the
        // screen asks for it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> asked = new ArrayList<>();
        for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null; ) asked.add(i.getAction());
        assertTrue(asked.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        // Turned on here as if the user accepted. This is Bluetooth the app asked for, and
        // destroying the screen turns it off again.
        shadowOf(bluetooth).setEnabled(true);
        main.pause().stop().destroy();
        assertFalse(bluetooth.isEnabled());
    }
}
