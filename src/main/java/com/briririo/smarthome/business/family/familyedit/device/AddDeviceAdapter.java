/*
 * Shows gateway devices as groups and their accessory devices as children in an expandable list
 * where the user ticks which ones to add. Group ticks live in each AddDeviceBean, and child ticks
 * live in checkedMap keyed by device model. Tapping a group row ticks or unticks it along with all
 * its children; tapping a child ticks that child and its group. getSelectedPids turns the ticks
 * into a comma-separated pid string. Arrow taps go to an OnGroupExpandListener, which does the
 * actual expanding.
 */
package com.briririo.smarthome.business.family.familyedit.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.family.bean.AddDeviceBean;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddDeviceAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Replaced wholesale by setGroups; from then on it is the caller's list, and clear empties
     * that list.
     */
    private List<AddDeviceBean> groups = new ArrayList<>();
    /**
     * A missing entry counts as unticked. Entries are never removed, and both setGroups and clear
     * leave them in place.
     */
    private Map<DeviceModel, Boolean> checkedMap = new HashMap<>();

    /**
     * Must be set before any arrow is tapped, since the arrow click calls it without a null check.
     */
    private OnGroupExpandListener groupListener;

    public AddDeviceAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getmACCESSORYDevices().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition).getmGateWayDevice();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getmACCESSORYDevices().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder = null;
        if (convertView == null) {
            // The holder is stored as the view tag, so a recycled row skips the findViewById
            // calls.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_add_group_device, parent, false);
            holder = new GroupHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_gateway_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_gateway_name);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_sub_item_click);
            holder.selectView = (ImageView) convertView.findViewById(R.id.iv_item_select);
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_device_container);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        DeviceModel groupDevice = groups.get(groupPosition).getmGateWayDevice();
        DeviceIcons.setIconByModelCode(holder.icon, groupDevice.getModelCode());
        holder.nameView.setText(groupDevice.getDeviceName());

        // The expand arrow shows only for gateways that have accessories.
        if (groups.get(groupPosition).getmACCESSORYDevices().size() > 0) {
            holder.arrowView.setVisibility(View.VISIBLE);
        } else {
            holder.arrowView.setVisibility(View.GONE);
        }
        // isExpanded is the state when the row was bound; the listener receives it and decides
        // whether to expand or collapse.
        holder.arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupListener.onGroupExpandChanged(isExpanded, groupPosition);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setChildrenChecked must run before toggleGroupCheck because it reads the group
                // tick before it flips. An unticked group ticks all its children and then itself;
                // a ticked group unticks both.
                setChildrenChecked(groupPosition);
                toggleGroupCheck(groupPosition);
                // Rebinding every row makes the tick marks on the group and its children match the
                // new state.
                notifyDataSetChanged();
            }
        });

        // Check box
        if (groups.get(groupPosition).isCheck()) {
            holder.selectView.setVisibility(View.VISIBLE);

        } else {
            holder.selectView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void toggleGroupCheck(int groupPosition) {
        if (!groups.get(groupPosition).isCheck()) {
            groups.get(groupPosition).setCheck(true);

        } else {
            groups.get(groupPosition).setCheck(false);

        }
    }

    private void setChildrenChecked(int groupPosition) {
        // Sets every accessory of the group to the opposite of the group's current tick.
        Iterator it = groups.get(groupPosition).getmACCESSORYDevices().iterator();
        if (!groups.get(groupPosition).isCheck()) {
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                if (it.hasNext()) {
                    DeviceModel model = (DeviceModel) it.next();
                    checkedMap.put(model, true);
                }
            }
        } else {
            // 全部不选中
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                if (it.hasNext()) {
                    DeviceModel model = (DeviceModel) it.next();
                    checkedMap.put(model, false);
                }
            }
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_add_child_device, null);
            holder = new ChildHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_gateway_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_gateway_name);
            holder.selectView = (ImageView) convertView.findViewById(R.id.iv_item_select);
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_device_container);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        final DeviceModel device = groups.get(groupPosition).getmACCESSORYDevices().get(childPosition);
        DeviceIcons.setIconByModelCode(holder.icon, device.getModelCode());

        // Reset to hidden first, because the row may be recycled from a ticked child.
        holder.selectView.setVisibility(View.GONE);
        holder.nameView.setText(groups.get(groupPosition).getmACCESSORYDevices().get(childPosition).getDeviceName());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a ticked child unticks it but leaves the group ticked. Tapping an
                // unticked or never-touched child ticks it and ticks its group, so a group can be
                // ticked with no ticked children.
                if (checkedMap.get(device) != null && checkedMap.get(device)) {
                    checkedMap.put(device, false);

                } else if (checkedMap.get(device) != null && !checkedMap.get(device)) {
                    checkedMap.put(device, true);
                    if (!groups.get(groupPosition).isCheck()) {
                        groups.get(groupPosition).setCheck(true);
                    }

                } else if (checkedMap.get(device) == null) {
                    checkedMap.put(device, true);
                    if (!groups.get(groupPosition).isCheck()) {
                        groups.get(groupPosition).setCheck(true);
                    }
                }

                notifyDataSetChanged();
            }
        });

        // Check box
        if (checkedMap.get(device) != null && checkedMap.get(device)) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else if (checkedMap.get(device) != null && !checkedMap.get(device)) {
            holder.selectView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setGroups(List<AddDeviceBean> addDeviceBeanList) {
        groups = addDeviceBeanList;
        notifyDataSetChanged();
    }

    public void clear() {
        groups.clear();
        notifyDataSetChanged();
    }

    public void setGroupListener(OnGroupExpandListener listener) {
        groupListener = listener;
    }

    /**
     * Walks only ticked groups, adding the gateway pid and then the pids of that group's ticked
     * accessories, each followed by a comma. Example: group G ticked with child A ticked and child
     * B not, plus group H unticked with child C ticked, gives "G,A"; C is left out.
     */
    public String getSelectedPids() {
        StringBuilder sBuilder = new StringBuilder();

        for (AddDeviceBean addDeviceBean : groups) {
            if (addDeviceBean.isCheck()) {
                sBuilder.append(addDeviceBean.getmGateWayDevice().getPid() + ",");
                for (DeviceModel model : addDeviceBean.getmACCESSORYDevices()) {
                    if (checkedMap.get(model) != null && checkedMap.get(model)) {
                        sBuilder.append(model.getPid() + ",");
                    }
                }
            }
        }

        // Nothing ticked returns an empty string; otherwise the trailing comma is cut off.
        if (sBuilder.length() <= 0) {
            return "";
        }

        return sBuilder.substring(0, sBuilder.length() - 1);
    }

    /**
     * Implemented by the activity, which expands the group when isExpand is false and collapses it
     * when it is true.
     */
    interface OnGroupExpandListener {
        void onGroupExpandChanged(boolean isExpand, int groupPosition);

    }

    /**
     * Cached child views of a group row, kept as the row's tag.
     */
    class GroupHolder {
        ImageView icon;
        TextView nameView;
        ImageView arrowView;
        ImageView selectView;
        LinearLayout container;
    }

    class ChildHolder {
        ImageView icon;
        TextView nameView;
        ImageView selectView;
        LinearLayout container;
    }

}
