/*
 * Scans for Bluetooth LE devices, lists each with its latest signal strength and serial number,
 * and lets a tap send a command to a device. Creating the options menu starts both the list and
 * the scan. The scan stops after the scan period, on pause, on a tap or on destroy. Scan results
 * go through addDevice into the shared deviceList and devRssiValues, which the inner adapter
 * renders. Binding a row connects the service held by Global to that device and, while its serial
 * is unknown, asks for it; the reply comes back through TestBLEReceiver, which stores the serial
 * and refreshes the rows.
 */
package com.eldefen.control.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eldefen.control.R;
import com.eldefen.control.data.DeviceModelSearch;
import com.eldefen.control.library.profile.UARTService;
import com.eldefen.control.models.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceAdminTestActivity extends AppCompatActivity{
    public final static String TAG = "DeviceAdminTestAct";
    /**
     * Scan window in milliseconds, so 60000 gives one minute.
     */
    private static final long SCAN_PERIOD = 60000;
    private Handler mHandler;
    /**
     * True from the start of a scan until it is stopped. A tap and onDestroy read it to decide
     * whether to stop the scan.
     */
    private boolean mScanning;
    private ListView mListView;
    private BluetoothAdapter mBluetoothAdapter;
    private volatile int pending_byte;

    Menu currentMenu;
    private Context mContext;
    MenuItem SearchProgressItem;
    List<DeviceModelSearch> deviceList;
    /**
     * Latest RSSI per device address. addDevice writes it before adding a device to the list, so
     * every listed device has an entry when its row is bound.
     */
    Map<String, Integer> devRssiValues;
    private DeviceAdapter deviceAdapter;
    private Global g;
    private ServiceConnection onService = null;

    private final int REQUEST_ENABLE_BT = 1;
    private final int SAVE_DEVICE_REQUEST = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_search);
        mContext=this.getBaseContext();

        Log.d(TAG, "onCreate");

        mHandler = new Handler();

        // Check for BLE support
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "Phone do not Support BLE " + "Phone: " + Build.MODEL);
            Toast.makeText(this, R.string.noBLEdevice, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();


        Log.d(TAG, "Binding Service");
        Intent bindIntent = new Intent( DeviceAdminTestActivity.this, UARTService.class );

        g = Global.getInstance();
    }

    private void populateList() {
        /* Initialize device list container */
        Log.d(TAG, "populateList");
        // Fresh containers on each call, and the adapter below shares this same list object, so
        // anything addDevice adds appears after notifyDataSetChanged.
        deviceList = new ArrayList<DeviceModelSearch>();
        devRssiValues = new HashMap<>();

        mListView = (ListView) findViewById(R.id.listViewNewDevices);

        deviceAdapter = new DeviceAdapter(this, deviceList);
        mListView.setAdapter(deviceAdapter);
        scanLeDevice(true);

    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // With Bluetooth off no scan starts here. onActivityResult starts it once the user
            // turns Bluetooth on.
            if( !mBluetoothAdapter.isEnabled() ){
                askToEnableBluetooth();
            }else{
                /* When this method is called, scanning is enabled for a predefined period of time.
                   After that time, update the menu options accordingly. */
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        SearchProgressItem.setVisible(false);
                    }
                }, SCAN_PERIOD);
                mScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                // SearchProgressItem is set in onCreateOptionsMenu, which is the only caller of
                // populateList and therefore of the first scan.
                SearchProgressItem.setVisible(true);
            }
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            SearchProgressItem.setVisible(false);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Scan callbacks are moved onto the UI thread before the list and
                            // adapter are touched.
                            addDevice(device,rssi);
                        }}
                    );
                }
            });
        }
    };

    private void addDevice(BluetoothDevice device,int rssi) {
        boolean deviceFound = false;

        // Devices are matched by address. A device seen again only updates its RSSI entry, and its
        // list entry keeps the RSSI it was created with.
        for(DeviceModelSearch listDev:deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        devRssiValues.put(device.getAddress(),rssi);
        if (!deviceFound) deviceList.add(new DeviceModelSearch(device, rssi));
        deviceAdapter.notifyDataSetChanged();
    }

    private void askToEnableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        g.setWasBTactivated(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth was enabled: the scan that asked for it starts now.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) scanLeDevice(true);
    }

////////////////////////////////////////////////////////////////////////////
////Class for creating a representation of the object in the list in GUI///
////////////////////////////////////////////////////////////////////////////

    protected class ViewHolder {
        TextView tvname, tvadd, tvrssi, tvsn;

        /**
         * The overlay's visibility is the row's on/off state: a tap reads it to pick the command
         * byte, then flips it.
         */
        ImageView IsOnImagerOverlay;

        /**
         * Set each time the row is bound, to the device at the row's position.
         */
        DeviceModelSearch device;
    }

////////////////////////////////////////////////////////////////////////////
///////////////Class for creating the list in GUI///////////////////////
////////////////////////////////////////////////////////////////////////////
    class DeviceAdapter extends BaseAdapter {
        Context context;
        List<DeviceModelSearch> devices;
        LayoutInflater inflater;

        /**
         * Keeps the caller's list by reference rather than copying it, so it always shows
         * deviceList as it currently is.
         */
        public DeviceAdapter(Context context, List<DeviceModelSearch> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewGroup row = (ViewGroup) view;
            ViewHolder holder = null;
            // A recycled row already carries its holder in its tag, so only the device is rebound.
            // A new row is inflated and its views are looked up once.
            if(row != null) {
                holder = (ViewHolder) row.getTag();
                holder.device = devices.get(position);
            }
            else {
                row = (ViewGroup) inflater.inflate(R.layout.item_device_search, null);
                holder = new ViewHolder();
                holder.tvadd = (TextView) row.findViewById(R.id.textView_deviceMac);
                holder.tvname = (TextView) row.findViewById(R.id.textView_deviceName);
                holder.tvrssi = (TextView) row.findViewById(R.id.textView_deviceRssi);
                holder.tvsn = (TextView) row.findViewById(R.id.textViewListItem_SnValue);
                holder.IsOnImagerOverlay = (ImageView) row.findViewById(R.id.imageView_isOnOverlay);
                holder.device = devices.get(position);
                row.setTag(holder);
            }

            ////////Onclick stuff/////////////
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mScanning) {
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }


                    // Registers for status replies before the command is sent, so a reply is not
                    // missed.
                    LocalBroadcastManager.getInstance(mContext).registerReceiver(TestBLEReceiver, makeGattUpdateIntentFilter());


                    ViewGroup row = (ViewGroup) view;
                    ViewHolder holder = null;
                    if(row != null) {
                        holder = (ViewHolder) row.getTag();
                    }
                    else {
                        row = (ViewGroup) inflater.inflate(R.layout.item_device_search, null);
                        holder = new ViewHolder();
                        holder.tvadd = (TextView) row.findViewById(R.id.textView_deviceMac);
                        holder.tvname = (TextView) row.findViewById(R.id.textView_deviceName);
                        holder.tvrssi = (TextView) row.findViewById(R.id.textView_deviceRssi);
                        holder.device = devices.get(position);
                        row.setTag(holder);
                    }

                    g = Global.getInstance();
                    // Connects to the device at the tapped position, then sends the letters S, H,
                    // L and one level byte. If the overlay was visible the byte is 0x00 and the
                    // overlay is hidden; otherwise the byte is 56 and the overlay is shown.
                    g.gService.connect(deviceList.get(position).getAddress());
                    byte[] command = new byte[4];
                    command[0] = 'S';
                    command[1] = 'H';
                    command[2] = 'L';
                    if(holder.IsOnImagerOverlay.getVisibility() == View.VISIBLE) {
                        command[3] = 0x00;
                        holder.IsOnImagerOverlay.setVisibility(View.INVISIBLE);
                    }
                    else {
                        command[3] = 56;
                        holder.IsOnImagerOverlay.setVisibility(View.VISIBLE);

                    }
                    g.gService.writeData(command);
                }
            });



            //get the rssi value with the device and set in text view
            byte rssi_value = (byte) devRssiValues.get(holder.device.getAddress()).intValue();
            if(rssi_value!=0)
                holder.tvrssi.setText(String.valueOf(rssi_value));
            /////////////////////////////////////////////////////////

            LocalBroadcastManager.getInstance(mContext).registerReceiver(TestBLEReceiver, makeGattUpdateIntentFilter());
            g = Global.getInstance();
            g.gService.connect(holder.device.getAddress());

            // The serial reply arrives asynchronously through TestBLEReceiver, which binds the rows
            // again: asked only while unknown, or each reply asks once more.
            if (holder.device.getSerial() == null) g.gService.writeData("GSN");

            holder.tvname.setText(holder.device.getName());
            holder.tvadd.setText(holder.device.getAddress());
            holder.tvsn.setText (holder.device.getSerial());
            holder.tvrssi.setText (holder.device.getRssi());
            return row;
        }

    }



    /**
     * A scan still running, or the receiver that the rows register, would keep delivering
     * callbacks to this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the scan only if one is running.
        if( mScanning ){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // LocalBroadcastManager drops every registration of this receiver at once, including the
        // many made by row binds and taps.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(TestBLEReceiver);

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Going through scanLeDevice also hides the progress item.
        scanLeDevice( false );


    }


    /**
     * The one action listened for, and the same action onReceive checks.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.eldefen.control.ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE");
        return intentFilter;
    }

    public final BroadcastReceiver TestBLEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals("com.eldefen.control.ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE") ){
                // The raw reply bytes and the device that sent them.
                final byte[] txValue = intent.getByteArrayExtra("com.eldefen.control.EXTRA_DATA");
                final BluetoothDevice btdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            String text = new String(txValue, "UTF-8");
                            // A reply counts as a serial only if its text contains "GSN" and its
                            // fourth byte is not 255. The serial is the text from index 4 on: a
                            // reply whose text is "GSN:1234" gives "1234". A reply shorter than
                            // four bytes throws here and is only logged.
                            if(text.contains("GSN") && (txValue[3] & 0xFF) != 255)
                            {
                                for(int i=0;i<deviceList.size();i++)
                                {
                                    // The serial goes to the listed device whose address matches
                                    // the sender's. A reply from an unlisted device changes
                                    // nothing.
                                    if(deviceList.get(i).getAddress().equals(btdevice.getAddress()))
                                    {
                                        deviceList.get(i).setSerial(text.substring(4));
                                        deviceAdapter.notifyDataSetChanged();
                                        break;
                                    }
                            }


                            }

                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });
            }

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Sets the layout again before the menu is inflated.
        setContentView(R.layout.activity_device_search);

        getMenuInflater().inflate(R.menu.device_search, menu);

        currentMenu = menu;

        currentMenu.findItem(R.id.stopScan).setVisible(true);
        currentMenu.findItem(R.id.refresh).setVisible(false);
        // The progress item must be found before populateList, because scanLeDevice shows and
        // hides it.
        SearchProgressItem = currentMenu.findItem(R.id.SearchProgress);
        ProgressBar v = (ProgressBar) MenuItemCompat.getActionView(SearchProgressItem);

        Log.i(TAG,"OnCreateOptionsMenu");
        populateList();

        return true;
    }
}
