/*
 * Lists scanned BLE devices by name in a simple list view. The host replaces the device list with
 * setDeviceList, which refreshes the rows. Each row is inflated once and reused through a tag-held
 * ViewHolder, and getView fills its name from the device at that position.
 */
package com.caltadex.philips.vtr5103.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.caltadex.philips.vtr5103.R;

import java.util.List;

public class ScanBleDeviceAdapter extends BaseAdapter {

    private Context context;
    private List<BleDevice> bleList;
    private LayoutInflater layoutInflater;

    public ScanBleDeviceAdapter(Context context, List<BleDevice> bleList) {
        this.context=context;
        this.bleList=bleList;
        layoutInflater=LayoutInflater.from(context);
    }
    /**
     * The list is kept by reference, and notifyDataSetChanged makes the view call getCount and
     * getView again.
     */
    public void setDeviceList(List<BleDevice> bleList){
        this.bleList=bleList;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // Requires a non-null list, unlike ImageViewAdapter's getCount.
        return bleList.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return bleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Inflates and caches the name view only for a new row; a recycled row gets its holder
        // back from the tag.
        if(view == null){
            view=layoutInflater.inflate(R.layout.item_scanbt,null);
            holder=new ViewHolder();
            holder.name_tv=view.findViewById(R.id.name_tv);
            view.setTag(holder);
        }else {
            holder=(ViewHolder)view.getTag();
        }
        BleDevice bleDevice= bleList.get(i);
        // Set on every bind so a recycled row shows the current device's name.
        holder.name_tv.setText(bleDevice.getBleName());
        return view;
    }

    class ViewHolder{
        TextView name_tv;
    }
}
