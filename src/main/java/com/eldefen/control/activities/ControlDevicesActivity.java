/*
 * Shows the devices of one group, chosen by the group passed in the intent, and lets the user
 * switch them all off. Each resume with Bluetooth on reloads the list from the database into a new
 * adapter. With Bluetooth off it asks the user to enable it, and the result either reloads the
 * list or leaves the screen. The all-off button walks the loaded list and sends a zero level
 * chosen by device type, over a new communication object for each device.
 */
package com.eldefen.control.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldefen.control.R;
import com.eldefen.control.adapters.DeviceControlAdapter;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.data.EldeFenGroup;
import com.eldefen.control.fragments.IMainActivity;
import com.eldefen.control.models.BluetoothCommunication;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.models.Global;

import java.util.ArrayList;

public class ControlDevicesActivity extends AppCompatActivity {


    private final static String TAG = DeviceControlAdapter.class.getSimpleName();
    ListView mDevicesListView;
    DeviceControlAdapter mAdapter;
    /**
     * Rebuilt from the database on each resume while Bluetooth is on, and walked by the all-off
     * button.
     */
    ArrayList<EldeFenDevice> eldeFenDevices;
    EldeFenGroup           mEldeFenGroup;
    private final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_devices);

        // The intent must carry the group under "EldeFenGroup"; its name is read here and on
        // every resume.
        mEldeFenGroup = getIntent().getParcelableExtra("EldeFenGroup");

        getSupportActionBar().setTitle(mEldeFenGroup.getName() );
        getSupportActionBar().setDisplayShowTitleEnabled(true);


        TextView emptyTextView = (TextView) findViewById(R.id.textView_list_empty_message);
        mDevicesListView = (ListView) findViewById(R.id.listView_devices);
        // The empty-message view is shown whenever the list has no rows, including before any
        // adapter is set.
        mDevicesListView.setEmptyView(emptyTextView);

        ImageButton allDevicesOff = (ImageButton) findViewById(R.id.ImageButton_AllOFF);
        allDevicesOff.setOnClickListener(setAllDevicesOFF);
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Devices are loaded only with Bluetooth on. Otherwise the user is asked to enable it, and
        // onActivityResult comes back here to load them.
        if ( BluetoothAdapter.getDefaultAdapter().isEnabled() ){
            final DatabaseHandler		db = new DatabaseHandler(this);

            eldeFenDevices = new ArrayList<>();
                // The group name picks the query. The unassigned-devices and all-devices string
                // resources act as special names, and any other name queries the devices of that
                // group.
                if ( mEldeFenGroup.getName().equals( getString(R.string.unassigned_devices_group_name) ) ){
                    eldeFenDevices.addAll(db.getAllUnassignedDevices());
                }else if ( mEldeFenGroup.getName().equals( getString(R.string.all_devices) ) ){
                    eldeFenDevices.addAll(db.getAllDevices());
                }else{
                    eldeFenDevices.addAll(db.getAllDevicesOfGroup( mEldeFenGroup ));
                }

            // The query results are copied into a fresh list first, so the database can be closed
            // before the adapter is built.
            db.close();

            mAdapter = new DeviceControlAdapter(this, eldeFenDevices);
            // The adapter's callback interface is MainActivity's static context, cast to
            // IMainActivity.
            mAdapter.setInterface((IMainActivity) MainActivity.getContext());
            mDevicesListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }else{
            askToEnableBluetooth();
        }

    }


    @Override
    public void onBackPressed() {
        if (mAdapter != null) {
            // The adapter is null when Bluetooth was never on during this screen's life, so there
            // is nothing to release.
            mAdapter.destroy();
        }
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }


    private void askToEnableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        // Records in the shared Global that Bluetooth enabling was requested.
        Global.getInstance().setWasBTactivated(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Cancelling shows a message and leaves the screen. Any other result calls
                // onPostResume directly, so the list loads now that Bluetooth should be on.
                if(resultCode == RESULT_CANCELED)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_was_not_enabled_message), Toast.LENGTH_LONG).show();
                    onBackPressed();
                }else{
                    onPostResume();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }



    private View.OnClickListener setAllDevicesOFF = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each device gets its own BluetoothCommunication. A type name containing "Heat" gets
            // temperature level 0, one containing "LED" gets light level 0, and other types are
            // left alone. A failure is logged and the loop moves on to the next device.
            for ( final EldeFenDevice device : eldeFenDevices ){
                try{

                        BluetoothCommunication mCommunication = new BluetoothCommunication( device );
                        if ( device.getTypeName().contains("Heat") ){ mCommunication.setTempLevel(0); }
                        else if ( device.getTypeName().contains("LED") ){  mCommunication.setLightLevel(0); }

                }catch( Exception e ){ Log.e(TAG, "set all Devices off Group off, IO-Exception"); }
            }
            // Redraws the rows after the commands are sent.
            mAdapter.notifyDataSetChanged();
        }
    };



}
