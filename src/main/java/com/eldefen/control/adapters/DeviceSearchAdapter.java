/*
 * Shows found devices as rows with MAC address, RSSI and, when known, a serial number. Rows are
 * drawn from the devices list given to the constructor, which getCount, getItem and getView all
 * read. A separate list of ScanResult objects is filled by addScanResult with one entry per
 * Bluetooth device, kept sorted by address, and read by getItemAtPosition.
 */
package com.eldefen.control.adapters;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldefen.control.R;
import com.eldefen.control.data.DeviceModelSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter for the list of devices found during a search.
 */


    public class DeviceSearchAdapter extends BaseAdapter {


        /**
         * Holds one ScanResult per device, because addScanResult replaces a matching entry instead
         * of appending.
         */
        private final List<ScanResult> data = new ArrayList<>();
        Context context;
        LayoutInflater inflater;
        List<DeviceModelSearch> devices;
        private OnAdapterItemClickListener onAdapterItemClickListener;

        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is optional; with no listener set, the click does nothing.
                if (onAdapterItemClickListener != null) {
                    onAdapterItemClickListener.onAdapterViewClick(v);
                }
            }
        };

        public DeviceSearchAdapter(Context context, List<DeviceModelSearch> devices) {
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
            // The position doubles as the id, so ids do not follow an item when the list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ViewGroup itemView = (ViewGroup) convertView;
            if (itemView != null) {
                holder = (ViewHolder) itemView.getTag();
            } else {

                // Inflating with a null parent means the root layout params of item_device_search
                // are not applied.
                itemView = (ViewGroup) inflater.inflate(R.layout.item_device_search, null);

                holder = new ViewHolder();
                holder.tvadd = (TextView) itemView.findViewById(R.id.textView_deviceMac);

                holder.tvrssi = (TextView) itemView.findViewById(R.id.textView_deviceRssi);
                holder.tvsn = (TextView) itemView.findViewById(R.id.textViewListItem_SnValue);
                holder.lablesn = (TextView) itemView.findViewById(R.id.textViewListItem_SnLable);

                itemView.setTag(holder);
            }
            // recycled views must show the device at the current position
            holder.device = devices.get(position);
            holder.tvrssi.setText(holder.device.getRssi());
            holder.tvadd.setText(holder.device.getAddress());
            // A present serial shows both label and value; a null serial clears the value text and
            // hides the label.
            if (holder.device.getSerial() != null) {
                holder.tvsn.setText(holder.device.getSerial());
                holder.tvsn.setVisibility(View.VISIBLE);
                holder.lablesn.setVisibility(View.VISIBLE);
            } else {
                holder.tvsn.setText("");
                holder.lablesn.setVisibility(View.GONE);
            }

            return itemView;
        }

        /**
         * Matches by the ScanResult's BluetoothDevice using equals; an existing entry is replaced
         * in place and the method returns early, so sorting and notifyDataSetChanged run only when
         * a new device is appended. Example: results for A, then B, then A again leave two
         * entries, with the second A overwriting the first.
         */
        public void addScanResult(ScanResult result) {
            // already in list -> replace item
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getDevice().equals(result.getDevice())) {

                    data.set(i, result);
                    return;
                }
            }
            // not in list -> add item
            data.add(result);
            // Sorting by address after each insert makes the order independent of discovery order,
            // so AA:.. comes before BB:.. whichever was seen first.
            Collections.sort(data, SORTING_COMPARATOR);
            notifyDataSetChanged();
        }

        public void clearScanResults() {
            data.clear();
            notifyDataSetChanged();
        }

        ScanResult getItemAtPosition(int position) {
            return data.get(position);
        }

        protected class ViewHolder {
            DeviceModelSearch device;
            TextView tvadd;
            TextView tvrssi;
            TextView tvsn;
            TextView lablesn;
        }

        /**
         * Listener for item view clicks on {@link DeviceSearchAdapter#onClickListener}. The
         * registered OnClickListener will be notified about the view click with a subsequent
         *
         * @see DeviceSearchAdapter#getItemAtPosition(int) call for the view's holder.
         */
        interface OnAdapterItemClickListener {
            void onAdapterViewClick(View view);
        }

        /**
         * Comparator to sort the list of ScanResults.
         */
        private static final Comparator<ScanResult> SORTING_COMPARATOR = new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult lhs, ScanResult rhs) {
                // Lexicographic comparison of the address strings; equal addresses compare as 0.
                return lhs.getDevice().getAddress().compareTo(rhs.getDevice().getAddress());
            }
        };

    }
