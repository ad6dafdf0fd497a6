package com.eldefen.control.library.profile.multiconnect;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * A service that keeps one BLE manager per device, each made by initializeManager(), and hands
 * the managers' callbacks to its subclass. Activities reach it through its LocalBinder.
 */
public abstract class BleMulticonnectProfileService extends Service implements BleManagerCallbacks {
    private final Map<BluetoothDevice, BleManager> mBleManagers = new HashMap<>();

    public class LocalBinder extends Binder {
        /** Connects to the device; a no-op while its manager is connected or connecting. */
        public void connect(final BluetoothDevice device) {
            BleManager manager = mBleManagers.get(device);
            if (manager == null) {
                manager = initializeManager();
                manager.setGattCallbacks(BleMulticonnectProfileService.this);
                mBleManagers.put(device, manager);
            } else if (manager.getConnectionState() != android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                return;
            }
            manager.connect(device).enqueue();
        }

        public void disconnect(final BluetoothDevice device) {
            final BleManager manager = mBleManagers.remove(device);
            if (manager != null)
                manager.disconnect().enqueue();
        }
    }

    /** The binder handed to the activities that bind this service. */
    protected abstract LocalBinder getBinder();

    /** Makes a new manager for one more device. */
    protected abstract BleManager initializeManager();

    /** Called when an activity binds the service again. */
    protected void onRebind() {
    }

    /** Called when the last activity unbinds the service. */
    protected void onUnbind() {
    }

    public boolean isConnected(final BluetoothDevice device) {
        final BleManager manager = device != null ? mBleManagers.get(device) : null;
        return manager != null && manager.isConnected();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return getBinder();
    }

    @Override
    public void onRebind(final Intent intent) {
        onRebind();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        onUnbind();
        return true;
    }

    @Override
    public void onDestroy() {
        for (BleManager manager : mBleManagers.values())
            manager.close();
        mBleManagers.clear();
        super.onDestroy();
    }

    /** Called by the managers on a link loss; subclasses override onLinklossOccur. */
    @Override
    public void onLinkLossOccurred(final BluetoothDevice device) {
        onLinklossOccur(device);
    }

    public void onLinklossOccur(final BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnecting(final BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnecting(final BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
    }

    @Override
    public void onDeviceReady(final BluetoothDevice device) {
    }

    @Override
    public void onBondingRequired(final BluetoothDevice device) {
    }

    @Override
    public void onBonded(final BluetoothDevice device) {
    }

    @Override
    public void onBondingFailed(final BluetoothDevice device) {
    }

    @Override
    public void onError(final BluetoothDevice device, final String message, final int errorCode) {
    }

    @Override
    public void onDeviceNotSupported(final BluetoothDevice device) {
    }
}
