/*
 * Renders an array of Device records as list rows, each showing a device name and address. Rows
 * are recycled through a holder stored as the view's tag, so the id lookups happen only when a row
 * is first inflated.
 */
package com.eldefen.control.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldefen.control.R;
import com.eldefen.control.data.Device;

public class BluetoothDeviceAdapter extends ArrayAdapter<Device> {
    Context context;
    int layoutResourceId;
    Device[] data = null;

    public BluetoothDeviceAdapter(Context context, int layoutResourceId, Device[] data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BluetoothDeviceHolder holder = null;

        if (convertView == null) {
            // The context is cast to Activity to get its inflater, so this adapter must be built
            // with an Activity context or the cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new BluetoothDeviceHolder();
            holder.deviceName = (TextView) convertView.findViewById(R.id.textView_deviceName);
            holder.deviceAddress = (TextView) convertView.findViewById(R.id.textView_deviceMac);

            convertView.setTag(holder);
        } else {
            holder = (BluetoothDeviceHolder) convertView.getTag();
        }

        // Binding runs on every call, for new and recycled rows alike, so a reused row shows the
        // device at the current position.
        Device device = data[position];

        holder.deviceName.setText(device.deviceName);
        holder.deviceAddress.setText(device.deviceAddress);

        return convertView;
    }

    static class BluetoothDeviceHolder {
        TextView deviceName;
        TextView deviceAddress;
    }
}
