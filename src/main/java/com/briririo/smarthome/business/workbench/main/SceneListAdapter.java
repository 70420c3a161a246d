/*
 * Feeds a family's scenes to a grid, inflating one of two row layouts by scene type. Manual scenes
 * are a one-tap action with a template image and an "enabled" mark. Automatic scenes carry an
 * on/off switch and their own background image. Every tap or switch change is forwarded to the
 * optional SceneActionListener. Images load through Glide with full disk caching, and the default
 * background is used when no address is available.
 */
package com.briririo.smarthome.business.workbench.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.framework.network.AppConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;

import java.util.List;

/**
 * 场景列表
 */
public class SceneListAdapter extends BaseAdapter {
    private Context context;
    private List<Scene> scenes;
    private SceneActionListener actionListener;
    private RequestOptions imageOptions;

    public SceneListAdapter(Context context, List<Scene> scenes) {
        this.context = context;
        this.scenes = scenes;

        // DiskCacheStrategy.ALL keeps both the downloaded image and its resized form on disk, so
        // scrolling back reloads from cache.
        this.imageOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }


    @Override
    public int getCount() {
        // The scenes list must not be null.
        return scenes.size();
    }

    @Override
    public Object getItem(int i) {
        return scenes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids are stable only while the list is unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Scene scene = scenes.get(i);

        // Rows are only built from scratch. The else branch below recurses with a null view, so a
        // recycled view is never reused and each row always matches the current scene's type.
        if (view == null) {
            if (Scene.SCENE_TYPE_HAND.equals(scene.getSceneType())) {//手动
                view = LayoutInflater.from(context).inflate(R.layout.item_homepage_scene_action, viewGroup, false);
                ActionSceneViewHolder holder = new ActionSceneViewHolder(view);
                holder.nameView.setText(scene.getSceneName());

                // The button and the whole row both trigger onActionClick for this scene.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onActionClick(scene);
                        }
                    }
                });
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onActionClick(scene);
                        }
                    }
                });

                //加载场景背景图片
                SpCache spCache = new SpCache(context);
                // The resource base is read from shared preferences on every manual row.
                String resUrlString = spCache.get("sp_res_url", "");
                String imageUrl;
                if (TextUtils.isEmpty(resUrlString)) {
                    // Without a saved resource base, the server host is used, with "frontend"
                    // swapped for "res". For example, a host ending "/frontend/" becomes
                    // ".../res/", and identifier "abc" yields
                    // ".../res/images/r_tpl_scene/abc.png". The replace changes every occurrence
                    // of "frontend".
                    String serverUrl = spCache.get("sp_server_host", "https://" + AppConfig.defaultServerHost + "/" + AppConfig.defaultServerPath + "/")
                            .replace("frontend", "res");
                    imageUrl = serverUrl + "images/r_tpl_scene/" + scene.getIdentifier() + ".png";
                } else {
                    // A saved resource base is joined directly, so it must end with "/".
                    imageUrl = resUrlString + "images/r_tpl_scene/" + scene.getIdentifier() + ".png";
                }
                AppLogger.log(imageUrl);
                loadSceneImage(holder.backgroundView, imageUrl);

                //如果场景开启，展示选中按钮; 否则隐藏选中按钮
                if (Scene.SCENE_ENABLE.equals(scene.getEnable())) {
                    holder.chooseIcon.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so enabled and disabled
                    // rows line up.
                    holder.chooseIcon.setVisibility(View.INVISIBLE);
                }

                // The holder is tagged under its layout id, so each row type is looked up with its
                // own key.
                view.setTag(R.layout.item_homepage_scene_action, holder);
            } else if (Scene.SCENE_TYPE_AUTO.equals(scene.getSceneType())) {//自动
                view = LayoutInflater.from(context).inflate(R.layout.item_homepage_scene_switch, viewGroup, false);
                SwitchSceneViewHolder holder = new SwitchSceneViewHolder(view);
                holder.nameView.setText(scene.getSceneName());

                if (Scene.SCENE_ENABLE.equals(scene.getEnable())) {
                    // The initial state is set before the listener is attached, so showing a row
                    // does not fire onSceneEnableChanged.
                    holder.switchButton.setChecked(true);
                } else {
                    holder.switchButton.setChecked(false);
                }
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (actionListener != null) {
                            // The new state is sent both as the enable constant and as the raw
                            // flag, which the listener receives as shouldExecute.
                            actionListener.onSceneEnableChanged(scene, checked ? Scene.SCENE_ENABLE : Scene.SCENE_DISABLE, checked);
                        }
                    }
                });
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onSceneClick(scene);
                        }
                    }
                });
                // Automatic scenes use their own background address instead of the template path.
                loadSceneImage(holder.backgroundView, scene.getSceneBackground());

                view.setTag(R.layout.item_homepage_scene_switch, holder);
            }
        } else {
            if (Scene.SCENE_TYPE_HAND.equals(scene.getSceneType())) {//手动
                ActionSceneViewHolder holder = (ActionSceneViewHolder) view.getTag(R.layout.item_homepage_scene_action);
            } else {
                SwitchSceneViewHolder holder = (SwitchSceneViewHolder) view.getTag(R.layout.item_homepage_scene_switch);
            }
            // Rebuilds the row from scratch with the same position.
            view = getView(i, null, viewGroup);
        }
        return view;
    }

    /**
     * 加载场景背景图，地址为空时使用默认背景
     */
    private void loadSceneImage(ImageView imageView, String url) {
        if (TextUtils.isEmpty(url)) {
            // A null or empty address shows the bundled background instead of calling Glide.
            imageView.setImageResource(R.mipmap.bg_banner_scene_select);
        } else {
            Glide.with(context).load(url).apply(imageOptions).into(imageView);
        }
    }

    public void setActionListener(SceneActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * 一键执行场景的ViewHolder
     */
    class ActionSceneViewHolder {
        LinearLayout container;
        ImageView backgroundView, chooseIcon;
        TextView nameView;
        Button actionButton;

        ActionSceneViewHolder(View itemView) {
            container = itemView.findViewById(R.id.ll_scene_item);
            backgroundView = itemView.findViewById(R.id.bg_scene_item);
            nameView = itemView.findViewById(R.id.bg_scene_item_name);
            actionButton = itemView.findViewById(R.id.bt_scene_item);
            chooseIcon = itemView.findViewById(R.id.iv_scene_choose);
        }
    }

    /**
     * 开关自动场景的ViewHolder
     */
    class SwitchSceneViewHolder {
        LinearLayout container;
        ImageView backgroundView;
        TextView nameView;
        UISwitchButton switchButton;

        SwitchSceneViewHolder(View itemView) {
            container = itemView.findViewById(R.id.ll_scene_item);
            backgroundView = itemView.findViewById(R.id.bg_scene_item);
            nameView = itemView.findViewById(R.id.bg_scene_item_name);
            switchButton = itemView.findViewById(R.id.sb_scene_item);
        }
    }

    /**
     * All three callbacks run on the UI thread from click or switch handlers, and only when a
     * listener is set.
     */
    interface SceneActionListener {
        void onSceneClick(Scene scene);

        void onSceneEnableChanged(Scene scene, Integer newEnable, boolean shouldExecute);

        void onActionClick(Scene scene);
    }
}
