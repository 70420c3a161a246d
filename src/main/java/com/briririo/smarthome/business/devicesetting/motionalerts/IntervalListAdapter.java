/*
 * Backs a list of interval choices held as SensitivityItem objects and draws each row with the
 * item's name, using blue text and a visible check icon for checked items and dark text with a
 * hidden icon otherwise. The caller hands in the list through setItems before the list is shown.
 * selectByName then rewrites every item's check flag from a name and redraws the rows.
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

public class IntervalListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the caller's list by reference and is null until setItems runs; getCount and getView
     * read it without a null check, so setItems must come first.
     */
    private List<SensitivityItem> items;

    public IntervalListAdapter(Context ctx) {
        this.context = ctx;
    }

    public void setItems(List<SensitivityItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public List<SensitivityItem> getItems() {
        return items;
    }

    public SensitivityItem getItemAt(int pos) {
        return items.get(pos);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position rather than the item
        // if the list is reordered.
        return position;
    }

    /**
     * Stored on each row through setTag so that a recycled row reuses its two child views instead
     * of looking them up again.
     */
    static class ViewHolder {
        TextView label;
        ImageView checkIcon;

        public ViewHolder(View convertView) {
            label =  convertView.findViewById(R.id.tv_interval);
            checkIcon =  convertView.findViewById(R.id.iv_check);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(int position, View convertView, ViewGroup parent) {
        SensitivityItem item = items.get(position);
        ViewHolder holder;
        // A null convertView means there is no recycled row to reuse; only then is the layout
        // inflated and a holder attached.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_interval_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.label.setText(item.getName());
        if (item.isCheck()) {
            holder.label.setTextColor(context.getResources().getColor(R.color.material_blue_500));
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.label.setTextColor(context.getResources().getColor(R.color.textBlackBlue));
            // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift when
            // the selection moves.
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Checks every item whose name equals the argument and clears all the others, so a name with
     * no match leaves nothing checked. For example, with items named "1 min" and "5 min",
     * selectByName("5 min") leaves the flags as false and true.
     */
    public void selectByName(String name) {
        for (int i = 0; i < getCount(); i++) {
            if (getItemAt(i).getName().equals(name)) {
                items.get(i).setCheck(true);
                continue;
            }
            items.get(i).setCheck(false);
        }
        notifyDataSetChanged();
    }
}
