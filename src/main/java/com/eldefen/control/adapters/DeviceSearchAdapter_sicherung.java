/*
 * Renders the devices list as search result rows showing address, name, RSSI and serial, and fades
 * in the add button each time a row is bound. Row views are reused through a ViewHolder stored in
 * the view tag.
 */
package com.eldefen.control.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldefen.control.R;
import com.eldefen.control.data.DeviceModelSearch;

import java.util.List;

/**
 * Adapter for the list of devices found during a search.
 */
public class DeviceSearchAdapter_sicherung extends BaseAdapter {


    /**
     * The context is kept for loading the fade_in animation in getView.
     */
    Context context;
    LayoutInflater inflater;
    List<DeviceModelSearch> devices;


    public DeviceSearchAdapter_sicherung(Context context, List<DeviceModelSearch> devices) {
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ViewGroup itemView = (ViewGroup) convertView;
        if (itemView != null) {
            holder = (ViewHolder) itemView.getTag();
            // The holder's device is reassigned for the current position before the shared binding
            // below runs, so recycled rows show the right data.
            holder.device = devices.get(position);
        } else {

            // Inflating with a null parent means the root layout params of item_device_search are
            // not applied.
            itemView = (ViewGroup) inflater.inflate(R.layout.item_device_search, null);

            holder = new ViewHolder();
            holder.tvadd = (TextView) itemView.findViewById(R.id.textView_deviceMac);
            holder.tvname = (TextView) itemView.findViewById(R.id.textView_deviceName);
            holder.tvrssi = (TextView) itemView.findViewById(R.id.textView_deviceRssi);
            holder.tvsn = (TextView) itemView.findViewById(R.id.textViewListItem_SnValue);
            holder.device = devices.get(position);
            itemView.setTag(holder);
        }
        holder.tvrssi.setText(holder.device.getRssi());
        holder.tvname.setText(holder.device.getName());
        holder.tvadd.setText(holder.device.getAddress());
        holder.tvsn.setText(holder.device.getSerial());
        // The animation starts on every bind, recycled rows included, and the button is looked up
        // by id each time rather than through the holder.
        itemView.findViewById(R.id.imageButton_add).startAnimation(AnimationUtils.loadAnimation(context,R.anim.fade_in));
        return itemView;
    }

    protected class ViewHolder {
        DeviceModelSearch device;
        TextView tvadd;
        TextView tvname;
        TextView tvrssi;
        TextView tvsn;
    }

}
