/*
 * Wraps one BLE connection to a device's UART service. During service discovery the RX and TX
 * characteristics are looked up; initialize then subscribes to TX and flushes frames that send
 * queued before the link was ready. Once RX is known, send writes to it directly and reports each
 * completed write as text through onDataSent. When services are invalidated, both characteristics
 * are cleared, so later sends queue again until the next discovery.
 */
package com.eldefen.control.library.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.LegacyBleManager;

/**
 * Connection to one device's Nordic UART service: frames are written to RX, and every
 * notification on TX is handed to the callbacks' onDataReceived.
 */
public class UARTManager extends LegacyBleManager<UARTManagerCallbacks> {
    private static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_TX_CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * Both stay null until isRequiredServiceSupported finds them. A null mRXCharacteristic is what
     * makes send queue a frame instead of writing it.
     */
    private BluetoothGattCharacteristic mRXCharacteristic, mTXCharacteristic;
    /** Frames sent while connecting, written once the UART service is found. */
    private final List<byte[]> mPending = new ArrayList<>();

    public UARTManager(final Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        // called by the BleManager constructor, before this class's fields are set
        return new UARTManagerGattCallback();
    }

    private class UARTManagerGattCallback extends BleManagerGattCallback {

        @Override
        protected void initialize() {
            // The handler is registered before notifications are enabled, so the first
            // notification already has somewhere to go.
            setNotificationCallback(mTXCharacteristic).with((device, data) ->
                    mCallbacks.onDataReceived(device, data.getValue()));
            enableNotifications(mTXCharacteristic).enqueue();
            // RX is set by now, so each send call enqueues a write rather than re-queuing the
            // frame. Frames keep their original order and run after the notification request.
            for (byte[] data : mPending)
                send(data);
            // Cleared after the loop so that a later initialize does not send the same frames
            // again.
            mPending.clear();
        }

        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
            if (service != null) {
                mRXCharacteristic = service.getCharacteristic(UART_RX_CHARACTERISTIC_UUID);
                mTXCharacteristic = service.getCharacteristic(UART_TX_CHARACTERISTIC_UUID);
            }
            // A false result makes the library treat the device as unsupported. TX must support
            // notify, and RX must accept a write with or without response.
            return mRXCharacteristic != null && mTXCharacteristic != null
                    && (mTXCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    && (mRXCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
        }

        @Override
        protected void onServicesInvalidated() {
            // From here until the next discovery, send puts frames into mPending.
            mRXCharacteristic = null;
            mTXCharacteristic = null;
        }
    }

    /** The MAC address of the device this manager connects to, or null before the first connect. */
    public String getMAC() {
        final BluetoothDevice device = getBluetoothDevice();
        return device != null ? device.getAddress() : null;
    }

    public void send(final String text) {
        // Uses the platform default charset, which is UTF-8 on Android.
        send(text.getBytes());
    }

    public void send(final byte[] data) {
        if (mRXCharacteristic == null) {
            mPending.add(data);
            return;
        }
        // onDataSent receives the written bytes decoded as a string from offset 0.
        writeCharacteristic(mRXCharacteristic, data)
                .with((device, sent) -> mCallbacks.onDataSent(device, sent.getStringValue(0)))
                .enqueue();
    }
}
