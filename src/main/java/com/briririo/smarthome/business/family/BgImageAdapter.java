/*
 * Binds a list of background-image entries to grid cells, loading each picture over the network
 * with Glide and reporting taps to an optional listener. The adapter keeps the list by reference,
 * and setImages swaps it and redraws every cell. Each bind builds the download URL from a server
 * host read from shared preferences, so a changed host affects only the cells bound after the
 * change.
 */
package com.briririo.smarthome.business.family;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briririo.smarthome.business.family.bean.RandomImgBean;
import com.briririo.smarthome.framework.network.AppConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.SpCache;

import java.util.List;

public class BgImageAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<RandomImgBean> images;
    private RequestOptions glideOptions;
    private SpCache spCache;

    private OnImageClickListener listener;

    /**
     * The list is kept by reference rather than copied, and getItemCount reads it directly, so it
     * has to be non-null before the RecyclerView asks for the item count. The Glide options are
     * built once and shared by every load.
     */
    public BgImageAdapter(Context context, List<RandomImgBean> images) {
        this.context = context;
        this.images = images;

        this.inflater = LayoutInflater.from(this.context);
        this.spCache = new SpCache(this.context);
        this.glideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole list and triggers a full rebind, since no per-item change is worked out.
     */
    public void setImages(List<RandomImgBean> images) {
        this.images = images;
        this.notifyDataSetChanged();
    }

    @Override
    public BgImageAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BgImageAdapter.ImageViewHolder(this.inflater.inflate(R.layout.item_scenemode, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The bean is captured on each bind. The click handler set below therefore reports the
        // entry now shown at this position and replaces the handler from the holder's earlier
        // bind.
        final RandomImgBean bean = this.images.get(position);
        BgImageAdapter.ImageViewHolder itemHolder = (BgImageAdapter.ImageViewHolder) holder;

        itemHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BgImageAdapter.this.listener != null) {
                    BgImageAdapter.this.listener.onImageClick(bean);
                }
            }
        });

        String imgFile = bean.getImgPath();
        // An empty path skips the load and clears whatever image a reused holder showed before.
        if (!StringUtil.isEmpty(imgFile)) {
            // The stored host is used as a prefix with no separator added, so it has to end with a
            // slash, as the AppConfig default does. A host ending in a slash plus the path a.jpg
            // gives the host followed by api/file/download?filePath=a.jpg.
            String host = this.spCache.get("sp_server_host", "https://" + AppConfig.defaultServerHost + "/" + AppConfig.defaultServerPath + "/");

            String imgUrl = host + "api/file/download?filePath=" + imgFile;
            Glide.with(this.context).load(imgUrl).apply(this.glideOptions).into(itemHolder.imageView);
        } else {
            Glide.with(this.context).clear(itemHolder.imageView);
            itemHolder.imageView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return this.images.size();
    }

    /**
     * Finds the image view once, when the holder is created, so later binds do not search the item
     * layout again.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);

            this.imageView = (ImageView) itemView.findViewById(R.id.iv_scenemode_bg);
        }
    }

    interface OnImageClickListener {
        public void onImageClick(RandomImgBean bean);
    }
}
