/*
 * Lists a family's devices, each row showing an icon and a name, with a delete button revealed by
 * swiping from the right. Tapping delete only reports the device and its position to the
 * OnDeleteListener. Removing the device from the list is left to removeDevice, which also drops
 * the accessories bound to a removed device of three listed model codes.
 */
package com.briririo.smarthome.business.family.familyedit.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.swipeview.SwipeLayout;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FamilyDeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * setDevices stores the caller's list itself, so removeDevice changes that list too.
     */
    private List<DeviceModel> devices = new ArrayList<>();

    private OnDeleteListener deleteListener;

    public FamilyDeviceAdapter(Context context) {
        this.context = context;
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
        // Ids are list positions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DeviceModel device = devices.get(position);

        DeviceHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_family_device_edit, parent, false);
            holder = new DeviceHolder(convertView);

            convertView.setTag(holder);

        } else {
            holder = (DeviceHolder) convertView.getTag();
        }

        // The listener is reattached on every bind, so it reports the device and position this row
        // shows now.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteListener != null) {
                    deleteListener.onDelete(device, position);
                }
            }
        });

        // Swipe is switched back on at each bind, since the row may be recycled.
        holder.swipeLayout.setSwipeEnabled(true);

        DeviceIcons.setIconByModelCode(holder.icon, device.getModelCode());
        holder.nameView.setText(device.getDeviceName());

        return convertView;
    }

    public void setDevices(List<DeviceModel> models) {
        this.devices = models;
        notifyDataSetChanged();
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void removeDevice(int position) {
        // Read before removal because its pid and model code are needed to find its accessories.
        DeviceModel device = devices.get(position);
        devices.remove(position);

        // For these three model codes, every remaining device whose gatewayPid equals the removed
        // device's pid is removed too. Example: in [G, A, B], with A bound to G and B bound to
        // another gateway, removeDevice(0) on G leaves [B].
        if ("010326".equals(device.getModelCode())
                || "010320".equals(device.getModelCode())
                || "010330".equals(device.getModelCode())) {
            // Removal goes through the iterator so the list can shrink while it is being walked.
            Iterator<DeviceModel> iterator = devices.iterator();

            while (iterator.hasNext()) {
                DeviceModel next = iterator.next();
                // 删除网关时，也删除其下属配件
                if (next.getGatewayPid() != null && device.getPid().equals(next.getGatewayPid())) {
                    iterator.remove();
                }
            }
        }

        notifyDataSetChanged();
    }

    public interface OnDeleteListener {
        void onDelete(DeviceModel device, int position);
    }

    class DeviceHolder {
        SwipeLayout swipeLayout;
        ImageView icon;
        TextView nameView;
        TextView deleteView;

        DeviceHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_family_device_icon);
            nameView = (TextView) view.findViewById(R.id.tv_family_device_name);

            // Swipe
            swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_invitation);
            // Registers the right-hand bottom wrapper as what a drag from the right edge reveals;
            // it holds the delete button found next.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.bottom_wrapper_right));
            deleteView = (TextView) swipeLayout.findViewById(R.id.tv_swipe_delete);
        }
    }

}
