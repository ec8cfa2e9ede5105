/*
 * Feeds a ListView from a list of BluetoothDevice objects, one row per device showing its name,
 * and reuses rows through a ViewHolder stored in each row's tag. setDeviceList replaces the list
 * and redraws it. The adapter keeps the caller's list reference rather than a copy, so changes
 * made to that list appear only after notifyDataSetChanged runs.
 */
package com.caltadex.philips.vtr5103.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltadex.philips.vtr5103.R;

import java.util.List;

/**
 * 扫描界面的录音笔列表，每行显示设备名
 */
public class ScanBtAdapter extends BaseAdapter {

    private Context context;
    private List<BluetoothDevice> deviceList;
    private LayoutInflater layoutInflater;

    public ScanBtAdapter(Context context, List<BluetoothDevice> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
        layoutInflater = LayoutInflater.from(context);
    }

    public void setDeviceList(List<BluetoothDevice> deviceList) {
        this.deviceList = deviceList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list must not be null, because its size is read directly and neither the constructor
        // nor setDeviceList checks it.
        return deviceList.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a row slot and not a device, and it can
        // point to a different device after setDeviceList.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled row already carries its holder in the tag, so only a fresh row is inflated
        // and has its TextView looked up.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_scanbt, null);
            holder = new ViewHolder();
            holder.name_tv = view.findViewById(R.id.name_tv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        BluetoothDevice device = deviceList.get(i);
        // getName can return null for a device whose name is not known yet, and a TextView shows
        // null as empty text.
        holder.name_tv.setText(device.getName());
        return view;
    }

    class ViewHolder {
        TextView name_tv;
    }
}
