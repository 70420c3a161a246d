/*
 * Fills a list with one row per month of local media. Each row shows the formatted date and a
 * GalleryGridAdapter grid of that month's items. The adapter holds the caller's list by reference:
 * setItems replaces it, and clearItems empties that same list object before refreshing. Tapping a
 * row's detail icon opens LocalByMonthActivity with the month's raw date string.
 */
package com.briririo.smarthome.business.workbench.gallery.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.business.workbench.gallery.LocalByMonthActivity;
import com.briririo.smarthome.business.workbench.gallery.util.DateFormatter;
import com.briririo.smarthome.business.workbench.gallery.bean.GalleryMonthBean;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.util.List;

public class MonthGalleryAdapter extends BaseAdapter {
    private List<GalleryMonthBean> items;
    private Context context;
    private int screenWidth;
    private boolean showDetailIcon = true;

    public MonthGalleryAdapter(Context context, List<GalleryMonthBean> items, boolean showDetailIcon) {
        // The context must be an Activity, or this cast throws. The width sizes every row's grid
        // columns.
        screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        this.items = items;
        this.context = context;
        this.showDetailIcon = showDetailIcon;
    }

    public void setItems(List<GalleryMonthBean> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Clears the list object itself, so the list the caller last passed in is emptied too.
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MonthViewHolder holder;
        if (convertView == null) {
            holder = new MonthViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gallery, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_monthyear);
            holder.monthText = (TextView) convertView.findViewById(R.id.tv_monthurl);
            holder.detailIcon = (ImageView) convertView.findViewById(R.id.iv_detail);
            // The icon is only ever switched on, so with the flag false the layout's own
            // visibility stays.
            if (showDetailIcon) {
                holder.detailIcon.setVisibility(View.VISIBLE);
            }
            // The listener is attached once per inflated row and reads the date from the row's
            // second text view when tapped. After recycling, it therefore still opens the month
            // that is currently bound.
            holder.detailIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViseLog.e(holder.monthText.getText().toString());
                    openMonthActivity(holder.monthText.getText().toString());
                }
            });
            holder.gridView = (GridView) convertView.findViewById(R.id.gv_gallery);
            // The column width is a quarter of the screen less 10 pixels, which is 260 on a
            // 1080-pixel-wide screen.
            holder.gridView.setColumnWidth(screenWidth / 4 - 10);
            holder.gridView.setHorizontalSpacing(5);
            holder.gridView.setVerticalSpacing(5);
            convertView.setTag(holder);
        } else {
            holder = (MonthViewHolder) convertView.getTag();
        }

        GalleryMonthBean item = items.get(position);
        String desc = DateFormatter.formatDate(context, item.getDate());

        holder.titleView.setText(desc);
        // The raw date goes into the second text view, where the detail listener reads it. Without
        // this line, a recycled row would open a stale month.
        holder.monthText.setText(items.get(position).getDate());

        holder.gridView.setAdapter(new GalleryGridAdapter(context, item.getList()));

        return convertView;
    }

    static class MonthViewHolder {
        TextView titleView, monthText;
        GridView gridView;
        ImageView detailIcon;
    }

    private void openMonthActivity(String monthstr) {
        Intent localIntent = new Intent(context, LocalByMonthActivity.class);
        localIntent.putExtra("monthstr", monthstr);
        ViseLog.e(monthstr);
        context.startActivity(localIntent);
    }
}
