/*
 * Backs the drawer ListView, where each row shows one MenuItem's icon and label. Row views are
 * reused through a holder kept in the view's tag. The item list is the one handed to setItems,
 * kept by reference. addItem and removeItem change that list in place, match entries by label, and
 * redraw the list with notifyDataSetChanged only when something actually changed.
 */
package com.briririo.smarthome.business.workbench;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private Context context;
    private List<MenuItem> items;

    public MenuAdapter(Context context) {
        // Kept only to get a LayoutInflater for new rows in getView.
        this.context = context;
    }

    public void setItems(List<MenuItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Needs setItems or addItem to have run first, because items starts out null.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so ids shift when removeItem takes out an earlier
        // entry.
        return i;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(int position, View convertView, ViewGroup parent) {
        final MenuItemHolder holder;
        // A fresh row is inflated against parent but not attached, and its holder goes into the
        // tag, so rebinding a recycled row skips the findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_menu_item, parent, false);
            holder = new MenuItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MenuItemHolder) convertView.getTag();
        }

        // The icon is set as the view's background, not its image source.
        holder.icon.setBackgroundResource(items.get(position).getIconRes());
        holder.title.setText(items.get(position).getLabel());
        return convertView;
    }

    static class MenuItemHolder {
        ImageView icon;
        TextView title;

        public MenuItemHolder(View itemView) {
            this.icon = itemView.findViewById(R.id.iv_menu_item_icon);
            this.title = itemView.findViewById(R.id.tv_menu_item_name);
        }
    }

    public void addItem(MenuItem item) {
        // Creates the list lazily, so addItem works even if setItems was never called.
        if (items == null) {
            items = new ArrayList<>();
        }
        // Entries are keyed by label: adding an item whose label is already present leaves the
        // list as it is and skips the redraw. Every stored item needs a non-null label for this
        // check.
        boolean isExist = false;
        for (MenuItem menuItem : items) {
            if (menuItem.getLabel().equals(item.getLabel())) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            items.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first entry with an equal label; no match is a no-op without a redraw.
     * items must already be non-null here.
     */
    public void removeItem(String label) {
        boolean isExist = false;
        MenuItem existItem = null;
        for (MenuItem menuItem : items) {
            if (menuItem.getLabel().equals(label)) {
                isExist = true;
                existItem = menuItem;
                break;
            }
        }
        if (isExist) {
            items.remove(existItem);
            notifyDataSetChanged();
        }
    }
}
