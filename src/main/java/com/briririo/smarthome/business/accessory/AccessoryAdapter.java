/*
 * Backs the accessory grid with a list of DeviceModel, binding each one to a card with an icon
 * chosen by model code and the device name. Card views are reused through a view holder stored in
 * each view's tag. setDevices swaps the whole list and refreshes the grid.
 */
package com.briririo.smarthome.business.accessory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.olympia.babyruf.R;

import java.util.List;

public class AccessoryAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceModel> devices;

    public AccessoryAdapter(Context context, List<DeviceModel> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDeviceAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id belongs to a slot, not to a device, and changes
        // when the list is reordered.
        return position;
    }

    public DeviceModel getDeviceAt(int position) {
        return devices.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccessoryViewHolder viewHolder;
        // Only a freshly inflated card looks up its child views; a reused card takes the holder
        // from its tag, which every inflated card gets below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_accessory_card,null);
            viewHolder = new AccessoryViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_accessory_image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tv_accessory_name);
            viewHolder.container = (LinearLayout) convertView.findViewById(R.id.ll_item_container);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AccessoryViewHolder) convertView.getTag();
        }
        // The background is set on every bind, whether the card is new or reused.
        viewHolder.container.setBackground(context.getResources().getDrawable(R.drawable.shape_grid_bg));
        DeviceModel deviceModel = devices.get(position);
        // The model code picks the icon. "010401" gets the sensor icon, "010402" and "010407" both
        // get the doorbell icon, and "010403" gets the RGB LED icon. Any other code gets the
        // unknown icon, and so does a null code, because equals is called on the literal.
        if ("010401".equals(deviceModel.getModelCode())) {
            viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_sensor));
        } else if ("010402".equals(deviceModel.getModelCode())
                || "010407".equals(deviceModel.getModelCode())) {
            viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_doorbell));
        } else if ("010403".equals(deviceModel.getModelCode())) {
            viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_rgb_led));
        } else {
            viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_accessory_unknow));
        }
        viewHolder.name.setText(deviceModel.getDeviceName());
        return convertView;
    }

    /**
     * Caches a card's child views so rebinding a reused card skips findViewById.
     */
    static class AccessoryViewHolder {
        private ImageView icon;
        private TextView name;
        private LinearLayout container;
    }

    /**
     * Stores the given list reference itself, so the grid reads from that same list object on
     * later redraws.
     */
    public void setDevices(List<DeviceModel> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

}
