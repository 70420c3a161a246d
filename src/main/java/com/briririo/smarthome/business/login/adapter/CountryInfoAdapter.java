/*
 * Adapts a list of country entries to a list view, with one row per entry showing its name and a
 * tap on a row reported through the selection listener given at construction. Rows are recycled
 * through a view holder kept as the row's tag, so a reused row skips inflation and view lookup and
 * only has its text and click handler bound again.
 */
package com.briririo.smarthome.business.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briririo.smarthome.business.login.bean.CountryInfo;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

public class CountryInfoAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list reference, and every count,
     * item and row read goes to that list.
     */
    private List<CountryInfo> countryInfos = new ArrayList<>();
    private OnCountrySelectListener listener;
    public CountryInfoAdapter(Context context, List<CountryInfo> countryInfos, OnCountrySelectListener listener) {
        this.context = context;
        this.countryInfos = countryInfos;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return countryInfos.size();
    }

    @Override
    public Object getItem(int arg0) {
        return countryInfos.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Item ids are just row positions, so an id follows the position, not the country, when
        // the list changes.
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ItemViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_country, null);
            viewHolder.nameView = convertView.findViewById(R.id.tv_region_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) convertView.getTag();
        }
        viewHolder.nameView.setText(countryInfos.get(position).getNm());
        // The click handler is set again on every bind because a recycled row still carries the
        // handler for the position it showed before. With a null listener, taps do nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onCountrySelected(countryInfos.get(position));
            }
        });
        return convertView;
    }

    static class ItemViewHolder {
        TextView nameView;
    }

    public interface OnCountrySelectListener {
        void onCountrySelected(CountryInfo info);
    }
}
