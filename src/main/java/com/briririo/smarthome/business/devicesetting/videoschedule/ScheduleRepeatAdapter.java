/*
 * Backs a list of weekday rows. Each row shows its item's name, drawn in blue with a visible check
 * icon when the item is selected and in the default text colour with the icon hidden otherwise.
 * toggleItem flips one item's flag and redraws the list. setItems must run before the list asks
 * for rows, because getCount reads the list directly and fails while it is null. The adapter keeps
 * the caller's list rather than a copy, so getItems returns the same objects whose flags were
 * toggled.
 */
package com.briririo.smarthome.business.devicesetting.videoschedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.business.devicesetting.recordschedule.ScheduleItem;
import com.olympia.babyruf.R;

import java.util.List;

public class ScheduleRepeatAdapter extends BaseAdapter {
    private Context context;

    /**
     * Null until setItems is called; it is the same list object the caller holds.
     */
    private List<ScheduleItem> items;

    public ScheduleRepeatAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<ScheduleItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getRepeatItem(position);
    }

    public ScheduleItem getRepeatItem(int position) {
        return items.get(position);
    }

    public List<ScheduleItem> getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        // Rows are fixed in number and never reordered, so the position serves as the id.
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder in the tag, so the child views are looked up
        // only once, when the row is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_schedulerepeat_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ScheduleItem item = getRepeatItem(position);

        holder.nameView.setText(item.getName());

        // Both branches set the colour and the icon visibility, because a recycled row still shows
        // whatever state its previous item left.
        if (item.isSelected()) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.material_blue_500));
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.textBlackBlue));
            // INVISIBLE rather than GONE keeps the icon's space, so row layouts match whether or
            // not the item is selected.
            holder.checkView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * 切换选中状态并刷新列表
     */
    public void toggleItem(int index) {
        items.get(index).setSelected(!items.get(index).isSelected());

        // Makes the ListView call getView again, so the flipped flag shows at once.
        notifyDataSetChanged();
    }


    static class ViewHolder {
        TextView nameView;
        ImageView checkView;

        public ViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_videostandard);
            checkView = (ImageView) view.findViewById(R.id.iv_videostandard);
        }
    }
}
