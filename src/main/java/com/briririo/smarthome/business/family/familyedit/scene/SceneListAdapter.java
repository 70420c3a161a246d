/*
 * Backs a list of scenes with two row layouts: hand-type scenes get a row with an action button,
 * and all others get a row with an enable switch. Both rows reveal a delete text when swiped from
 * the right edge, except scenes from the system source, whose swipe is turned off. Taps and switch
 * changes go to three optional listeners set by the caller; while a listener is unset, its events
 * are ignored. Backgrounds load through Glide from the server's file download endpoint, with a
 * fixed banner used for empty paths, while loading and on error.
 */
package com.briririo.smarthome.business.family.familyedit.scene;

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

import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.base.wiget.swipeview.SwipeLayout;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.framework.network.AppConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;

import java.util.ArrayList;
import java.util.List;

public class SceneListAdapter extends BaseAdapter {

    /**
     * Looks up the action row's views once and registers the right-edge drag that reveals the
     * delete view.
     */
    class ActionItemHolder {
        ImageView background;
        TextView title;
        SwipeLayout swipeLayout;
        TextView deleteText;
        Button actionButton;
        LinearLayout actionContainer;

        public ActionItemHolder(View view) {
            background = (ImageView) view.findViewById(R.id.bg_scene_item);
            title = (TextView) view.findViewById(R.id.bg_scene_item_name);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_invitation);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.bottom_wrapper_right));
            deleteText = (TextView) swipeLayout.findViewById(R.id.tv_swipe_delete);
            actionButton = (Button) view.findViewById(R.id.bt_scene_item);
            actionContainer = (LinearLayout) view.findViewById(R.id.ll_item_scene_action);
        }
    }

    /**
     * Like ActionItemHolder, but with the enable switch in place of the action button and its
     * container.
     */
    class SwitchItemHolder {
        ImageView background;
        TextView title;
        UISwitchButton switchButton;
        SwipeLayout swipeLayout;
        TextView deleteText;

        public SwitchItemHolder(View view) {
            background = (ImageView) view.findViewById(R.id.bg_scene_item);
            title = (TextView) view.findViewById(R.id.bg_scene_item_name);
            switchButton = (UISwitchButton) view.findViewById(R.id.sb_scene_item);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_invitation);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.bottom_wrapper_right));
            deleteText = (TextView) swipeLayout.findViewById(R.id.tv_swipe_delete);
        }
    }

    private Context context;
    /**
     * Starts empty, so getCount is 0 before any data arrives; setScenes swaps in the caller's own
     * list, while replaceScenes copies into whichever list is held.
     */
    private List<Scene> scenes = new ArrayList<>();
    private RequestOptions imageOptions;

    public SceneListAdapter(Context context) {
        this.context = context;
        // One RequestOptions is shared by every row: the same banner serves as placeholder and
        // error image, and both source and transformed images are disk cached.
        this.imageOptions = new RequestOptions()
                .placeholder(R.mipmap.bg_banner_scene_select)
                .error(R.mipmap.bg_banner_scene_select)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    @Override
    public Object getItem(int position) {
        return scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift for every row after one removed by
        // removeScene.
        return position;
    }

    private OnSceneActionListener actionListener;

    public void setActionListener(OnSceneActionListener actionListener) {
        this.actionListener = actionListener;
    }

    private OnSceneDeleteListener deleteListener;

    public void setDeleteListener(OnSceneDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final Scene scene = scenes.get(position);
        // SCENE_TYPE_HAND selects the action layout; every other type, including null, uses the
        // switch layout.
        if (Scene.SCENE_TYPE_HAND.equals(scene.getSceneType())) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_family_scene_action, viewGroup, false);
            // Holders are tagged under their own layout id, so the two holder types never share a
            // tag key.
            ActionItemHolder holder = (ActionItemHolder) convertView.getTag(R.layout.item_family_scene_action);
            if (holder == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_family_scene_action, viewGroup, false);
                holder = new ActionItemHolder(convertView);
                convertView.setTag(R.layout.item_family_scene_action, holder);
            }
            // Every row is bound closed, so its delete view starts hidden.
            holder.swipeLayout.close();
            holder.title.setText(scene.getSceneName());
            holder.deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deleteListener != null) {
                        // position is captured when the row is bound; removeScene then calls
                        // notifyDataSetChanged, which rebinds the rows with fresh positions.
                        deleteListener.onDelete(scene, position);
                    }
                }
            });
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onAction(scene);
                    }
                }
            });
            loadBackground(holder.background, scene.getSceneBackground());
            applySwipeMode(holder.swipeLayout, scene);
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_family_scene_switch, viewGroup, false);
            SwitchItemHolder holder = (SwitchItemHolder) convertView.getTag(R.layout.item_family_scene_switch);
            if (holder == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_family_scene_switch, viewGroup, false);
                holder = new SwitchItemHolder(convertView);
                convertView.setTag(R.layout.item_family_scene_switch, holder);
            }
            holder.swipeLayout.close();
            holder.title.setText(scene.getSceneName());
            holder.deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(scene, position);
                    }
                }
            });
            // Only SCENE_ENABLE turns the switch on; any other value, including null, leaves it
            // off.
            if (Scene.SCENE_ENABLE.equals(scene.getEnable())) {
                holder.switchButton.setChecked(true);
            } else {
                holder.switchButton.setChecked(false);
            }
            // The listener is attached after setChecked, so the initial state set above is not
            // reported to enabledListener.
            holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (enabledListener != null) {
                        // Sends both the mapped constant and the raw flag: turning the switch on
                        // sends SCENE_ENABLE and true, and turning it off sends SCENE_DISABLE and
                        // false.
                        enabledListener.onEnabledChanged(scene, checked ? Scene.SCENE_ENABLE : Scene.SCENE_DISABLE, checked);
                    }
                }
            });
            loadBackground(holder.background, scene.getSceneBackground());
            applySwipeMode(holder.swipeLayout, scene);
        }
        return convertView;
    }

    /**
     * A null or empty path shows the local banner without Glide. Otherwise the URL is the stored
     * server host, then api/file/download?filePath=, then the path as given. When no host is
     * stored, the host is built from AppConfig's default host and path and ends in a slash.
     */
    private void loadBackground(ImageView background, final String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            background.setImageResource(R.mipmap.bg_banner_scene_select);
        } else {
            String hostUrl = new SpCache(context).get("sp_server_host",
                    "https://" + AppConfig.defaultServerHost + "/" + AppConfig.defaultServerPath + "/");
            Glide.with(context).load(hostUrl + "api/file/download?filePath=" + imagePath).apply(imageOptions).into(background);
        }
    }

    private OnSceneEnabledListener enabledListener;

    public void setEnabledListener(OnSceneEnabledListener enabledListener) {
        this.enabledListener = enabledListener;
    }

    /**
     * Clears, then copies, so the held list object is kept; passing that same object, as returned
     * by getScenes, empties it before the copy and leaves the list empty.
     */
    public void replaceScenes(List<Scene> scenes) {
        this.scenes.clear();
        this.scenes.addAll(scenes);
        notifyDataSetChanged();
    }

    /**
     * position must be in 0 to getCount()-1, or List.remove throws IndexOutOfBoundsException.
     */
    public void removeScene(int position) {
        scenes.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Holds the caller's list itself without calling notifyDataSetChanged, so later changes on
     * either side are shared and the caller must trigger the redraw.
     */
    public void setScenes(List<Scene> scenes) {
        this.scenes = scenes;
    }

    /**
     * Returns the held list, not a copy; edits made through it show only after
     * notifyDataSetChanged.
     */
    public List<Scene> getScenes() {
        return scenes;
    }

    /**
     * Only scenes whose source equals SCENE_FORM_SYSTEM lose swiping and with it the delete view;
     * every other row has swiping turned on.
     */
    private void applySwipeMode(SwipeLayout swipeLayout, Scene scene) {
        if (Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom())) {
            swipeLayout.setSwipeEnabled(false);
        } else {
            swipeLayout.setSwipeEnabled(true);
        }
    }

    public interface OnSceneEnabledListener {
        /**
         * enabled is SCENE_ENABLE when checked is true and SCENE_DISABLE when it is false.
         */
        void onEnabledChanged(Scene scene, Integer enabled, boolean checked);
    }

    public interface OnSceneActionListener {
        void onAction(Scene scene);
    }

    public interface OnSceneDeleteListener {
        /**
         * position is the row index at bind time, the same kind of index removeScene takes.
         */
        void onDelete(Scene scene, int position);
    }

}
