/*
 * Backs a device filter list in which each row shows a device's icon and name, plus a check mark
 * when that device is in the shared static MessageCenterActivity.selectedDevices list. Selection
 * is matched by device id, so getView reads that list each time a row is drawn. The adapter holds
 * the caller's list object directly, so clear() empties that same list.
 */
package com.briririo.smarthome.business.workbench.messagecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.workbench.messagecenter.DeviceIconHelper;
import com.briririo.smarthome.business.workbench.messagecenter.MessageCenterActivity;
import com.olympia.babyruf.R;

import java.util.List;

public class DeviceFilterAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceModel> devices;

    public DeviceFilterAdapter(Context context, List<DeviceModel> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids are not stable across setDevices or clear.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {
        DeviceViewHolder holder = null;
        // Inflated rows keep their child views in a DeviceViewHolder tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_message_filter_device, null);
            holder = new DeviceViewHolder();
            holder.icon = convertView.findViewById(R.id.iv_message_device);
            holder.nameText = convertView.findViewById(R.id.tv_message_device_name);
            holder.checkIcon = convertView.findViewById(R.id.iv_message_device_choose);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        DeviceModel device = devices.get(position);
        DeviceIconHelper.setDeviceIcon(device.getModelCode(), holder.icon);
        holder.nameText.setText(device.getDeviceName());
        // A recycled row may still carry the previous row's check mark, so it is reset before the
        // selection scan.
        holder.checkIcon.setImageDrawable(null);
        for (DeviceModel selected : MessageCenterActivity.selectedDevices) {
            // Selection is matched by device id, not by object, so a different DeviceModel
            // instance with the same id still counts as checked.
            if (devices.get(position).getDeviceId().equals(selected.getDeviceId())) {
                holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_check));
                break;
            }
        }
        return convertView;
    }

    /**
     * Empties the list passed to the constructor or setDevices, not a copy, then refreshes even if
     * it was already empty or null.
     */
    public void clear() {
        if (devices != null && !devices.isEmpty()) {
            devices.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the held reference without copying, so later changes to that list show on the next
     * redraw.
     */
    public void setDevices(List<DeviceModel> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    static class DeviceViewHolder {
        ImageView icon;
        TextView nameText;
        ImageView checkIcon;
    }
}
