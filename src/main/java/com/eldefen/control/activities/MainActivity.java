/*
 * Acts as the central screen of the app. It reads and updates private preferences at start-up,
 * loads device groups from the database and shows them in GroupControlFragment, starts and binds
 * the UART service, and sends a usage report in the background. Fragments are swapped by string
 * tag through inflateFragment, and that same tag later decides which fragment receives a device
 * reply. BLE scan results go to whichever search fragment is visible, and new devices are
 * connected through the service binder. Commands sent with ble_senddata are recorded in
 * CommunicationSendList so the UART broadcast receiver can match each reply to the request that
 * caused it; replies that don't match are routed by their leading characters. Sending and
 * connecting do nothing until onServiceBinded has stored the binder.
 */
package com.eldefen.control.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.eldefen.control.R;
import com.eldefen.control.adapters.SendJSON;
import com.eldefen.control.data.CommunicationSend;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.data.EldeFenGroup;
import com.eldefen.control.fragments.BLEEnvironmentFragment;
import com.eldefen.control.fragments.DeviceControlFragment;
import com.eldefen.control.fragments.DeviceSaveFragment;
import com.eldefen.control.fragments.DeviceSearchFragment;
import com.eldefen.control.fragments.DeviceSettingFragment;
import com.eldefen.control.fragments.ExperteCodeFragment;
import com.eldefen.control.fragments.GroupControlFragment;
import com.eldefen.control.fragments.IMainActivity;
import com.eldefen.control.library.profile.UARTInterface;
import com.eldefen.control.library.profile.UARTService;
import com.eldefen.control.library.profile.multiconnect.BleMulticonnectProfileService;
import com.eldefen.control.library.profile.multiconnect.BleMulticonnectProfileServiceReadyActivity;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.models.Global;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONObject;

/**
 * MainActivity:
 *
 * This class is a main Activity to control and manage EldeFen devices
 *
 * It is able to connect to more than one device at the same time.
 *
 */

public class MainActivity extends BleMulticonnectProfileServiceReadyActivity<UARTService.UARTBinder>
        implements IMainActivity, UARTInterface {
    /**
     * Set in onCreateOptionsMenu and again in onPrepareOptionsMenu. ble_scan and setMenuDefault
     * use it to switch between the main and search menu groups, so scanning needs the options menu
     * to exist already.
     */
    private Menu mMenu;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private ListView mGroupListView;

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Filled by initGroups from the database, plus one extra group for unassigned devices when
     * there are any. It is handed to GroupControlFragment as the "GroupList" argument in
     * onCreateView, onResume and setMainFragment.
     */
    protected ArrayList<EldeFenGroup> mheaterGroups;
    Global g;
    ViewPager viewPager;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private BluetoothManager bluetoothManager;
    /**
     * Static reference set to this activity at the start of onCreateView. getContext returns it,
     * and it is used to build dialogs and database handlers from background tasks and callbacks
     * that have no activity reference of their own.
     */
    private static Context context;
    public  Dialog dialog;
    /**
     * Counts taps on the info text. It is reset to 0 each time the info dialog opens. It passes
     * the thresholds 5, 10, 12 and 16 that unlock admin and then expert access.
     */
    private int adminclicks;
    private LocationManager locationManager;
    private String provider;
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * decide whether to explain and ask again.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 5;
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int PERMISSION_LOCATION = 2;
    private static final int PERMISSION_BLE = 3;
    private static final int PERMISSION_READ_FILE = 4;
    private static final int PERMISSION_WRITE_FILE = 4;

    private final String TAG = "MainActivity";
    private final String FirstStartKey = "FirstStartKey";
    private final String VersionNumberKey = "VersionNumberKey";
    private final String ShowAdvertisementKey = "ShowAdvertisementKey";
    private final String AdvertisementNumberKey = "AdvertisementNumberKey";
    private final String LastStartTimeKey = "LastStartTimeKey";
    private final String AdminPermissionKey = "AdminPermissionKey";
    private final String AdminLastSerialNumberKey = "AdminLastSerialNumberKey";
    private final String IsExpertKey = "IsExpertKey";
    /**
     * The process id as text, computed once. The bug report keeps only logcat lines containing
     * this string.
     */
    private static final String processId = Integer.toString(android.os.Process.myPid());

    /**
     * Permission level. It comes from the companion package's preferences when that package can be
     * opened, and otherwise from this app's own preferences. A value of 10 or more makes the
     * bug-report menu item visible, and the info-dialog tap sequence sets it to 10.
     */
    private int adminPermission;
    /**
     * Static and filled only when the companion package context is created. The value is read from
     * this activity's own preferences with default "000000".
     */
    static public String admin_lastSerialNumber;
    private UARTService.UARTBinder mServiceBinder;

    /**
     * Static count of open wait requests. enableWait adds one and disableWait removes one, and the
     * dialog is dismissed once the count is 0 or below. Example: two enableWait calls followed by
     * one disableWait leave the dialog up; the second disableWait takes the count to 0 and
     * dismisses it.
     */
    static int wait_counter = 0;

    public ProgressDialog mProgressDialog;

    /**
     * Returns the activity last stored by onCreateView, or null if no instance has been created
     * yet.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // Assigned before anything else because initGroups and the background report below reach
        // the activity through getContext.
        context = this;
        g = Global.getInstance();

        // Activity-private preferences. The editor is kept in a field and reused later by
        // ExpertValue_save, so the puts below are only written when commit runs.
        prefs = getPreferences(MODE_PRIVATE);
        editor = prefs.edit();
        // Initializes a Bluetooth adapter.
        bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // The default of true means a missing key counts as a first start; the intro activity is
        // launched on top of this one.
        if (prefs.getBoolean(FirstStartKey, true)) {
            // We show the intro or tutorial

            Intent introIntent = new Intent(this, IntroActivity.class);
            startActivity(introIntent);
            // On a first start the user is asked to turn Bluetooth on if there is no adapter or it
            // is off. askToEnableBluetooth also records that the app asked.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                askToEnableBluetooth();
            }

            //Store the next start of this Application to false
            editor.putBoolean(FirstStartKey, false);
        } else {
            // Start the normal application

            if (mheaterGroups != null && mheaterGroups.size() <= 2) {
                showSelectedDeviceGroup(0);
            }
        }

        // The stored version defaults to 1, so an install without the key takes this branch. It
        // assigns a drawable to each named device type in the database and then records 47.
        if (prefs.getInt(VersionNumberKey, 1) <= 47) {
            DatabaseHandler databaseHandler = new DatabaseHandler(this);
            databaseHandler.setDeviceTypeIcon("Heat Passion", R.drawable.ic_heatpassion);
            databaseHandler.setDeviceTypeIcon("Heat Tube", R.drawable.ic_heattube);
            databaseHandler.setDeviceTypeIcon("Heat Shine", R.drawable.ic_heatshine);
            databaseHandler.setDeviceTypeIcon("Heat Zone", R.drawable.ic_heatzone);
            databaseHandler.setDeviceTypeIcon("LED Tube", R.drawable.ic_ledtube);
            databaseHandler.setDeviceTypeIcon("LED Spot", R.drawable.ic_ledspot);

            editor.putInt(VersionNumberKey, 47);
        }

        // Opening another package's context throws when that package is not installed. The catch
        // then falls back to this app's own stored permission with default 0; when the package is
        // found, its stored value is used with default 2.
        Context otherContext;
        try {
            otherContext = createPackageContext("com.eldefen.keyapp", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences pref = otherContext.getSharedPreferences("EldeFenKeyPreference", Context.MODE_WORLD_READABLE);
            this.adminPermission = pref.getInt(AdminPermissionKey, 2);
            // Read from this activity's prefs, not from the companion package's pref object opened
            // above.
            admin_lastSerialNumber = prefs.getString(AdminLastSerialNumberKey, "000000");
            Log.i(TAG, "EldeFen Keyapp installed");
        } catch (Exception ex) {
            this.adminPermission = prefs.getInt(AdminPermissionKey, 0);
        }


        // The start time is stored on every creation. The single commit below also writes the
        // first-start flag and the version number queued above.
        long lastStarttimeMiliseconds = System.currentTimeMillis();

        editor.putLong(LastStartTimeKey, lastStarttimeMiliseconds);
        editor.commit();
        // Expert mode is kept in the shared Global instance so fragments can read it; default 0
        // means off.
        g.ExpertValue=prefs.getInt(IsExpertKey, 0);

        Log.d(TAG, "onCreate: Set Main Content");
        setContentView(R.layout.activity_main);

        // Groups must be loaded before the bundle is built, or GroupControlFragment would receive
        // a stale or null list.
        initGroups();


        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("GroupList", mheaterGroups);

        // Not added to the back stack, so the group list is the root screen and Back from it
        // leaves the activity.
        inflateFragment("GroupControlFragment",bundle,false);

        // Runtime permissions exist only from API 23. PERMISSION_GRANTED is 0 and
        // PERMISSION_DENIED is -1, so the sum is 0 only when both location permissions are held.
        // Example: fine granted (0) plus coarse denied (-1) gives -1, and both are requested.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) + checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
            // Storage access is requested with code PERMISSION_WRITE_FILE (4).
            // onRequestPermissionsResult has no case for 4, so that answer falls into the empty
            // default branch.
            if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_WRITE_FILE);
            }
        }

        // The service is started before it is bound, so it runs on its own; binding with flags 0
        // does not create it. The binder this activity uses arrives through onServiceBinded, not
        // through mServiceConnection.
        Intent intent = new Intent(this, UARTService.class);
        startService(intent);
        bindService(intent, mServiceConnection, 0);

        // Receives the UART RX broadcasts that carry device replies; it is unregistered at the
        // start of onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTReceive, makeGattUpdateIntentFilter());

        // Builds a usage report off the main thread: location, advertising ID, app version and
        // every stored device, posted as JSON. Any exception in the body is logged, and no report
        // is sent.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
               //Location detection for the Database

                    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    Criteria criteria = new Criteria();
                    // With enabledOnly set to false, the chosen provider may be one that is
                    // currently disabled; getLastKnownLocation then just returns its last fix or
                    // null.
                    provider = locationManager.getBestProvider(criteria, false);

                    // These zero and "0" defaults are what gets sent when location permission is
                    // missing or no last fix exists.
                    double lat=0;
                    double lng=0;
                    String country="0";
                    String city="0";
                    String state="0";
                    String zip="0";

                    // Only the coarse permission is checked before reading the last known
                    // location.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Location location = locationManager.getLastKnownLocation(provider);
                        if (location != null) {
                            Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                            // Asks for at most one address. An empty result makes get(0) throw,
                            // and the outer catch then ends the task without sending anything.
                            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            country=addresses.get(0).getCountryCode();
                            state=addresses.get(0).getAdminArea();
                            city=addresses.get(0).getLocality();
                            zip=addresses.get(0).getPostalCode();
                            lat=location.getLatitude();
                            lng=location.getLongitude();
                        }
                    }
                    String UID = null;
                    // If both catches below run, idInfo stays null and getId throws, so the outer
                    // catch ends the task before the report is built.
                    AdvertisingIdClient.Info idInfo = null;
                    try {
                        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                    } catch (IOException e) {
                        // Unrecoverable error connecting to Google Play services
                        Log.d(TAG, "AdvertisingIdClient: " + e);
                    } catch (Exception e) {
                        Log.d(TAG, "AdvertisingIdClient: " + e);
                    }

                    UID = idInfo.getId();
                    // Stored in the shared Global instance so other code can reuse the ID without
                    // repeating this blocking lookup.
                    Global.getInstance().UID=UID;
                    //create JSON to send
                    JSONObject main = new JSONObject();

                    main.put("uid",UID);
                    main.put("lat",lat);
                    main.put("lng",lng);
                    main.put("country",country);
                    main.put("state",state);
                    main.put("city",city);
                    main.put("zip", zip);
                    main.put("type", 1);
                    // The installed version name is read from the package manager at send time.
                    main.put("appversion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

                    DatabaseHandler db = new DatabaseHandler(context);
                    List<EldeFenDevice> allDevices= db.getAllDevices();

                    for(EldeFenDevice d : allDevices) {
                        JSONObject o = new JSONObject();
                        o.put("serial", d.getSerialNumber());
                        o.put("mac", d.getMacAddress());
                        o.put("type", d.getTypeId());
                        o.put("firmware", d.getFirmwarversion());
                        // accumulate stores a single object under "device" for one device and
                        // turns the value into an array from the second device on. With no stored
                        // devices the "device" key is absent.
                        main.accumulate("device", o);
                    }

                    // SendJSON receives the target address and the serialized body as its two
                    // arguments.
                    new SendJSON().execute("https://app.vendor.example/app_stat_insert.php",main.toString());
                    Log.i("MainActivity", "doInBackground: Send JSON DATA "+ main.toString());
                } catch (Exception e) {
                    Log.i("MainActivity", "Locationdetection: "+ e);
                }
                // The returned text is not used; onPostExecute does nothing.
                return "done";
            }

            @Override
            protected void onPostExecute(String res) {
            }
        }.execute();
    }


    /**
     * Repeats the start-up preference steps of onCreateView (intro on first start, icon migration,
     * companion-package permission, start time, expert flag). It does not ask for Bluetooth, and
     * it may also fetch and show an advertisement.
     */
    private void StartDialog() {

        prefs = getPreferences(MODE_PRIVATE);
        editor = prefs.edit();

        if (prefs.getBoolean(FirstStartKey, true)) {
            // We show the intro or tutorial

            Intent introIntent = new Intent(this, IntroActivity.class);
            startActivity(introIntent);

            //Store the next start of this Application to false
            editor.putBoolean(FirstStartKey, false);
        } else {

            // Start the normal application

            if (mheaterGroups != null && mheaterGroups.size() <= 2) {
                showSelectedDeviceGroup(0);
            }
        }

        if (prefs.getInt(VersionNumberKey, 1) <= 47) {
            DatabaseHandler databaseHandler = new DatabaseHandler(this);
            databaseHandler.setDeviceTypeIcon("Heat Passion", R.drawable.ic_heatpassion);
            databaseHandler.setDeviceTypeIcon("Heat Tube", R.drawable.ic_heattube);
            databaseHandler.setDeviceTypeIcon("Heat Shine", R.drawable.ic_heatshine);
            databaseHandler.setDeviceTypeIcon("Heat Zone", R.drawable.ic_heatzone);
            databaseHandler.setDeviceTypeIcon("LED Tube", R.drawable.ic_ledtube);
            databaseHandler.setDeviceTypeIcon("LED Spot", R.drawable.ic_ledspot);

            editor.putInt(VersionNumberKey, 47);
        }

        Context otherContext;
        try {
            otherContext = createPackageContext("com.eldefen.keyapp", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences pref = otherContext.getSharedPreferences("EldeFenKeyPreference", Context.MODE_WORLD_READABLE);
            this.adminPermission = pref.getInt(AdminPermissionKey, 2);
            // Read from this activity's own prefs, as in onCreateView.
            admin_lastSerialNumber = prefs.getString(AdminLastSerialNumberKey, "000000");
            Log.i("MainActivity", "EldeFen Keyapp installed");
        } catch (Exception ex) {
            this.adminPermission = prefs.getInt(AdminPermissionKey, 0);
        }


        long lastStarttimeMiliseconds = System.currentTimeMillis();
        // The default for getLong is the current time, so with no stored start time the difference
        // is 0 and no advertisement loads. It loads only when the stored start is at least
        // 1382400000 ms before now and ShowAdvertisementKey is true (default true).
        if (prefs.getLong(LastStartTimeKey, lastStarttimeMiliseconds) <= lastStarttimeMiliseconds - 1382400000 &&
                prefs.getBoolean(ShowAdvertisementKey, true)) {
            //Load Advertisement before
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // The number last stored is sent to the server, and the server answers with
                    // the next number to store.
                    int advertisementNumber = prefs.getInt(AdvertisementNumberKey, 0);
                    try {
                        Log.i("MainActivity", "try get new advertisement: " + advertisementNumber);

                        URL url = new URL("https://app.vendor.example/extremelinecontrol.php");

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        // A 15 s connect timeout and a 10 s read timeout; the request is a POST
                        // with a form-encoded body and no caching.
                        connection.setReadTimeout(10000);
                        connection.setConnectTimeout(15000);
                        connection.setRequestMethod("POST");
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);


                        // The body carries the stored number and the device language's display
                        // name, for example "AdvertismentNumber=3&Language=English".
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("AdvertismentNumber", Integer.toString(advertisementNumber))
                                .appendQueryParameter("Language", Locale.getDefault().getDisplayLanguage());

                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(builder.build().getEncodedQuery());

                        writer.flush();
                        writer.close();
                        os.close();

                        // getOutputStream has already opened the connection, so this call has no
                        // further effect.
                        connection.connect();

                        //Receive the response from the server

                        InputStreamReader in = new InputStreamReader(connection.getInputStream());
                        BufferedReader buff = new BufferedReader(in);

                        // Only the first line of the response is read.
                        String response = buff.readLine();
                        connection.disconnect();

                        // The text "NULL" means there is nothing to show. Otherwise the line is
                        // split on "<br/>": part 0 is the page to load and part 1 the next number.
                        // Example: "page<br/>7" shows page and puts 7. A reply without a separator
                        // makes index 1 throw, and the catch below skips the advertisement.
                        if (!response.equals("NULL")) {
                            final String advertisementLink = response.split("<br/>")[0];
                            // Only queued on the shared editor. It is persisted by whichever
                            // commit runs next, and that commit may happen before this background
                            // task gets here.
                            editor.putInt(AdvertisementNumberKey, Integer.parseInt(response.split("<br/>")[1]));

                            // The dialog and WebView must be created on the UI thread, so they are
                            // posted there from the background task.
                            runOnUiThread(new Runnable() {
                                String link = advertisementLink;

                                @Override
                                public void run() {
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                                    WebView wv = new WebView(context);
                                    wv.loadUrl(link);
                                    // Loading each clicked link in the same view and returning
                                    // true keeps navigation inside the dialog instead of opening
                                    // another app.
                                    wv.setWebViewClient(new WebViewClient() {
                                        @Override
                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                            view.loadUrl(url);

                                            return true;
                                        }
                                    });
                                    builder2.setView(wv)
                                            .setNegativeButton(getString(R.string.close),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                    builder2.show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any network or parsing failure skips the advertisement silently.
                        e.toString();
                    }
                    // When the number read at the start was 0, 1 is queued afterwards, replacing
                    // any number queued from the response above.
                    if (advertisementNumber == 0) {
                        editor.putInt(AdvertisementNumberKey, 1);
                    }
                    return null;
                }
            }.execute();
        }
        // Both puts are persisted by the commit below together with any queued first-start and
        // version changes.
        editor.putLong(LastStartTimeKey, lastStarttimeMiliseconds);
        g.ExpertValue=prefs.getInt(IsExpertKey, 0);
        editor.commit();
    }


    @Override
    protected void onResume() {
        super.onResume();
        this.setTitle(R.string.app_name);
        // Refreshes the list only when the group fragment is on screen. It writes the new groups
        // into the fragment's existing arguments bundle, which was created when the fragment was
        // inflated, so setGroupListView reads the updated list.
        Fragment groups = getSupportFragmentManager().findFragmentByTag("GroupControlFragment");
        if (groups != null && groups.isVisible()) {
            initGroups();
            groups.getArguments().putParcelableArrayList("GroupList", mheaterGroups);
            ((GroupControlFragment) groups).setGroupListView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so ble_scan and setMenuDefault can change item and group visibility later.
        mMenu=menu;
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, mMenu);

        // All admin, test and expert items start hidden. The bug-report item is shown only from
        // permission level 10 upwards.
        mMenu.findItem(R.id.menuItem_reportBug).setVisible(false);
        mMenu.findItem(R.id.menuItem_Administration).setVisible(false);
        mMenu.findItem(R.id.menuItem_AdminTest).setVisible(false);
        mMenu.findItem(R.id.menuItem_Expert).setVisible(false);

        if (this.adminPermission >= 10) mMenu.findItem(R.id.menuItem_reportBug).setVisible(true);
        mMenu.setGroupVisible(R.id.menuGroupMain, true);
        mMenu.setGroupVisible(R.id.menuGroupSearch, false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu. Because of that, admin access granted in the info
        // dialog shows the bug-report item the next time the menu opens, without recreating the
        // activity.
        mMenu=menu;

        mMenu.findItem(R.id.menuItem_Administration).setVisible(false);
        mMenu.findItem(R.id.menuItem_AdminTest).setVisible(false);
        mMenu.findItem(R.id.menuItem_Expert).setVisible(false);

        if (this.adminPermission < 10) {
            mMenu.findItem(R.id.menuItem_reportBug).setVisible(false);
        } else {
            mMenu.findItem(R.id.menuItem_reportBug).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                // Starts a scan limited to devices that advertise the UART service.
                this.ble_scan(true, true);
                return true;
            case R.id.stopScan:
                this.ble_scan_stop();
                return true;
            case R.id.menuItem_search_devices:
                inflateFragment("DeviceSearchFragment");
                return true;
            case R.id.menueItem_BLE_Test:
                inflateFragment("BLEEnvironmentFragment");
                return true;
            case R.id.menuItem_manage_groups:
                prepareAndShowActivity(ManageGroupsActivity.class);
                return true;
            case R.id.menuItem_info:
                // The static context is this activity, so the dialog belongs to it.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                builder.setTitle(R.string.str_info);

                final TextView textView = new TextView(this);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                String appversion;
                try {
                    appversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception e) {
                    appversion = "???";
                    Log.e("MainActivity", "cannot get appversion");
                }
                // Reset each time the dialog opens, so the unlock sequence must be tapped within a
                // single dialog.
                adminclicks = 0;
                textView.setText(Html.fromHtml("<br><b>EldeFen Control Version: " + appversion + "</b></br>"));
                textView.append(Html.fromHtml(getString(R.string.str_info_content)));
                // Repeated clicks on the info text unlock the admin and expert functions
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trace from 0: taps 1 to 5 only count. Taps 6 to 10 show a countdown of
                        // 10 minus the count, that is 5, 4, 3, 2 and 1. Tap 11 grants admin level
                        // 10. Taps 12 and 13 only count. Taps 14 to 16 show 16 minus the count,
                        // that is 3, 2 and 1. Tap 17 enables expert mode. The count is not raised
                        // after that, so later taps repeat the expert branch.
                        if (adminclicks < 5) {
                            adminclicks++;
                        } else if (adminclicks <= 9) {
                            final Snackbar sm = Snackbar.make(findViewById(R.id.main_container), getString(R.string.aditionalfunctionclick) + (10 - adminclicks), Snackbar.LENGTH_SHORT).setAction("Action", null);
                            sm.show();
                            adminclicks++;
                            // Re-shows the snackbar every 500 ms and dismisses it after 1000 ms,
                            // so each countdown hint stays up for about one second.
                            new CountDownTimer(1000, 500) {

                                public void onTick(long millisUntilFinished) {
                                    sm.show();
                                }

                                public void onFinish() {
                                    sm.dismiss();
                                }
                            }.start();
                        } else if (adminclicks == 10) {
                            // Stored only in this app's own preferences; the companion package's
                            // value is not changed. onPrepareOptionsMenu uses the new level when
                            // the menu next opens.
                            adminPermission = 10;

                            prefs = getPreferences(MODE_PRIVATE);
                            Snackbar.make(findViewById(R.id.main_container), getString(R.string.aditionalfunctionacces), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            editor = prefs.edit();
                            editor.putInt(AdminPermissionKey, adminPermission);
                            editor.commit();
                            adminclicks++;
                        } else if (adminclicks > 10 && adminclicks <= 12) {
                            adminclicks++;
                        }else if (adminclicks > 12 && adminclicks <= 15) {
                            final Snackbar sm = Snackbar.make(findViewById(R.id.main_container), getString(R.string.expertclick) + (16 - adminclicks), Snackbar.LENGTH_SHORT).setAction("Action", null);
                            sm.show();
                            adminclicks++;
                            new CountDownTimer(1000, 500) {

                                public void onTick(long millisUntilFinished) {
                                    sm.show();
                                }

                                public void onFinish() {
                                    sm.dismiss();
                                }
                            }.start();
                        }else if (adminclicks == 16) {
                            prefs = getPreferences(MODE_PRIVATE);
                            Snackbar.make(findViewById(R.id.main_container), getString(R.string.expertaccess), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            editor = prefs.edit();
                            // Persisted and also pushed into Global so fragments see expert mode
                            // at once.
                            editor.putInt(IsExpertKey, 1);
                            g.ExpertValue=1;
                            editor.commit();
                        }
                    }
                });
                builder.setView(textView);
                builder.setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                builder.show();
                return true;
            case R.id.menueItem_help:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/category/support/"));
                startActivity(browserIntent);
                return true;
            case R.id.menuItem_reportBug:
                // Collects build and device details, then the last 10000 logcat lines filtered to
                // this process. It writes them to a log file in the external cache directory and
                // offers that file to an email app.
                StringBuilder output = new StringBuilder();
                output.append("Debug-infos:");
                output.append(System.lineSeparator());
                output.append(" OS Unix-Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
                output.append(System.lineSeparator());
                output.append(" OS API Level: " + android.os.Build.VERSION.SDK_INT);
                output.append(System.lineSeparator());
                output.append(" Device: " + android.os.Build.DEVICE);
                output.append(System.lineSeparator());
                output.append(" Model (and Product): " + android.os.Build.BRAND + " " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")");
                output.append(System.lineSeparator());
                output.append(" App-Name, App-Version, Type: " + getPackageName() + ", 2.1.52.0, release");
                output.append(System.lineSeparator());
                output.append(" ROM-Info " + android.os.Build.DISPLAY);
                output.append(System.lineSeparator());
                Process process;
                try {
                    // logcat -t prints the most recent lines and exits, so the read loop below
                    // ends when the output ends.
                    String[] command = {"logcat", "-t", "10000"};
                    process = Runtime.getRuntime().exec(command);

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        // A line is kept when its text contains the pid string anywhere.
                        if (line.contains(processId)) {
                            output.append(System.lineSeparator());
                            output.append(line);
                        }
                    }
                    bufferedReader.close();
                    process.destroy();
                    try {
                        //make log file

                        File testFile = new File(this.getBaseContext().getExternalCacheDir().getPath() + "/logFile-extremelinecontrol.log");
                        FileWriter fileWriter = new FileWriter(testFile);
                        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                        bufferedWriter.write(output.toString());

                        bufferedWriter.close();

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
// The intent does not have a URI, so declare the "text/plain" MIME type
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreports@vendor.example"}); // recipients
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug Report EldeFen Control");

                        // The log is attached as a file URI in the send intent.
                        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(testFile));
                        emailIntent.setType("text/plain");

                        // Replacing the VM policy with an empty one removes StrictMode's file-URI
                        // exposure check. On API 24 and later that check would otherwise stop the
                        // file URI above from being passed to the email app.
                        StrictMode.VmPolicy.Builder builder1 = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder1.build());
                        startActivity(Intent.createChooser(emailIntent, "Send " + getString(R.string.str_reportBug) + " via email"));
                    } catch (ActivityNotFoundException ex) {

                        // Shown when no app can handle the send intent; an IOException from logcat
                        // or the file goes to the outer catch and is only logged.
                        Snackbar.make(findViewById(R.id.main_container), "There are no email clients installed.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                } catch (IOException e) {

                    Log.e("MainActivity", "getLog failed", e);
                }
                return true;
            case R.id.menuItem_intro:
                Intent introIntent = new Intent(this, IntroActivity.class);
                startActivity(introIntent);
                return true;
            case R.id.menuItem_AdminTest:
                // These two admin items only report that the function is not active.
                Snackbar.make(findViewById(R.id.main_container), "Admin Test is not activated.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                return true;
            case R.id.menuItem_Administration:
                Snackbar.make(findViewById(R.id.main_container), "Admin Search is not activated.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                return true;
            case R.id.menuItem_Expert:
                this.inflateFragment("ExperteCodeFragment");
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This method should be called after a heater group is selected and expands the group such
     * that one can see all the devices of the selected heater group
     */
    private void showSelectedDeviceGroup(int position) {
        // position must be a valid index into mheaterGroups. The selected group is passed whole as
        // the "EldeFenGroup" extra, and the slide animation replaces the default transition.
        Intent deviceControlAct;
        deviceControlAct = new Intent(this, ControlDevicesActivity.class);

        deviceControlAct.putExtra("EldeFenGroup", mheaterGroups.get(position));
        startActivity(deviceControlAct);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Opens the given activity without extras.
     */
    private void prepareAndShowActivity(Class activity) {
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTReceive);
        super.onDestroy();

        // Bluetooth is switched off on exit only when this app asked for it to be enabled. The
        // flag is set when the prompt is launched, whatever the user answered.
        if (Global.getInstance().getWasBTactivated()) {
            BluetoothManager mNewBTManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mNewBTAdapter = mNewBTManager.getAdapter();
            mNewBTAdapter.disable();
        }
        // Matches the bindService call in onCreateView; the started service is not stopped here.
        unbindService(mServiceConnection);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Asks the user to enable Bluetooth and remembers that the app requested it.
     */
    private void askToEnableBluetooth() {

        // Shows the system prompt to turn Bluetooth on.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

        // Set as soon as the prompt starts; onDestroy reads this flag to decide whether to disable
        // the adapter.
        g.setWasBTactivated(true);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For the BLE and location codes, a denied or cancelled request opens a dialog whose OK
        // asks again, so the user sees the explanation after each denial.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // The result is read into a local and nothing further is done for this code.
                    int BLEresult = grantResults[0];
                }
                return;
            }
            case PERMISSION_BLE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(this.getText(R.string.permission));
                    alertDialog.setMessage(this.getText(R.string.permission_ble));

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH}, PERMISSION_BLE);
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                return;
            }

            case PERMISSION_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(this.getText(R.string.permission));
                    alertDialog.setMessage(this.getText(R.string.permission_localisation));

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            PERMISSION_LOCATION);
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                return;
            }

            // The start-up request for both location permissions asks again for coarse location
            // only, under PERMISSION_LOCATION. A second denial is therefore handled by the case
            // above. This case then falls through into the empty default.
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(this.getText(R.string.permission));
                    alertDialog.setMessage(this.getText(R.string.permission_localisation));

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_LOCATION);
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
            default: {

            }

        }


    }

    public void setViewPager(int fragmentNumber) {
        viewPager.setCurrentItem(fragmentNumber);
    }

    /**
     * Replaces whatever is in main_container. The tag given here is what findFragmentByTag later
     * uses to route scan results and device replies, so it must match the names checked in those
     * places. With addTobackStack, Back restores the previous fragment.
     */
    public void doFragmentTransaction(Fragment frag, String tag, boolean addTobackStack, Bundle args) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (args != null) {
            frag.setArguments(args);
        }
        fragmentTransaction.replace(R.id.main_container, frag, tag);
        if (addTobackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void setToolbarTitle(String s) {
        setTitle(s);
    }

    @Override
    public void inflateFragment(String fragment) {
        inflateFragment(fragment, null);
    }

    @Override
    public void inflateFragment(String fragment, Bundle args) {
        inflateFragment(fragment, args, true);
    }

    /**
     * Maps a tag name to a new fragment instance and uses the same name as its transaction tag. An
     * unknown name leaves fg null, and nothing happens.
     */
    @Override
    public void inflateFragment(String fragment, Bundle args, boolean addToBackStack) {
        Log.i(TAG, "inflateFragment: " + fragment);
        Fragment fg = null;
        if (fragment.equals("GroupControlFragment")) {
            fg = new GroupControlFragment();
        } else if (fragment.equals("DeviceControlFragment")) {
            fg = new DeviceControlFragment();
        } else if (fragment.equals("DeviceSettingFragment")) {
            fg = new DeviceSettingFragment();
        } else if (fragment.equals("DeviceSearchFragment")) {
            fg = new DeviceSearchFragment();
        } else if (fragment.equals("DeviceSaveFragment")) {
            fg = new DeviceSaveFragment();
        } else if (fragment.equals("ExperteCodeFragment")) {
            fg = new ExperteCodeFragment();
        } else if (fragment.equals("BLEEnvironmentFragment")) {
            fg = new BLEEnvironmentFragment();
        }


        if (fg != null) {
            fg.setArguments(args);

            doFragmentTransaction(fg, fragment, addToBackStack, args);
        }
    }

    @Override
    public void enableWait() {
        // Every call is counted, but a new dialog is built only when none is showing, so nested
        // waits share one dialog.
        wait_counter++;
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(MainActivity.context);
            mProgressDialog.setMessage(getString(R.string.wait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }
    }

    @Override
    public void disableWait() {
        // Calling this with no dialog created makes dismiss throw, and the catch just logs it.
        // Example of an extra call: count 0 becomes -1; the next enableWait makes it 0 and shows a
        // dialog, and the next disableWait (-1) dismisses it.
        wait_counter--;
        if (wait_counter <= 0) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                Log.d(TAG, "disableWait: " + e);
            }
        }
    }


    @Override
    public void setMainFragment() {
        Log.i(TAG, "setMainFragment");
        FragmentManager fm = getSupportFragmentManager();
        // Popping with a null name and the inclusive flag clears the whole back stack before the
        // group list is shown again.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("GroupList", mheaterGroups);
        // Unlike in onCreateView, this group fragment is added to the back stack.
        inflateFragment("GroupControlFragment", bundle,true);
        this.setTitle(R.string.app_name);

    }

    @Override
    public void ble_scan(final boolean enable,boolean bCheckUUID) {
        try {
            // Low-latency mode with a report delay of 0 delivers each result through onScanResult
            // instead of in batches. Hardware filtering is off, so the UUID filter is applied in
            // software.
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            if (enable) {
                mScanning = true;

                //set up filter and scan settings
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0L)
                        .setUseHardwareFilteringIfSupported(false)
                        .build();

                List<ScanFilter> filters = new ArrayList<>();

                // Limits results to devices advertising the UART service UUID; without it every
                // nearby BLE device is reported.
                if (bCheckUUID) {
                    //filter for UART
                    ParcelUuid uuid = new ParcelUuid(UUID
                            .fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                    ScanFilter scanFilter = new ScanFilter.Builder()
                            .setServiceUuid(uuid)
                            .build();
                    filters.add(scanFilter);
                }

                scanner.startScan(filters, settings, scanCallback);

                // Switches the menu to the search group with the stop button and progress shown.
                // mMenu must already be set, or the exception path below runs.
                mMenu.setGroupVisible(R.id.menuGroupMain, false);
                mMenu.setGroupVisible(R.id.menuGroupSearch, true);

                mMenu.findItem(R.id.stopScan).setVisible(true);
                mMenu.findItem(R.id.refresh).setVisible(false);
                mMenu.findItem(R.id.SearchProgress).setVisible(true);
            } else {
                mScanning = false;
                scanner.stopScan(scanCallback);
                // The menu reset is posted to the UI thread because this path is also reached from
                // scan callbacks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mMenu.findItem(R.id.stopScan).setVisible(false);
                                    mMenu.findItem(R.id.refresh).setVisible(true);
                                    mMenu.findItem(R.id.SearchProgress).setVisible(false);
                                } catch (Exception e) {
                                    Log.i(TAG, "Reset BLE-Search Menu: ", e);
                                }
                            }
                        });
                    }
                });

            }
        } catch (Exception e) {
            // Any failure starting or stopping the scan ends here and is shown as a no-BLE-device
            // message.
            Log.e(TAG, "ble_scan: ", e);
            Snackbar.make(findViewById(R.id.main_container), R.string.noBLEdevice, Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    //Stops scanning by calling ble_scan with enable set to false
    private void ble_scan_stop() {
        // The UUID flag has no effect when stopping.
        ble_scan(false,true);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Log.i(TAG, "onDeviceConnected: "+device.getAddress());
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        Log.i(TAG, "onDeviceDisconnected: "+device.getAddress());
    }




    @Override
    public void ble_createClients(ArrayList<String> macAddress) {
        // Does nothing while no binder is bound. Each MAC is turned into a device and handed to
        // the service to connect; an invalid MAC string makes getRemoteDevice throw.
        if (mServiceBinder != null) {
            for (String mac : macAddress) {
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
                if (device != null) {
                    mServiceBinder.connect(device);
                }
            }
        }
    }

    @Override
    public void ble_disconnect() {
    }

    @Override
    protected void onServiceBinded(UARTService.UARTBinder binder) {
        // From here on, send, connect and ble_createClients reach the service through this binder.
        this.mServiceBinder = binder;
    }

    @Override
    protected void onServiceUnbinded() {
        // Cleared so later sends and client creation are skipped instead of using a dead binder.
        mServiceBinder = null;
    }

    /**
     * Each result is handled on the UI thread. Devices already in the database are ignored. When
     * the search fragment is visible, a device it does not yet list is connected through the
     * service; the environment fragment only lists devices. The result and its RSSI go to
     * whichever of the two is visible. If neither is visible, the scan is stopped.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DatabaseHandler dh = new DatabaseHandler(context);
                            // Skipping known MAC addresses keeps saved devices out of the search
                            // and environment lists.
                            if (dh.isDevice(result.getDevice().getAddress())==false) {
                                Fragment searchFragment = getSupportFragmentManager().findFragmentByTag("DeviceSearchFragment");
                                Fragment environmentFragment = getSupportFragmentManager().findFragmentByTag("BLEEnvironmentFragment");

                                if (searchFragment != null && searchFragment.isVisible()) {
                                    boolean isContaining = ((DeviceSearchFragment) searchFragment).deviceContains(result.getDevice());
                                    if (!isContaining) {
                                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(result.getDevice().getAddress());
                                        mServiceBinder.connect(device);
                                    }
                                } else if (environmentFragment != null && environmentFragment.isVisible()) {
                                    boolean isContaining = ((BLEEnvironmentFragment) environmentFragment).deviceContains(result.getDevice());
                                    if (!isContaining) {
                                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(result.getDevice().getAddress());
                                    }
                                }

                                if (searchFragment != null && searchFragment.isVisible()) {
                                    ((DeviceSearchFragment) searchFragment).addScanresult(result.getDevice(), result.getRssi());
                                }
                                else if (environmentFragment != null && environmentFragment.isVisible()) {
                                    ((BLEEnvironmentFragment) environmentFragment).addScanresult(result.getDevice(),result.getRssi());
                                }
                                else {
                                    ble_scan_stop();
                                }
                            }

                            // Closed on every path, including when the device was already known.
                            dh.close();
                        }
                    });
                }
            });

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            //ignore
        }

        @Override
        public void onScanFailed(int errorCode) {
            //ignore
        }
    };

    @Override
    protected Class<? extends BleMulticonnectProfileService> getServiceClass() {
        Log.i(TAG, "getServiceClass: ");
        return UARTService.class;
    }

    /**
     * UUID.fromString ignores case, so this is the same UUID as the lowercase one used in the scan
     * filter.
     */
    @Override
    protected UUID getFilterUUID() {
        return UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    }

    /**
     * Used only to bind and unbind the service; both callbacks do nothing, because the binder is
     * stored in onServiceBinded.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public void send(String text, String mac) {
        Log.i(TAG, "send: "+text);
        // The text is dropped when no binder is bound; there is no queue.
        if(mServiceBinder!=null) {
            mServiceBinder.send(text, mac);
        }
    }
    @Override
    public void send(byte[] text, String mac) {
        // Commands starting with STA or STM are cut to their first four bytes. Example: "STA1xyz"
        // is sent as "STA1". If the array is shorter than four bytes, copyOfRange pads the end
        // with zero bytes.
        byte[] data;
        String seddata=new String(text);
        // STA and STM commands are cut to their first four bytes
        if (seddata.startsWith("STA") || seddata.startsWith("STM")){
            data = Arrays.copyOfRange(text, 0, 4);
        } else {
            data = text;
        }
        Log.i(TAG, "send: "+new String (data));

        if(mServiceBinder!=null) {
            mServiceBinder.send(data, mac);
        }
    }

    @Override
    public void ble_senddata(String data, String mac, String Tag) {
        // The request is recorded before sending so the receiver can match the reply to it and
        // find which fragment tag asked.
        CommunicationSend request= new CommunicationSend(data,mac,Tag);
        CommunicationSendList.add(request);
        send(data, mac);
        Log.d(TAG, "ble_senddata: data=" + data + " requestTAG: " + Tag + " MAC: " + mac);
    }

    @Override
    public void ble_senddata(byte[] data, String mac, String Tag) {
        // Same as the text overload, but it logs before sending.
        CommunicationSend request= new CommunicationSend(data,mac,Tag);
        CommunicationSendList.add(request);
        Log.d(TAG, "ble_senddata: data=" + new String(data) + " requestTAG: " + Tag + " MAC: " + mac);
        send(data, mac);
    }

    /**
     * Pending requests in send order. The receiver finds replies in it through CommunicationSend's
     * equals, using a reply object whose tag is the string "null". Entries are removed only when a
     * matched reply is marked handled.
     */
    ArrayList<CommunicationSend> CommunicationSendList = new ArrayList<>();

    public final BroadcastReceiver UARTReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the UART RX action is registered for this receiver, through
            // makeGattUpdateIntentFilter.
            final String action = intent.getAction();

            if (action.equals("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX")) {

                // The raw reply bytes and the sending device come from intent extras; the MAC
                // identifies which connected device answered.
                byte[] data = intent.getByteArrayExtra("no.nordicsemi.android.nrftoolbox.uart.EXTRA_DATA");
                final BluetoothDevice device = intent.getParcelableExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE");
                String mac = device.getAddress();

                try {
                    String datastring = new String(data, "UTF-8");

                    CommunicationSend reply= new CommunicationSend(datastring,mac,"null");

                    Log.d(TAG, "ble_receivedata: data=" + datastring +                                                         " MAC: " + mac);

                    boolean handle = false;
                    int index = -1;

                    // When several pending requests match, lastIndexOf picks the newest. Example:
                    // two matching requests at indexes 2 and 5 give index 5, so the later
                    // requester gets the reply.
                    if (CommunicationSendList.contains(reply)) {
                        //get entry with greatest index
                        index = CommunicationSendList.lastIndexOf(reply);
                        String tag = CommunicationSendList.get(index).getRequestFragmentTAG();
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                        // The reply goes to the requesting fragment only if it is still on screen;
                        // otherwise handle stays false and the prefix rules below apply.
                        if (fragment != null && fragment.isVisible()) {

                        switch (tag) {
                            case "DeviceSearchFragment":
                                handle =  ((DeviceSearchFragment) fragment).handleDataResult(data, mac);
                                break;
                            case "DeviceSaveFragment":
                                handle =  ((DeviceSaveFragment) fragment).handleDataResult(data,mac);
                                break;
                            case "DeviceControlFragment":
                                handle =  ((DeviceControlFragment) fragment).handleDataResult(data,mac);
                                break;
                            case "DeviceSettingFragment":
                                handle =  ((DeviceSettingFragment) fragment).handleDataResult(data,mac);
                                break;
                            default:
                                break;
                        }
                        }
                    }

                    if (!handle) {

                        // Fallback for replies nobody claimed: text starting with H, A, F or GTS
                        // goes to the visible DeviceControlFragment.
                        if (datastring.startsWith("H") || (datastring.startsWith("A")|| datastring.startsWith("F")|| datastring.startsWith("GTS"))) {
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag("DeviceControlFragment");
                            if (fragment != null && fragment.isVisible()) {
                                ((DeviceControlFragment)fragment).handleDataResult(data,mac);
                                handle = true;
                            }
                        }
                        // RTC replies are marked handled without further processing.
                        if (datastring.startsWith("RTC") || (datastring.startsWith("RTC")&& datastring.contains("P"))) {
                            handle = true;
                        }
                        // Everything after the three-letter prefix is stored as the firmware of
                        // the device with this MAC. Example: "GAV1.2" stores "1.2".
                        if (datastring.startsWith("GAV")) {
                            DatabaseHandler dh = new DatabaseHandler(getContext());
                            dh.setDeviceFirmware(datastring.substring(3),mac);
                            handle = true;
                        }
                    }
                    // The request entry is removed only when the reply was handled and a matching
                    // request existed; unhandled requests stay pending.
                    if (handle && index!=-1) {
                        CommunicationSendList.remove(index);
                    }
                } catch (Exception e) {
                    // Decoding or routing errors are logged, and the broadcast is dropped.
                    Log.e(TAG, e.toString());
                }
            }

            if (action.equals("com.eldefen.control.DEVICE_DOES_NOT_SUPPORT_UART")){
            }
        }
    };



    @Override
    protected int getAboutTextId() {
        return R.string.str_info_content;
    }

    public void setMenuDefault(){
        // Guarded because this can be called before the options menu has been created.
        if (mMenu!=null){
        mMenu.setGroupVisible(R.id.menuGroupMain,true);
        mMenu.setGroupVisible(R.id.menuGroupSearch,false);}
    }

    public void initGroups() {
        DatabaseHandler db = new DatabaseHandler(getContext());
        // Rebuilds the list from the database on each call, replacing the previous list.
        mheaterGroups = db.getAllGroups();
        ArrayList<EldeFenDevice> devices = db.getAllUnassignedDevices();
        // Adds a pseudo-group for devices without a group, given the id size + 1, unless the list
        // already holds one equal to a group built from that name. Example: three stored groups
        // give the extra group id 4.
        if (devices.size()!=0) {
            EldeFenGroup uGroup = new EldeFenGroup(getString(R.string.unassigned_devices_group_name));
            if (!mheaterGroups.contains(uGroup)) {
                EldeFenGroup group = new EldeFenGroup(mheaterGroups.size() + 1, getString(R.string.unassigned_devices_group_name));
                mheaterGroups.add(group);
            }
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only this action reaches UARTReceive.
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX");
        return intentFilter;
    }

    @Override
    public void TimerChanged() {
        // Passes a timer change to the settings fragment only while it is on screen; otherwise the
        // change is not forwarded.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("DeviceSettingFragment");
        if (fragment != null && fragment.isVisible()) {
            ((DeviceSettingFragment) fragment).onTimerSettingChanged();
        }
    }


    @Override
    public void ExpertValue_save() {
        // Uses the editor kept in the field, so it persists the current Global value under
        // IsExpertKey.
        editor.putInt(IsExpertKey, g.ExpertValue);
        editor.commit();
    }
}
