/*
 * Binds template scenes to grid cells, each showing the scene name and a background image loaded
 * by Glide from the server's file download endpoint. The scene name picks the placeholder and
 * error image shown during or instead of the download. Taps on a cell's image go to the registered
 * OnSceneClickListener, which SceneModeActivity implements. setScenes swaps the whole list and
 * redraws all cells.
 */
package com.briririo.smarthome.business.family.sceneedit.scenemode;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.framework.network.AppConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.SpCache;

import java.util.List;

public class SceneModeAdapter extends RecyclerView.Adapter<SceneModeAdapter.SceneViewHolder>{
    private List<Scene> scenes;
    private Context context;
    private LayoutInflater inflater;
    private RoundedCornerTransform cornerTransform;
    private SpCache spCache;
    private RequestOptions requestOptions;
    private OnSceneClickListener listener;
    public final String scenePrivacyName = "ScenePrivacyOn";
    public final String scenePrivacyLabel = "ScenePrivacyOn";
    public final String sceneSecurityName = "SceneSecurity";

    public SceneModeAdapter(Context context, List<Scene> scenes) {
        this.context = context;
        this.scenes = scenes;
        inflater = LayoutInflater.from(this.context);
        cornerTransform = new RoundedCornerTransform((int) (this.context.getResources().getDimension(R.dimen.bg_radius_15)));
        spCache = new SpCache(this.context);
    }

    /**
     * 设置场景列表
     */
    public void setScenes(List<Scene> scenes){
        this.scenes = scenes;
        notifyDataSetChanged();
    }

    /**
     * 设置每项点击事件
     */
    public void setOnSceneClickListener(OnSceneClickListener listener){
        this.listener = listener;
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SceneViewHolder(inflater.inflate(R.layout.item_scenemode, parent, false));
    }

    @Override
    public void onBindViewHolder(SceneViewHolder vh, int position) {
        // Captured as final so the tap delivers the scene bound at this moment; with no listener
        // set, the tap is ignored.
        final Scene scene = scenes.get(position);
        vh.nameView.setText(scene.getSceneName());
        vh.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onSceneClick(scene);
                }
            }
        });
        // "api/file/download" is appended straight after this base, so it has to end in "/".
        String url = spCache.get("sp_server_host", "https://"+AppConfig.defaultServerHost+"/"+AppConfig.defaultServerPath+"/");
        //根据场景名设置默认图
        if(sceneSecurityName.equals(scene.getSceneName())){
            // For "SceneSecurity" the image is center-cropped to the view, then rounded, with the
            // security picture as placeholder and error image; the field is rewritten on every
            // bind, so it only reflects the last bound cell.
            requestOptions = RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCornerTransform((int) (context.getResources().getDimension(R.dimen.bg_radius_15))))).placeholder(R.mipmap.bg_scene_security).error(R.mipmap.bg_scene_security).diskCacheStrategy(DiskCacheStrategy.ALL);
        }else if(scenePrivacyName.equals(scene.getSceneName())){
            requestOptions = RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop(), new RoundedCornerTransform((int) (context.getResources().getDimension(R.dimen.bg_radius_15))))).placeholder(R.mipmap.bg_scene_privacy).error(R.mipmap.bg_scene_privacy).diskCacheStrategy(DiskCacheStrategy.ALL);
        }else if(scenePrivacyLabel.equals(scene.getSceneName())){
            requestOptions = RequestOptions.bitmapTransform(new RoundedCornerTransform((int) (context.getResources().getDimension(R.dimen.bg_radius_15)))).placeholder(R.mipmap.bg_scene_meeting).error(R.mipmap.bg_scene_meeting).diskCacheStrategy(DiskCacheStrategy.ALL);
        }else{
            // Any other name falls back to the security picture with rounding only.
            requestOptions = RequestOptions.bitmapTransform(new RoundedCornerTransform((int) (context.getResources().getDimension(R.dimen.bg_radius_15)))).placeholder(R.mipmap.bg_scene_security).error(R.mipmap.bg_scene_security).diskCacheStrategy(DiskCacheStrategy.ALL);
        }
        // With no background path no image request is made; any earlier one is cleared.
        if(!StringUtil.isEmpty(scenes.get(position).getSceneBackground())){
            try{
                // With base ".../" and background "x/y.png" the request is
                // ".../api/file/download?filePath=x/y.png"; the path is appended as it is, without
                // encoding.
                Glide.with(context)
                        .load(url+"api/file/download?filePath="+scenes.get(position).getSceneBackground())
                        .apply(requestOptions)
                        .into(vh.imageView);
                AppLogger.log("Image Load Url :" + url+"api/file/download?filePath="+scenes.get(position).getSceneBackground());
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            Glide.with(context).clear(vh.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return scenes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets its own view type, so RecyclerView keeps that holder in a separate
        // recycling pool; onCreateViewHolder inflates the same layout for both types.
        if(position == 0){
            return 1;
        }
        return 2;
    }

    /**
     * Caches the image and name views of one item_scenemode cell so binding does not search the
     * layout again.
     */
    class SceneViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView nameView;

        public SceneViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_scenemode_bg);
            nameView = (TextView) itemView.findViewById(R.id.tv_scenes_name);
        }
    }

    /**
     * Package-private callback, implemented by SceneModeActivity, that receives the tapped Scene.
     */
    interface OnSceneClickListener{
        public void onSceneClick(Scene scene);
    }
}
