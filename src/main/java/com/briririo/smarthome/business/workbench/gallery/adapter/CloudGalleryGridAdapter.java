/*
 * Binds a list of cloud pictures to a grid of square thumbnails loaded with Glide. Each thumbnail
 * is sized to about a quarter of the screen width. The grid shows every picture on
 * CloudByMonthActivity and at most the first 12 elsewhere. A tap starts CloudImageDetailActivity
 * with the tapped index and the complete list, so the viewer can reach pictures the grid leaves
 * out.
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

import com.briririo.smarthome.business.workbench.gallery.CloudByMonthActivity;
import com.briririo.smarthome.business.workbench.gallery.CloudImageDetailActivity;
import com.briririo.smarthome.business.workbench.gallery.bean.CloudAlbumBean;
import com.bumptech.glide.Glide;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail grid of the cloud pictures of one group. A tap opens the cloud image viewer on that
 * picture.
 */
public class CloudGalleryGridAdapter extends BaseAdapter {
    private ArrayList<CloudAlbumBean> albums;
    private Context context;
    /**
     * Display width in pixels, read once in the constructor and used to size every thumbnail.
     */
    private int screenWidth;
    /**
     * How many leading items the grid shows. It can be smaller than albums.size().
     */
    private int visibleCount;

    /**
     * context must be an Activity, because its display width sizes the thumbnails.
     */
    public CloudGalleryGridAdapter(Context context, List<CloudAlbumBean> list) {
        this.context = context;
        // Casting to Activity throws ClassCastException if a non-Activity context is passed.
        screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        // The caller's list is copied, so later changes to it do not change this grid. With 30
        // pictures, visibleCount is 30 on CloudByMonthActivity and min(30, 12) = 12 anywhere else.
        this.albums = new ArrayList<>(list);
        // The group screen shows every picture; elsewhere at most 12 are shown.
        visibleCount = context instanceof CloudByMonthActivity ? albums.size() : Math.min(albums.size(), 12);
    }

    @Override
    public int getCount() {
        return visibleCount;
    }

    @Override
    public Object getItem(int position) {
        // Indexes the full list. Because the grid shows a prefix of it, grid positions and list
        // indexes are the same.
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CloudItemViewHolder holder;

        // New rows are inflated once and their views cached in the tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            holder = new CloudItemViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gallery_gridview, null);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_thumbnail_time);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
            holder.containerLayout = (FrameLayout) convertView.findViewById(R.id.fl_gallery);
            convertView.setTag(holder);
        } else {
            holder = (CloudItemViewHolder) convertView.getTag();
        }

        // The time label is hidden on every bind, including recycled rows.
        holder.timeText.setVisibility(View.GONE);
        // Square side is screenWidth / 4 - 10. For example, a width of 1080 gives 1080 / 4 - 10 =
        // 260 pixels.
        holder.thumbView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth / 4 - 10, screenWidth / 4 - 10));
        // thumbnail(0.1f) makes Glide show a 10%-size version first, while the full image is still
        // loading.
        Glide.with(context)
                .load(albums.get(position).getFilePath())
                .thumbnail(0.1f)
                .into(holder.thumbView);

        // The listener is replaced on every bind, so a recycled row always opens its current
        // position.
        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole group goes along, so the viewer can page past the pictures shown here.
                Intent intent = new Intent(context, CloudImageDetailActivity.class);
                // position is the index into the full list sent in "urllist", so the viewer opens
                // on the picture that was tapped.
                intent.putExtra("position", position);
                // albums is an ArrayList of Serializable beans, so the extra is passed as a
                // Serializable list.
                intent.putExtra("urllist", albums);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(0, 0);
            }
        });

        return convertView;
    }

    /**
     * Caches one row's views. It is stored in the row's tag.
     */
    static class CloudItemViewHolder {
        ImageView thumbView;
        TextView timeText;
        FrameLayout containerLayout;
    }
}
