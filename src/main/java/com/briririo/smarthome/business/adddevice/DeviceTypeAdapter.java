/*
 * Binds product-dictionary entries to rows of a device-type list. getView inflates or reuses an
 * item view holding an icon and a name, sets the name from the ProdDict and hands the picture URL
 * to Glide. The Glide options built once in the constructor are shared by every row. The nested
 * ViewHolder is also used by DeviceModelAdapter for the same layout.
 */
package com.briririo.smarthome.business.adddevice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.model.ProdDict;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备类型选择页面适配器
 */
public class DeviceTypeAdapter extends BaseAdapter {
    private Activity activity;
    private Context context;
    private List<ProdDict> items;
    /**
     * Built once and applied to each row's request: default_picture serves as both the loading
     * placeholder and the error image, and DiskCacheStrategy.ALL caches both the source and the
     * transformed image on disk.
     */
    private RequestOptions requestOptions;

    public DeviceTypeAdapter(Activity activity, Context context, ArrayList<ProdDict> dictArrayList) {
        this.activity = activity;
        this.context = context;
        this.items = dictArrayList;
        requestOptions = new RequestOptions()
                .placeholder(R.mipmap.default_picture)
                .error(R.mipmap.default_picture)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getDictAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Typed accessor that the activity's click listener uses to get the tapped product; a position
     * outside the list throws IndexOutOfBoundsException.
     */
    public ProdDict getDictAt(int position) {
        return items.get(position);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_type, parent, false);
            viewHolder = new ViewHolder(convertView);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups on
            // later calls.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ProdDict prodDict = items.get(position);
        // Loading into a recycled ImageView through Glide replaces any request still pending for
        // that view, so a reused row does not receive the previous item's picture.
        loadIcon(prodDict.getProPic(), viewHolder.icon);
        viewHolder.nameView.setText(prodDict.getName());
        return convertView;

    }

    //加载图片
    private void loadIcon(String iconUrl, ImageView iconView) {
        Glide.with(context)
                .load(iconUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                        AppLogger.logException(e);
                        // Returning true tells Glide the failure is handled, so Glide does not
                        // hand the error drawable to the target itself; the exception is only
                        // logged.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        // Returning false lets Glide set the loaded drawable on the ImageView as
                        // usual.
                        return false;
                    }
                })
                .apply(requestOptions)
                .into(iconView);

    }


    /**
     * Package-private and static so DeviceModelAdapter can build it for the same item_device_type
     * layout; the fields map to iv_item_icon and tv_item_name.
     */
    static class ViewHolder {
        ImageView icon;
        TextView nameView;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_item_icon);
            nameView = (TextView) view.findViewById(R.id.tv_item_name);
        }
    }
}
