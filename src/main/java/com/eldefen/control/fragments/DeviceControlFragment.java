/*
 * Lists the devices of one group so they can be controlled. onCreate reads GroupName and GroupID
 * from the arguments and loads that group's devices from the database, or the unassigned devices
 * when no group with that ID is found. onCreateView builds the list adapter only when at least one
 * device was loaded and asks the host to create a client for each device's MAC address; the
 * refresh button asks the adapter to connect them. Device replies reach the adapter through
 * handleDataResult, and onDestroyView tears the adapter down.
 */
package com.eldefen.control.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.eldefen.control.R;
import com.eldefen.control.activities.MainActivity;
import com.eldefen.control.adapters.DeviceControlAdapter;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.models.DatabaseHandler;

import java.util.ArrayList;

public class DeviceControlFragment extends Fragment {

    private static final String TAG = "DeviceControlFragment";

    private Long mGroupID;
    /**
     * Starts empty, so onCreateView shows the empty-list message when no arguments were passed.
     */
    private ArrayList<EldeFenDevice> mEldeFenDevice = new ArrayList<>();
    private ListView mDeviceListView;
    private DeviceControlAdapter mDeviceControlAdapter;
    /**
     * Set in onAttach, which runs before onCreate; the host must implement IMainActivity.
     */
    private IMainActivity mIMainActivity;

    public DeviceControlFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mIMainActivity.setToolbarTitle(args.getString("GroupName"));
            mGroupID = args.getLong("GroupID");
            // The handler is opened only for these queries and closed right after them.
            DatabaseHandler databaseHandler = new DatabaseHandler(MainActivity.getContext());
            if(databaseHandler.getGroup(mGroupID) == null){
                mEldeFenDevice = databaseHandler.getAllUnassignedDevices();
            }else {
                mEldeFenDevice = databaseHandler.getAllDevicesOfGroup(mGroupID);
            }
            databaseHandler.close();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d(TAG, "onCreateView: started");
        View v = inflater.inflate(R.layout.fragment_device_control, container, false);
        mDeviceListView = (ListView) v.findViewById(R.id.listView_devices);
        // With no devices the adapter stays null, which the refresh click handler and
        // onDestroyView check.
        if (mEldeFenDevice.size() > 0) {
            mDeviceListView.setVisibility(View.VISIBLE);
            v.findViewById(R.id.textView_list_empty_message).setVisibility(View.GONE);

            mDeviceControlAdapter = new DeviceControlAdapter(this.getActivity(), mEldeFenDevice);
            mDeviceListView.setAdapter(mDeviceControlAdapter);
            mDeviceControlAdapter.notifyDataSetChanged();
            mDeviceControlAdapter.setInterface(mIMainActivity);

            // One MAC address per device, in list order, handed to the host to create the BLE
            // clients.
            ArrayList<String> macAddresses = new ArrayList<>();
            for (EldeFenDevice eldeFenDevice : mEldeFenDevice) {
                macAddresses.add(eldeFenDevice.getMacAddress());
            }
            mIMainActivity.ble_createClients(macAddresses);
        }

        FloatingActionButton refreshGroupFAB = (FloatingActionButton) v.findViewById(R.id.BTNrefreshGroupControl);
        refreshGroupFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rotation shows that a reconnect is running; when an adapter exists it is
                // cleared after 10000 ms, that is 10 seconds.
                refreshGroupFAB.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));

                if (mDeviceControlAdapter != null) {

                    mDeviceControlAdapter.connectDevices();

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            refreshGroupFAB.clearAnimation();
                        }
                    }, 10000);
                }

            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDeviceControlAdapter != null) {
            mDeviceControlAdapter.destroy();
        }
    }

    /**
     * Forwards a device reply to the adapter and redraws the list only when the adapter reports
     * that it used the data; the same result is returned to the caller.
     */
    public boolean handleDataResult(byte[] data, String deviceAdress) {
        boolean status = mDeviceControlAdapter.handleDataResult(data, deviceAdress);
        if (status & mDeviceControlAdapter != null) {
            mDeviceControlAdapter.notifyDataSetChanged();
        }
        return status;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mIMainActivity = (IMainActivity) getActivity();
    }

}
