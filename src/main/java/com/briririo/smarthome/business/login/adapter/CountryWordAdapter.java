/*
 * Lists countries grouped under a heading word. Each row shows the group's word and holds a nested
 * list view filled by a new CountryInfoAdapter built from that group's countries. The selection
 * listener is passed unchanged to every nested adapter, so a tap on a country in any group reaches
 * the same callback. setItems swaps the groups and asks the list to redraw.
 */
package com.briririo.smarthome.business.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briririo.smarthome.base.wiget.CustomListView;
import com.briririo.smarthome.business.login.bean.CountryByWordItem;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

public class CountryWordAdapter extends BaseAdapter {

    private Context context;
    private List<CountryByWordItem> items = new ArrayList<>();
    private CountryInfoAdapter.OnCountrySelectListener listener;

    public CountryWordAdapter(Context context, List<CountryByWordItem> items, CountryInfoAdapter.OnCountrySelectListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * Replaces the whole group list by reference, then calls notifyDataSetChanged so the list asks
     * again for the count and every row.
     */
    public void setItems(List<CountryByWordItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WordViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new WordViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_country_word, null);
            viewHolder.titleView = convertView.findViewById(R.id.tv_region_word);
            viewHolder.listView = convertView.findViewById(R.id.lv_region_word);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WordViewHolder) convertView.getTag();
        }
        viewHolder.titleView.setText(items.get(position).getWord());
        // A new nested adapter is built on each bind, so a recycled row never keeps the countries
        // of the group it showed before.
        viewHolder.listView.setAdapter(new CountryInfoAdapter(context, items.get(position).getCountryInfos(), listener));
        return convertView;
    }

    static class WordViewHolder {
        TextView titleView;
        CustomListView listView;
    }
}
