/*
 * Lists Wi-Fi scan results, strongest signal first, with a signal-strength icon on each row. The
 * constructor stores the caller's list by reference, and notifyDataSetChanged sorts that same list
 * in place before refreshing. Callers therefore change the list and then call notifyDataSetChanged
 * to get the new order. Rows reuse inflated views through ViewHolder.
 */
package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.olympia.babyruf.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiListAdapter extends BaseAdapter {

    private List<ScanResult> scanResults;
    private LayoutInflater inflater;
    private Context context;

    public WifiListAdapter(List<ScanResult> sResultArrayList, LayoutInflater inflater, Context context) {
        this.scanResults = sResultArrayList;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return scanResults.size();
    }

    @Override
    public Object getItem(int position) {
        return scanResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the sorted order rather than a particular
        // network.
        return position;
    }

    /**
     * Sorts in descending order of level in dBm, where higher is stronger; for example, -75, -50,
     * -60 become -50, -60, -75. The sort runs before super so observers redraw in the new order.
     */
    @Override
    public void notifyDataSetChanged() {
        Collections.sort(scanResults, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareByLevel((ScanResult) obj1, (ScanResult) obj2);
            }

            public int compareByLevel(ScanResult arg0, ScanResult arg1) {
                return arg1.level - arg0.level;
            }
        });
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_wifi_list, null, false);
            holder = new ViewHolder();
            holder.ssidText = (TextView) convertView.findViewById(R.id.tvSSID);
            holder.authIcon = (ImageView) convertView.findViewById(R.id.iv_imgauth);
            holder.signalIcon = (ImageView) convertView.findViewById(R.id.tv_imgsignal);
            holder.notRecommendLabel = (LinearLayout) convertView.findViewById(R.id.ll_not_recommend_wifi_label);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder != null) {
            String ssid = scanResults.get(position).SSID;
            holder.ssidText.setText(ssid);
            int level = scanResults.get(position).level;
            // -80 or below gives one bar, -79 to -70 two, -69 to -60 three, and anything above -60
            // four; for example, -65 shows three bars.
            if (level <= -80) {
                holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_1);
            } else if (level <= -70) {
                holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_2);
            } else if (level <= -60) {
                holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_3);
            } else {
                holder.signalIcon.setImageResource(R.mipmap.bsm_wifi_signal_4);
            }
        }

        return convertView;
    }

    /**
     * Caches a row's views in the row's tag, so findViewById runs only once for each inflated row.
     */
    class ViewHolder {
        public TextView ssidText;
        public ImageView authIcon;
        public ImageView signalIcon;
        public LinearLayout notRecommendLabel;
    }
}
