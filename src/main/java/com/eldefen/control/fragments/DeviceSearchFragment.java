/*
 * Shows Bluetooth devices found by a scan and lets the user pick one to save. onCreateView binds
 * deviceList to the adapter and starts a scan through the hosting activity. The activity then
 * feeds results into addScanresult. It adds new devices, or refreshes the signal strength of known
 * ones, and looks up each new device's serial by posting its MAC to a web service. When that
 * lookup yields nothing, the device itself is sent the "GSN" command and handleDataResult reads
 * the reply. Tapping an entry stops the scan and opens DeviceSaveFragment with the device's
 * address, object and serial.
 */
package com.eldefen.control.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eldefen.control.R;
import com.eldefen.control.adapters.DeviceSearchAdapter;
import com.eldefen.control.adapters.SendJSON;
import com.eldefen.control.data.DeviceModelSearch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceSearchFragment extends Fragment {

    private static final String TAG = "DeviceSearchFragment";

    private IMainActivity mIMainActivity;




    private View mView;
    private ListView mListView;
    private DeviceSearchAdapter mDeviceSearchAdapter;
    /**
     * The adapter holds this same list, so changes made by add or setSerial only show after
     * notifyDataSetChanged. The list is created in onCreateView, so scan callbacks need the view
     * to exist first.
     */
    List<DeviceModelSearch> deviceList;

    public DeviceSearchFragment() {
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This works because onAttach runs earlier in the fragment lifecycle and has already set
        // mIMainActivity.
        mIMainActivity.setToolbarTitle(getString(R.string.searching));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_device_search, container, false);
        mListView = mView.findViewById(R.id.listViewNewDevices);

        deviceList = new ArrayList<>();

        mDeviceSearchAdapter = new DeviceSearchAdapter(getContext(),  deviceList);
        mListView.setAdapter(mDeviceSearchAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Bundle mArguments = new Bundle();
                mArguments.putString("MAC", deviceList.get(position).getAddress());
                mArguments.putParcelable("BLEdevice", deviceList.get(position).getBtDevice());
                mArguments.putString("Serial", deviceList.get(position).getSerial());
                // The scan is switched off before leaving, so further results do not reach this
                // list while the save screen opens.
                mIMainActivity.ble_scan(false, true);

                mIMainActivity.inflateFragment("DeviceSaveFragment", mArguments, true);
            }
        });

        // The scan starts only after the list and adapter exist, since addScanresult writes into
        // both.
        mIMainActivity.ble_scan(true, true);
        return mView;
    }



    // return : found
    public boolean deviceContains(BluetoothDevice device  ) {
        // Wraps the device so that contains uses DeviceModelSearch equality; no rssi is needed for
        // the comparison.
        DeviceModelSearch deviceModelSearch = new DeviceModelSearch(device);
        return  (deviceList.contains(deviceModelSearch));
    }

    public void addScanresult(final BluetoothDevice device, int rssi) {
        final DeviceModelSearch deviceModelSearch = new DeviceModelSearch(device, rssi);

        // Only a device not yet listed gets a serial lookup; a known one only has its rssi updated
        // in the else branch.
        if (!deviceList.contains(deviceModelSearch)) {
            // Find device Serial in Database; the answer comes back on the main thread

            try {
                JSONObject postDeviceData = new JSONObject();
                postDeviceData.put( "mac", deviceModelSearch.getAddress());
                SendJSON sendJSON = new SendJSON() {
                    @Override
                    protected void onPostExecute(String deviceSerial) {
                        super.onPostExecute(deviceSerial);
                        // a search screen left meanwhile asks nothing more
                        if (!isAdded()) return;
                        // Keeps at most the first seven characters, e.g. a ten-character reply is
                        // cut to its first seven.
                        if (deviceSerial.length() > 7) {deviceSerial=deviceSerial.substring(0,7);}
                        if ((deviceSerial != null) && (deviceSerial.length() > 0)) {
                            deviceModelSearch.setSerial(deviceSerial);
                            mDeviceSearchAdapter.notifyDataSetChanged();
                        } else {
                            // With no serial from the service, the device is asked directly over
                            // Bluetooth; handleDataResult reads a reply that carries "GSN".
                            mIMainActivity.ble_senddata("GSN",device.getAddress(), "DeviceSearchFragment");
                        }
                    }
                };
                sendJSON.execute(
                        new String[] {
                                "https://app.devicemaker.example/app_mac_sn.php",
                                postDeviceData.toString()});
            } catch (Exception e) {
                Log.d(TAG, "Scanresult JSON get SN: " + e);
                // A failure while building or starting the request falls back to asking the device
                // in the same way.
                mIMainActivity.ble_senddata("GSN",device.getAddress(), "DeviceSearchFragment");
            }
            // The entry is added at once, before the lookup answers, so a later setSerial changes
            // an object already shown in the list.
            this.deviceList.add(deviceModelSearch);
            mView.findViewById(R.id.textView_noDeviceFound).setVisibility(View.GONE);

        } else {
            // indexOf finds the stored entry equal to the new wrapper, so the existing object
            // keeps its serial and only its rssi changes.
            deviceList.get(deviceList.indexOf(deviceModelSearch)).setRssi(rssi);
        }
        mDeviceSearchAdapter.notifyDataSetChanged();
    }

    // return : Got SN from Device
    public boolean handleDataResult(byte[] data, String address) {
        try {
            String reply = new String(data, "UTF-8");
            if (reply.contains("GSN")) {
                // Finds the entry by address; for an unknown address indexOf gives -1, get throws,
                // and the catch makes the method return false.
                DeviceModelSearch deviceToFindSN = deviceList.get(deviceList.indexOf(new DeviceModelSearch(address)));
                // Drops the first three characters, e.g. "GSN1234567" sets the serial "1234567",
                // which expects the reply to start with the command.
                deviceToFindSN.setSerial(reply.substring(3));
                mDeviceSearchAdapter.notifyDataSetChanged();
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "handleDataResult: ",e );
        }
        return false;
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mIMainActivity = (IMainActivity) getActivity();
    }
}
