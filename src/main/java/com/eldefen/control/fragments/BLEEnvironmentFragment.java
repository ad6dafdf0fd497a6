/*
 * Shows Bluetooth LE devices found by a scan in a list and keeps their signal strength current.
 * The host activity sets the toolbar title in onCreate, and onCreateView starts the scan through
 * it. Each result then comes back through addScanresult, and callers can check deviceContains
 * first. Both methods read deviceList, which exists only once onCreateView has run.
 */
package com.eldefen.control.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.eldefen.control.R;
import com.eldefen.control.adapters.DeviceSearchAdapter;
import com.eldefen.control.data.DeviceModelSearch;

import java.util.ArrayList;
import java.util.List;

public class BLEEnvironmentFragment extends Fragment {

    private static final String TAG = "BLEEnvironmentFragment";

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already use it; the host must
     * implement IMainActivity or the cast throws ClassCastException.
     */
    private IMainActivity mIMainActivity;

    private DeviceSearchAdapter mDeviceSearchAdapter;

    private ListView mListView;
    /**
     * Backing list shared with mDeviceSearchAdapter; changes show only after notifyDataSetChanged.
     */
    List<DeviceModelSearch> deviceList;
    private View mView;

    public BLEEnvironmentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIMainActivity.setToolbarTitle(getString(R.string.searching));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.activity_device_search, container, false);
        mListView = mView.findViewById(R.id.listViewNewDevices);
        deviceList = new ArrayList<>();
        mDeviceSearchAdapter = new DeviceSearchAdapter( this.getContext(), deviceList);
        mListView.setAdapter(mDeviceSearchAdapter);
        mIMainActivity.ble_scan(true, false);
        return mView;
    }


    public boolean deviceContains(BluetoothDevice device){
        // Built without an RSSI; contains compares with equals, so a match depends on how
        // DeviceModelSearch defines equality.
        DeviceModelSearch deviceModelSearch = new DeviceModelSearch(device);
        return deviceList.contains(deviceModelSearch);
    }

    public void addScanresult(BluetoothDevice device, int rssi) {
        DeviceModelSearch deviceModelSearch = new DeviceModelSearch(device, rssi);
        // A new device is appended and the no-device message is hidden; a known one gets its RSSI
        // and its serial, taken from the device name, updated in place.
        if (!deviceList.contains(deviceModelSearch)) {
            deviceList.add(deviceModelSearch);
            mView.findViewById(R.id.textView_noDeviceFound).setVisibility(View.GONE);
        } else {
            deviceList.get(deviceList.indexOf(deviceModelSearch)).setRssi(rssi);
            deviceList.get(deviceList.indexOf(deviceModelSearch)).setSerial(device.getName());
        }

        mDeviceSearchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mIMainActivity = (IMainActivity) getActivity();
    }

}
