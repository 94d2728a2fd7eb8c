/*
 * Backs a two-line list of BLE devices that have been found. addDevice appends a CustomBle unless
 * its address is already listed, and getView shows each entry's name above its address using
 * Android's simple_list_item_2 layout.
 */
package com.lanvazo.wearables.coda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The devices BleListActivity found, each once by address: name above, address below.
 */
public class LeDeviceListAdapter extends BaseAdapter {
    private final ArrayList<CustomBle> mLeDevices = new ArrayList<CustomBle>();
    private final LayoutInflater mInflator;

    public LeDeviceListAdapter(Context context) {
        mInflator = LayoutInflater.from(context);
    }

    public void addDevice(CustomBle device) {
        for (CustomBle known : mLeDevices) {
            // Duplicates are judged by device_address alone, so a device seen again keeps its
            // first entry and name, and the list stays in first-seen order.
            if (known.device_address.equals(device.device_address)) return;
        }
        mLeDevices.add(device);
    }

    public CustomBle getDevice(int position) {
        return mLeDevices.get(position);
    }

    public void clear() {
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is just the position, so ids shift after clear.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows are reused and only new ones are inflated; since addDevice and clear do
        // not notify the list, the caller must call notifyDataSetChanged afterwards.
        if (view == null) view = mInflator.inflate(android.R.layout.simple_list_item_2, viewGroup, false);
        CustomBle device = mLeDevices.get(i);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.device_name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.device_address);
        return view;
    }
}
