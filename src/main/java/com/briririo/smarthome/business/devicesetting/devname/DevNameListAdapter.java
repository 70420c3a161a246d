/*
 * Feeds a ListView with a plain list of name strings, one TextView row per entry. setItems must be
 * called before the list first asks for its count, because getCount reads the list directly.
 */
package com.briririo.smarthome.business.devicesetting.devname;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.olympia.babyruf.R;

import java.util.List;

public class DevNameListAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;

    public DevNameListAdapter(Context context) {
        this.context = context;
    }


    /**
     * Keeps the caller's list rather than a copy, so later changes to that list show up after
     * notifyDataSetChanged.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getNameAt(position);
    }

    public String getNameAt(int postion) {
        return items.get(postion);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, because plain strings have no identity of their own.
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view ;
        // Inflates and tags a new row only when the ListView offers no recycled view; a recycled
        // row reuses the ViewHolder stored in its tag, so findViewById runs once per row view.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_defaultname_list,parent,false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.nameText.setText(getNameAt(position));
        return view;
    }

    static class ViewHolder {
        TextView nameText;
        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.tv_defname);
        }

    }
}
