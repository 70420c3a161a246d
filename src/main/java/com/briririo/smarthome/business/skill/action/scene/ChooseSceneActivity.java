/*
 * Fetches a family's scenes from the server and lets the user pick one for a scene-type action.
 * The pick, together with the skill context this screen was started with, is passed on to
 * ActionsSkillListActivity. initData reads the intent extras, starts loadScenes and builds the
 * SceneAdapter. It also collects scene actions from SceneInfomationActivity.staticActions that
 * link to scenes other than this action's own, and the adapter draws those scenes grayed and
 * disabled. The scene matching SceneInfomationActivity.staticSceneDetails is left out of the list,
 * and a RESULT_OK from the next screen is passed back before this one closes.
 */
package com.briririo.smarthome.business.skill.action.scene;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.skill.action.ActionsSkillListActivity;
import com.briririo.smarthome.business.skill.bean.Action;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.GetRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ChooseSceneActivity extends BaseActivity {

    /**
     * Read from the "intent_familyid" extra, sent as the familyId query parameter and forwarded
     * unchanged to the next screen.
     */
    protected String familyId;

    /**
     * Not read here; only forwarded as the "intent_skill_list" extra.
     */
    protected ArrayList<Skill> skills;

    protected SkillProd skillProd;

    private Toolbar toolbar;
    private TextView toolbarTitle;

    private ListView listView;
    private SceneAdapter adapter;

    /**
     * Scene actions whose linked scene differs from this action's; each row whose id matches one
     * of them is shown grayed and disabled.
     */
    private List<ActionInfo> otherActions;
    private RequestOptions requestOptions;

    // 灰度过虑器
    ColorMatrixColorFilter grayFilter;

    // 该动作关联的场景id
    private String associatedSceneId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_scene);

        // Shared by every row: the placeholder and error image are the same fallback that
        // loadSceneImage uses when a scene has no background, and Glide keeps both source and
        // decoded images on disk.
        requestOptions = new RequestOptions().placeholder(R.mipmap.bg_banner_scene_select).error(R.mipmap.bg_banner_scene_select)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        // 创建一个颜色矢阵
        ColorMatrix cm = new ColorMatrix();
        // 设置矢阵为饱和度
        cm.setSaturation(0);
        // 创建颜色矢阵过虑器
        grayFilter = new ColorMatrixColorFilter(cm);

    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        toolbarTitle = (TextView) findView(R.id.tv_toolbar_title);
        toolbar.setTitle("");
        toolbarTitle.setText(getString(R.string.skillExecuteSceneTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        // initData sets text on toolbarTitle and an adapter on listView, so these lookups must
        // have run before initData.
        listView = (ListView) findView(R.id.lv_choose_scene);
    }

    @Override
    protected void initViews() {

    }

    /**
     * Action being edited, from "intent_action"; when absent no row gets the normal checkmark and
     * startSkillList sends no "intent_now_skill".
     */
    private ActionInfo actionInfo;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        familyId = intent.getStringExtra("intent_familyid");
        skillProd = (SkillProd) intent.getSerializableExtra("intent_skill_prod");
        if (skillProd != null) {
            toolbarTitle.setText(skillProd.getProdName());
        }

        skills = (ArrayList<Skill>) intent.getSerializableExtra("intent_skill_list");

        // The request is asynchronous; its result goes through showScenes into the adapter created
        // just below.
        loadScenes(familyId);

        adapter = new SceneAdapter(context, new ArrayList<>());
        adapter.setSelectListener(new SceneSelectListener() {
            @Override
            public void onSceneSelected(Scene scene) {
                startSkillList(scene);
            }
        });
        listView.setAdapter(adapter);

        actionInfo = (ActionInfo) intent.getSerializableExtra("intent_action");
        // If the action's association id is null, equals(null) is false for every scene, so no row
        // gets the checkmark.
        if (actionInfo != null) {
            associatedSceneId = actionInfo.getAction().getAssociationId();
        }

        otherActions = new ArrayList<>();
        // Example: staticActions holds scene actions linked to A and B and this action links to A,
        // so otherActions holds only B's action and row B is grayed. Each scene action must have a
        // non-null association id or equals throws.
        for (ActionInfo actionInfo : SceneInfomationActivity.staticActions) {
            // 其他已关联场景的动作（不含本动作关联的场景）
            if (Action.SCENE_TYPE.intValue() == actionInfo.getAction().getType()
                    && !actionInfo.getAction().getAssociationId().equals(associatedSceneId)) {
                otherActions.add(actionInfo);
            }
        }

        adapter.setActionInfos(otherActions);
    }

    /**
     * Packs the chosen scene with every extra this screen received, so the skill list can build
     * the action with the same family, product and skills.
     */
    private void startSkillList(Scene scene) {
        Intent intent = new Intent(this, ActionsSkillListActivity.class);
        intent.putExtra("intent_skill_prod", skillProd);
        intent.putExtra("intent_familyid", familyId);
        intent.putExtra("intent_skill_list", skills);
        intent.putExtra("intent_execute_scene", scene);
        intent.putExtra("intent_action", actionInfo);

        if (actionInfo != null) {
            intent.putExtra("intent_now_skill", actionInfo.getSkill());
        }

        // Request code 1001 is not checked on return; only the result code matters.
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onViewClick(View v) {

    }

    public void loadScenes(String familyid) {
        showLoading2();

        String familyInfoQueryTag = "reqtag_family_info_query";

        //取消上次查询：
        ViseHttp.cancelTag(familyInfoQueryTag);
        // ONLY_REMOTE skips the local cache, so the list always comes from a fresh server
        // response.
        GetRequest request = (GetRequest) ViseHttp.GET("/api/family/getSceneList")
                .tag(familyInfoQueryTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyid)
                .cacheMode(CacheMode.ONLY_REMOTE);

        request.request(new ACallback<BaseResult<List<Scene>>>() {
            @Override
            public void onSuccess(BaseResult<List<Scene>> data) {
                handleResult((BaseResult) data);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                hideLoading2();
                AppLogger.log(errMsg);
            }

            public void handleResult(BaseResult result) {
                hideLoading2();

                // Any code other than "0" only hides the loading view and leaves the list as it
                // was.
                if(!"0".equals(result.getCode())){
                    return;
                }

                List<Scene> scenes = (List<Scene>) result.getData();
                showScenes(scenes);

            }
        });
    }

    /**
     * Null or empty results return early, so the adapter keeps whatever list it held, which is
     * empty on first load.
     */
    private void showScenes(List<Scene> scenes) {
        List<Scene> resultScenes = new ArrayList<>();
        if (scenes == null || scenes.size() == 0) {
            return;
        }

        // Drops the scene whose id equals that of staticSceneDetails, so a scene cannot be chosen
        // as an action of itself.
        if (SceneInfomationActivity.staticSceneDetails != null) {
            String sceneId = SceneInfomationActivity.staticSceneDetails.getScene().getSceneId();
            for (Scene scene : scenes) {
                if (!scene.getSceneId().equals(sceneId)) {
                    resultScenes.add(scene);
                }
            }

            adapter.setScenes(resultScenes);
        } else {
            adapter.setScenes(scenes);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes RESULT_OK up the chain and closes, so the caller sees one result for the whole
        // pick.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    interface SceneSelectListener {

        void onSceneSelected(Scene scene);
    }

    /**
     * Rows come from the scenes list; actionInfos only decides which rows are grayed and disabled.
     */
    class SceneAdapter extends BaseAdapter {

        Context context;
        List<Scene> scenes;
        List<ActionInfo> actionInfos;

        SceneSelectListener listener;

        public SceneAdapter(Context context, List<Scene> scenes) {
            this.context = context;
            this.scenes = scenes;
            // Starts empty so that getView's loop works before setActionInfos is called.
            this.actionInfos = new ArrayList<>();
        }

        public void setScenes(List<Scene> scenes) {
            this.scenes = scenes;
            notifyDataSetChanged();
        }

        public void setActionInfos(List<ActionInfo> actionInfos) {
            this.actionInfos = actionInfos;
            notifyDataSetChanged();
        }

        public void setSelectListener(SceneSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            // Scenes must not be null; showScenes never passes null, and the constructor receives
            // an empty list.
            return scenes.size();
        }

        @Override
        public Object getItem(int position) {
            return scenes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Scene scene = scenes.get(position);

            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ChooseSceneActivity.this.context).inflate(R.layout.item_scene, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Set on each bind because rows are recycled; the closure captures this position's
            // scene.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSceneSelected(scene);
                    }
                }
            });

            viewHolder.name.setText(scene.getSceneName());
            // Resets color, text color and enabled state, since a recycled row may still carry the
            // gray, disabled look of another scene.
            viewHolder.chooseIcon.clearColorFilter();
            viewHolder.name.setTextColor(viewHolder.defaultNameColor);
            viewHolder.itemLayout.setEnabled(true);


            // A checkmark marks the scene this action is already linked to.
            if (scene.getSceneId().equals(associatedSceneId)) {
                viewHolder.chooseIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.chooseIcon.setVisibility(View.GONE);
            }

            loadSceneImage(viewHolder.icon, scene.getSceneBackground());

            // A scene linked by another action gets a gray checkmark and gray name. Its row is
            // disabled, so the click listener set above is not triggered.
            for (ActionInfo actionInfo : actionInfos) {
                if (actionInfo.getAction().getAssociationId().equals(scene.getSceneId())) {
                    viewHolder.chooseIcon.setColorFilter(grayFilter);
                    viewHolder.chooseIcon.setVisibility(View.VISIBLE);

                    viewHolder.name.setTextColor(this.context.getResources().getColor(R.color.gray_a8a4a4));

                    viewHolder.itemLayout.setEnabled(false);
                }
            }

            return convertView;
        }

        class ViewHolder {

            LinearLayout itemLayout;
            ImageView icon;
            TextView name;
            ImageView chooseIcon;
            /**
             * Read from the inflated layout so the row can be reset after being grayed.
             */
            int defaultNameColor;

            public ViewHolder(View view) {
                this.itemLayout = (LinearLayout) view.findViewById(R.id.ll_choose_scene_item);
                this.icon = (ImageView) view.findViewById(R.id.iv_scene_icon);
                this.name = (TextView) view.findViewById(R.id.tv_scene_name);
                this.chooseIcon = (ImageView) view.findViewById(R.id.iv_scene_choose);
                this.defaultNameColor = this.name.getCurrentTextColor();
            }
        }
    }

    /**
     * Blank background urls show the fallback image directly, without a Glide request.
     */
    private void loadSceneImage(ImageView imageView, String sceneBackgroundUrl) {
        if (TextUtils.isEmpty(sceneBackgroundUrl)) {
            imageView.setImageResource(R.mipmap.bg_banner_scene_select);
            return;
        }

        try {
            String host = new SpCache(context).get("sp_server_host", "https://" + AppConfig.defaultServerHost + "/" + AppConfig.defaultServerPath + "/");
            URL url = new URL(host + "api/file/download?filePath=" + sceneBackgroundUrl);
            Glide.with(context).load(url).apply(requestOptions).into(imageView);
        } catch (MalformedURLException e) {
            AppLogger.log(e.toString());
        }
    }

    /**
     * Same string as the tag used in loadScenes, so onDestroy cancels a scene query that is still
     * pending.
     */
    private final String requestTag = "reqtag_family_info_query";


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViseHttp.cancelTag(requestTag);
    }
}
