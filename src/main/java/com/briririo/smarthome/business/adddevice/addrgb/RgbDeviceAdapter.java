/*
 * Backs the list of discovered devices: each row shows a DeviceDict's name and two buttons, and a
 * tap passes that row's device to the RgbDeviceListener given at construction. The adapter keeps
 * the caller's list reference rather than its own list, so the owner adds to that list and calls
 * notifyDataSetChanged to show new rows.
 */
package com.briririo.smarthome.business.adddevice.addrgb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.smarthome.model.DeviceDict;
import com.olympia.babyruf.R;

import java.util.List;

public class RgbDeviceAdapter extends BaseAdapter {
    private Context context;
    /**
     * Shared with the owner; getCount and getView read it on each call, so changes show after a
     * notify.
     */
    private List<DeviceDict> devices;
    private RgbDeviceListener listener;


    public RgbDeviceAdapter(Context context, List<DeviceDict> devices,
                            RgbDeviceListener listener) {
        this.context = context;
        this.devices = devices;
        this.listener = listener;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its subviews looked up once; a recycled row reuses the
        // ViewHolder kept in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_add_rgb_list, null);
            holder = new ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.tv_light_name);
            holder.tryButton = (Button)convertView.findViewById(R.id.bt_try_light);
            holder.addButton = (Button)convertView.findViewById(R.id.bt_add_light);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DeviceDict device = devices.get(position);
        holder.nameView.setText(device.getDeviceName());
        // Listeners are set again on every call because a recycled row may have shown another
        // device; each closes over this position's device.
        holder.tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RgbDeviceAdapter.this.listener.testDevice(device);
            }
        });

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RgbDeviceAdapter.this.listener.addDevice(device);
            }
        });
        return convertView;
    }


    static class ViewHolder {
        TextView nameView;
        Button tryButton;
        Button addButton;
    }
}
