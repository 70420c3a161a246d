/*
 * Backs a list view of ScheduleItem rows. setItems stores the caller's list reference and
 * refreshes the view, and getView renders each row into a recycled CustomListItem. selectItem
 * writes the selected flag straight into those shared ScheduleItem objects. setItems must run
 * before the adapter is shown, since getCount reads the list's size directly.
 */
package com.briririo.smarthome.business.devicesetting.recordschedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.briririo.smarthome.base.wiget.CustomListItem;
import com.olympia.babyruf.R;

import java.util.List;

public class ScheduleListAdapter extends BaseAdapter {
    private Context context;
    private List<ScheduleItem> items;

    public ScheduleListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<ScheduleItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ScheduleItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id; it is not the schedule key.
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScheduleItem scheduleItem = items.get(position);
        ViewHolder viewHolder;
        // Only a freshly inflated row gets a new holder stored in its tag. Recycled rows reuse
        // that holder, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_recordschedule_list, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.listItem.setClickEnable(false);
        viewHolder.listItem.setLeftText(scheduleItem.getName());
        viewHolder.listItem.setLeftSubText(scheduleItem.getSubText());
        // Both branches set the colour and the icon, because a recycled row may still carry the
        // previous item's checked look.
        if (scheduleItem.isSelected()) {
            viewHolder.listItem.setLeftTextColor(context.getResources().getColor(R.color.material_blue_500));
            viewHolder.listItem.setRightIconImge(context.getResources().getDrawable(R.mipmap.icon_check));
        } else {
            viewHolder.listItem.setLeftTextColor(context.getResources().getColor(R.color.textBlackBlue));
            viewHolder.listItem.setRightIconImge(null);
        }
        return convertView;
    }

    static class ViewHolder {
        CustomListItem listItem;

        public ViewHolder(View view) {
            listItem = (CustomListItem) view.findViewById(R.id.ci_schedule_item);
        }
    }

    /**
     * The parameter is matched against each item's schedule key, not its position. With keys 3, 5,
     * 7 and itemId 5, only the second row ends up selected. A key that no item has clears every
     * row, and duplicate keys all end up selected.
     */
    public void selectItem(int itemId) {
        for (int i = 0; i < getCount(); i++) {
            if (getItemAt(i).getScheduleKey() == itemId) {
                items.get(i).setSelected(true);
            } else {
                items.get(i).setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    public List<ScheduleItem> getItems() {
        return items;
    }
}
