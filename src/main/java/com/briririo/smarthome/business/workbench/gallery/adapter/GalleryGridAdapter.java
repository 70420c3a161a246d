/*
 * Shows thumbnails for one group of media items in a grid. Videos are marked with their duration
 * and selected items with an icon. The constructor copies the visible items and every URL up
 * front, so later changes to the caller's list are not picked up. A tap opens a video player or an
 * image viewer, or, while GalleryActivity's select mode is on, toggles the item's selected flag.
 */
package com.briririo.smarthome.business.workbench.gallery.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.business.workbench.gallery.GalleryActivity;
import com.briririo.smarthome.business.workbench.gallery.GalleryVideoActivity;
import com.briririo.smarthome.business.workbench.gallery.ImageDetailActivity;
import com.briririo.smarthome.business.workbench.gallery.bean.DataSource;
import com.bumptech.glide.Glide;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryGridAdapter extends BaseAdapter {
    private List<DataSource> dataSources;
    private List<DataSource> visibleItems = new ArrayList<>();
    private ArrayList<String> urls = new ArrayList<>();
    private Context context;
    private int screenWidth;

    public GalleryGridAdapter(Context context, List<DataSource> list) {
        this.context = context;
        // The context must be an Activity, both for this cast and for the transition call after an
        // image opens.
        screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        this.dataSources = list;
        initVisibleList();
        initURL();
    }

    // The month screen shows every item; elsewhere at most 12 are shown
    private void initVisibleList() {
        // Tests the context's string form for the month activity's class name, which the default
        // toString begins with.
        if (context.toString().contains("LocalByMonthActivity")) {
            visibleItems.addAll(dataSources);
        } else {
            for (int i = 0; i < dataSources.size(); i++) {
                // With 20 items, indexes 0 to 11 are kept, which gives 12 thumbnails. The visible
                // items are always a prefix of the full list.
                if (i < 12) {
                    visibleItems.add(dataSources.get(i));
                }
            }
        }
    }

    private void initURL() {
        // The URLs cover every item, not just the visible ones. Because the visible items are a
        // prefix, a tapped position also indexes the same item here.
        for (DataSource dataSource : dataSources) {
            this.urls.add(dataSource.getUrl());
        }
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GalleryItemViewHolder holder;

        if (convertView == null) {
            holder = new GalleryItemViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gallery_gridview, null);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_thumbnail_time);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
            holder.containerLayout = (FrameLayout) convertView.findViewById(R.id.fl_gallery);
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_image_selected);
            convertView.setTag(holder);
        } else {
            holder = (GalleryItemViewHolder) convertView.getTag();
        }

        final DataSource dataSource = visibleItems.get(position);
        if (dataSource.isVideo()) {
            holder.timeText.setText(dataSource.getVideoTime());
            holder.timeText.setVisibility(View.VISIBLE);
        } else {
            holder.timeText.setVisibility(View.GONE);
        }
        holder.selectedIcon.setVisibility(dataSource.isSelected() ? View.VISIBLE : View.GONE);
        // Makes the thumbnail square and the size of a grid column, for example 260 by 260 pixels
        // on a 1080-pixel-wide screen.
        holder.thumbView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 4 - 10, screenWidth / 4 - 10));
        Glide.with(context)
                .load(dataSource.getUrl())
                .thumbnail(0.1f)
                .into(holder.thumbView);

        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static flag is read at tap time, not at bind time, so switching select mode
                // affects rows already on screen.
                boolean isSelectMode = GalleryActivity.isSelectMode;
                if (dataSource.isVideo() && !isSelectMode) {
                    Intent intent = new Intent(context, GalleryVideoActivity.class);
                    // This extra carries the video's URL string, not an index.
                    intent.putExtra("position", dataSource.getUrl());
                    context.startActivity(intent);
                } else if (!dataSource.isVideo() && !isSelectMode) {
                    Intent intent = new Intent(context, ImageDetailActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("urllist", urls);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(0, 0);
                } else if (isSelectMode) {
                    // Toggles the bean and the icon in place without notifying the adapter. The
                    // next bind restores the icon from the same flag.
                    if (dataSource.isSelected()) {
                        holder.selectedIcon.setVisibility(View.GONE);
                        dataSource.setIsSelected(false);
                    } else {
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                        dataSource.setIsSelected(true);
                    }
                }
            }
        });

        return convertView;
    }

    static class GalleryItemViewHolder {
        ImageView thumbView;
        TextView timeText;
        FrameLayout containerLayout;
        ImageView selectedIcon;
    }
}
