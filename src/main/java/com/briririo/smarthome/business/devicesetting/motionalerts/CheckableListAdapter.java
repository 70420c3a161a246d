/*
 * Backs a ListView of IntervalItem rows, each showing a name and a check icon, and selects rows by
 * name. The caller hands over its list with setItems, which must happen before the adapter is
 * attached because getCount reads the list directly. The adapter then changes the check flags on
 * those same items in place, so the caller sees the selection through its own references or
 * through getItems.
 */
package com.briririo.smarthome.business.devicesetting.motionalerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.olympia.babyruf.R;

import java.util.List;

public class CheckableListAdapter extends BaseAdapter {
    private Context context;
    private List<IntervalItem> items;

    public CheckableListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<IntervalItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();

    }


    public List<IntervalItem> getItems() {
        return items;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an item's id changes if the list is reordered.
        return position;
    }

    public IntervalItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(int position, View convertView, ViewGroup parent) {
        final IntervalItem item = items.get(position);

        ViewHolder holder;
        // Rows are inflated once and then recycled, and the holder caches the two child views so a
        // recycled row skips findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_interval_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(item.getName());
        // Both branches set the colour and the icon state because a recycled row still shows
        // whatever item it held before. INVISIBLE rather than GONE keeps the icon's space, so the
        // titles stay aligned.
        if (item.isCheck()) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.material_blue_500));
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.textBlackBlue));
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    /**
     * Checks every item whose name equals intervalName and unchecks the rest. With no match every
     * row ends up unchecked, and a null intervalName simply matches nothing because equals is
     * called on each item's name.
     */
    public void checkItemByName(String intervalName) {
        for(int i = 0; i < getCount(); i++){
            if(getItemAt(i).getName().equals(intervalName)){
                items.get(i).setCheck(true);
            } else {
                items.get(i).setCheck(false);
            }
        }
        // Redraws the list so that getView picks up the new flags.
        notifyDataSetChanged();
    }
    static class ViewHolder {
        TextView titleView;
        ImageView checkIcon;

        public ViewHolder(View view) {
            this.titleView = (TextView) view.findViewById(R.id.tv_interval);
            this.checkIcon = (ImageView) view.findViewById(R.id.iv_check);
        }
    }
}
