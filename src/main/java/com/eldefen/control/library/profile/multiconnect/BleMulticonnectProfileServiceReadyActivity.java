/*
 * Base activity for screens that use a BleMulticonnectProfileService. onCreate sets the layout
 * first, then registers the local link receiver, then binds. onDestroy unregisters the receiver,
 * unbinds, and calls onServiceUnbinded itself, because unbindService does not trigger
 * onServiceDisconnected.
 */
package com.eldefen.control.library.profile.multiconnect;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import java.util.UUID;

/**
 * An activity that binds the service of getServiceClass() when it is created and hands the
 * service's binder to onServiceBinded; the layout is set in onCreateView. The service's
 * com.eldefen.control.ACTION_GATT_CONNECTED and ACTION_GATT_DISCONNECTED broadcasts reach
 * onDeviceConnected and onDeviceDisconnected.
 */
public abstract class BleMulticonnectProfileServiceReadyActivity<E extends BleMulticonnectProfileService.LocalBinder>
        extends AppCompatActivity {

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast is not checked. It relies on the service from getServiceClass returning a
            // binder of type E.
            onServiceBinded((E) service);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The system calls this only when the bound service is lost unexpectedly, not on
            // unbindService.
            onServiceUnbinded();
        }
    };

    private final BroadcastReceiver mLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The device is null if the broadcast carries no EXTRA_DEVICE.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if ("com.eldefen.control.ACTION_GATT_CONNECTED".equals(intent.getAction())) {
                onDeviceConnected(device);
            } else {
                onDeviceDisconnected(device);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the receiver and the binding, so their later callbacks find the
        // views already in place.
        onCreateView(savedInstanceState);
        final IntentFilter filter = new IntentFilter("com.eldefen.control.ACTION_GATT_CONNECTED");
        filter.addAction("com.eldefen.control.ACTION_GATT_DISCONNECTED");
        // A local broadcast reaches only receivers in this process, which is where the service
        // sends its link events.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLinkReceiver, filter);
        // BIND_AUTO_CREATE starts the service if it is not running. onServiceBinded follows later,
        // on the main thread.
        bindService(new Intent(this, getServiceClass()), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLinkReceiver);
        unbindService(mServiceConnection);
        // Called by hand, since the unbindService call above never reaches onServiceDisconnected.
        onServiceUnbinded();
    }

    protected abstract void onCreateView(Bundle savedInstanceState);

    protected abstract void onServiceBinded(E binder);

    protected abstract void onServiceUnbinded();

    protected abstract Class<? extends BleMulticonnectProfileService> getServiceClass();

    protected abstract UUID getFilterUUID();

    protected abstract int getAboutTextId();

    protected abstract void onDeviceConnected(BluetoothDevice device);

    protected abstract void onDeviceDisconnected(BluetoothDevice device);
}
