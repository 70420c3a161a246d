/*
 * Feeds a ListView with DeviceModel entries from a list handed in through setModels. It reuses
 * DeviceTypeAdapter's item layout and ViewHolder, so each row shows a fixed icon and the device
 * name.
 */
package com.briririo.smarthome.business.adddevice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.briririo.cameramodule.model.DeviceModel;
import com.olympia.babyruf.R;

import java.util.List;

/**
 * 设备列表适配器
 */
public class DeviceModelAdapter extends BaseAdapter {
    private Context context;
    /**
     * Stays null until setModels is called, and getCount reads its size, so the list must be set
     * before the adapter is attached to a view.
     */
    private List<DeviceModel> models;

    public DeviceModelAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the caller's list reference as is; no redraw is requested here, so changes show only
     * when the adapter is next asked to redraw.
     */
    public void setModels(List<DeviceModel> models) {
        this.models = models;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return getModelAt(position);
    }

    public DeviceModel getModelAt(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceTypeAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_type, parent, false);
            viewHolder = new DeviceTypeAdapter.ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DeviceTypeAdapter.ViewHolder) convertView.getTag();
        }
        // Every row gets the same mipmap drawable whatever the model; only the name text varies
        // per position.
        viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.briririo_x1));
        viewHolder.nameView.setText(models.get(position).getDeviceName());
        return convertView;

    }

}
