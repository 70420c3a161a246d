/*
 * Fills a list with one row per month of cloud media. Each row shows the formatted date and a grid
 * of that month's items, backed by a CloudGalleryGridAdapter. The adapter holds the caller's list
 * of GalleryCloudBean groups, and setGroups swaps in a new list and refreshes. Tapping a row's
 * detail icon sends that month's album list to CloudByMonthActivity.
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

import com.briririo.smarthome.business.workbench.gallery.CloudByMonthActivity;
import com.briririo.smarthome.business.workbench.gallery.util.DateFormatter;
import com.briririo.smarthome.business.workbench.gallery.bean.CloudAlbumBean;
import com.briririo.smarthome.business.workbench.gallery.bean.GalleryCloudBean;
import com.olympia.babyruf.R;

import java.io.Serializable;
import java.util.List;

public class CloudMonthGalleryAdapter extends BaseAdapter {
    private List<GalleryCloudBean> groups;
    private Context context;
    private int screenWidth;
    private boolean showDetailIcon = true;

    public CloudMonthGalleryAdapter(Context context, List<GalleryCloudBean> list, boolean showDetailIcon) {
        // The context must be an Activity, or this cast throws. The width is read once and sizes
        // every row's grid columns.
        screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        this.groups = list;
        this.context = context;
        this.showDetailIcon = showDetailIcon;
    }

    public void setGroups(List<GalleryCloudBean> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CloudMonthViewHolder holder;
        if (convertView == null) {
            holder = new CloudMonthViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gallery, null);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_monthyear);
            holder.detailIcon = (ImageView) convertView.findViewById(R.id.iv_detail);
            // The icon is only ever switched on, so with the flag false it keeps the layout's own
            // visibility. Doing this only at inflate time holds because the flag is fixed for each
            // adapter.
            if (showDetailIcon) {
                holder.detailIcon.setVisibility(View.VISIBLE);
            }
            holder.gridView = (GridView) convertView.findViewById(R.id.gv_gallery);
            // Each column is a quarter of the screen less 10 pixels: on a 1080-pixel-wide screen,
            // 1080 / 4 - 10 = 260.
            holder.gridView.setColumnWidth(screenWidth / 4 - 10);
            holder.gridView.setHorizontalSpacing(5);
            holder.gridView.setVerticalSpacing(5);
            convertView.setTag(holder);
        } else {
            holder = (CloudMonthViewHolder) convertView.getTag();
        }
        // Bound on every call so a recycled row opens its current month
        holder.detailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCloudAlbum(groups.get(position).getList());
            }
        });
        GalleryCloudBean item = groups.get(position);
        String desc = DateFormatter.formatDate(context, item.getDate());
        holder.dateView.setText(desc);
        // A fresh grid adapter is built on every bind, so a recycled row shows only the current
        // month's items.
        holder.gridView.setAdapter(new CloudGalleryGridAdapter(context, item.getList()));
        return convertView;
    }

    private void openCloudAlbum(List<CloudAlbumBean> list) {
        Intent intent = new Intent(context, CloudByMonthActivity.class);
        // The list must be a Serializable implementation, or this cast throws before the activity
        // starts.
        intent.putExtra("cloudlist", (Serializable) list);
        context.startActivity(intent);
    }

    static class CloudMonthViewHolder {
        TextView dateView;
        GridView gridView;
        ImageView detailIcon;
    }
}
