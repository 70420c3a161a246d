/*
 * Shows the products a scene can use as actions in two lists, custom and device, and leads the
 * user from a tapped product to a skill screen. initData reads the family id and scene from the
 * launch intent, builds both adapters and asks SetActionsPresenter for the product lists, which
 * come back through showCustomProds and showDeviceProds. Tapping a row stores the product in
 * selectedProd and requests its skills. showSkills then either handles a single skill itself or
 * opens a selection screen, and those screens receive selectedProd, familyId and, for the skill
 * list, the scene. Any child screen that returns RESULT_OK closes this one as well.
 */
package com.briririo.smarthome.business.skill.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomListView;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.skill.action.push.ChoosePushUserActivity;
import com.briririo.smarthome.business.skill.action.scene.ChooseSceneActivity;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.business.skill.nonsupport.SkillNonsupportActivity;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 设置执行任务页.
 */
public class SetActionsActivity extends BaseActivity implements SkillActionContract.ActionsView {
    /**
     * Callback that each adapter invokes with the product of the tapped row; initData gives each
     * adapter its own instance.
     */
    interface ProdSelectListener {
        void onProdSelected(SkillProd skillProd);
    }

    private Toolbar toolbar;
    private TextView titleView;

    private TextView customTitleView;
    private CustomListView customListView;
    private CustomListView deviceListView;
    private TextView noDeviceView;
    private SkillProdAdapter customAdapter;
    private SkillProdAdapter deviceAdapter;

    private SetActionsPresenter presenter;
    /**
     * Read from the launch intent in initData and sent with every presenter request.
     */
    private String familyId;
    /**
     * Its origin selects the sceneFrom value passed on each request and decides whether the custom
     * list is shown at all.
     */
    private Scene scene;

    /**
     * Product of the last tapped row, set before loadProdSkills so that handleSkill and
     * startSkillSelection, which run when the skill list arrives, forward that same product.
     */
    private SkillProd selectedProd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_execute);
    }

    @Override
    protected void initViews() {}

    /**
     * Besides the toolbar, this looks up the list and placeholder views, and initData attaches
     * adapters to them, so it has to run before initData.
     */
    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.skillExecutionTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View view) {
                finish();
            }
        });

        customTitleView = (TextView) findView(R.id.tv_custom_title);
        customListView = (CustomListView) findView(R.id.lv_custom_execute);
        deviceListView = (CustomListView) findView(R.id.lv_device_execute);
        noDeviceView = (TextView) findView(R.id.tv_no_device);
    }

    @Override
    protected void initData() {
        // Both extras are read only when an intent exists.
        Intent intent = getIntent();
        if (intent != null) {
            familyId = intent.getStringExtra("intent_family");
            scene = (Scene) intent.getSerializableExtra("intent_scene");
        }
        presenter = new SetActionsPresenter(this);
        // Each list starts empty and is filled when the presenter's response arrives.
        customAdapter = new SkillProdAdapter(context, new ArrayList<>());
        deviceAdapter = new SkillProdAdapter(context, new ArrayList<>());
        // Both listeners do the same thing: remember the product and request its skills, passing
        // SCENE_FORM_SYSTEM when the scene's origin equals it and SCENE_FORM_USER in every other
        // case, a null origin included.
        customAdapter.setListener(new ProdSelectListener() {
            @Override
            public void onProdSelected(SkillProd prod) {
                selectedProd = prod;
                presenter.loadProdSkills(familyId, selectedProd.getProdId(),
                        Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom()) ? Scene.SCENE_FORM_SYSTEM : Scene.SCENE_FORM_USER);
            }
        });
        deviceAdapter.setListener(new ProdSelectListener() {
            @Override
            public void onProdSelected(SkillProd prod) {
                selectedProd = prod;
                presenter.loadProdSkills(familyId, selectedProd.getProdId(),
                    Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom()) ? Scene.SCENE_FORM_SYSTEM : Scene.SCENE_FORM_USER);
            }
        });
        customListView.setAdapter(customAdapter);
        deviceListView.setAdapter(deviceAdapter);
        // Requested only after both adapters are attached, so the callbacks always have a list to
        // update.
        presenter.loadActionProds(familyId,
                Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom()) ? Scene.SCENE_FORM_SYSTEM : Scene.SCENE_FORM_USER);
        //根据scene，区分智能场景还是场景联动，如果是智能场景，隐藏掉自定义执行任务
        if (Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom())) {
            customTitleView.setVisibility(View.GONE);
            customListView.setVisibility(View.GONE);
            // Clearing the text means that, for a system scene, an empty device list shows a blank
            // placeholder instead of the layout's text.
            noDeviceView.setText(null);
        }
    }

    @Override
    public void showCustomProds(List<SkillProd> prods) {
        // Custom products are shown even when the list is empty; only the device list switches to
        // a placeholder.
        customAdapter.updateProds(prods);
    }

    @Override
    public void showDeviceProds(List<SkillProd> prods) {
        // An empty device list hides the list and shows noDeviceView, and a non-empty one reverses
        // that, so a later load can switch either way.
        if (prods.isEmpty()) {
            deviceListView.setVisibility(View.GONE);
            noDeviceView.setVisibility(View.VISIBLE);
        } else {
            noDeviceView.setVisibility(View.GONE);
            deviceAdapter.updateProds(prods);
            deviceListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or empty result does nothing. A single push skill is handled directly with no
     * chooser; any other skill list opens a selection screen.
     */
    @Override
    public void showSkills(List<Skill> skills) {
        if (skills == null || skills.size() == 0) {
            return;
        }
        // Exactly one skill goes to handleSkill; two or more go straight to the chooser.
        if (skills.size() == 1) {
            Skill skill = skills.get(0);
            handleSkill(skill);
        } else {
            //弹出本地的技能列表，根据对应的情况，进行跳转
            startSkillSelection(skills);
        }
    }

    /**
     * 对skill的进行逻辑获取和判断
     * @param skill            skill.
     */
    private void handleSkill(Skill skill) {
        // Only a skill identified as uniInform is handled specially, first by a version check and
        // then by the push-user chooser; any other single skill is wrapped in a one-element list
        // and sent on as if several had come back.
        if ("uniInform".equals(skill.getIdentifier())) {
            String limit = skill.getAndroidVerLimit();
            // A blank limit skips the check; otherwise, if VersionUtil reports this version as
            // limited, a nonsupport screen opens with type 1 and the push chooser is not started.
            if (!TextUtils.isEmpty(limit) && VersionUtil.isVersionLimited(this, limit)) {
                Intent intent = new Intent(this, SkillNonsupportActivity.class);
                intent.putExtra("intent_nonsupport_type", 1);
                startActivity(intent);
                return;
            }
            Intent intent = new Intent(this, ChoosePushUserActivity.class);
            intent.putExtra("intent_skill_prod", selectedProd);
            intent.putExtra("intent_familyid", familyId);
            intent.putExtra("intent_skill", skill);
            // Every child screen uses request code 1001; onActivityResult looks only at the result
            // code.
            startActivityForResult(intent, 1001);
        } else {
            // Wrapping the single skill in a list lets it take the same path as a multi-skill
            // result.
            startSkillSelection(new ArrayList<>(Collections.singletonList(skill)));
        }
    }

    /**
     * 多个技能时，根据prod类型跳转到场景选择或技能列表.
     * @param skills           skills.
     */
    public void startSkillSelection(List<Skill> skills) {
        // Branches only on selectedProd's model code: FFFF02 opens ChooseSceneActivity, and any
        // other product opens ActionsSkillListActivity, which alone also receives the scene.
        if ("FFFF02".equals(selectedProd.getModelCode())) {
            //场景
            Intent intent = new Intent(this, ChooseSceneActivity.class);
            intent.putExtra("intent_skill_prod", selectedProd);
            intent.putExtra("intent_familyid", familyId);
            // The list goes in as a Serializable extra, so its implementation has to be
            // serializable; the ArrayList passed from handleSkill is.
            intent.putExtra("intent_skill_list", (Serializable) skills);
            startActivityForResult(intent, 1001);
        } else {
            // 设备没有判断了
            Intent intent = new Intent(this, ActionsSkillListActivity.class);
            intent.putExtra("intent_skill_prod", selectedProd);
            intent.putExtra("intent_familyid", familyId);
            intent.putExtra("intent_skill_list", (Serializable) skills);
            intent.putExtra("intent_scene", scene);
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning RESULT_OK, whatever its request code, closes this screen too; any
        // other result keeps the lists open so another product can be picked.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showMessage(String message) {
        // Error text from a failed skill request is shown here as a short toast.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Used for both lists; each row is inflated from item_condition, and taps are passed to the
     * listener that initData sets.
     */
    class SkillProdAdapter extends BaseAdapter {
        Context context;
        List<SkillProd> prods;
        ProdSelectListener listener;

        public SkillProdAdapter(Context context, List<SkillProd> prods) {
            this.context = context;
            this.prods = prods;
        }

        /**
         * Keeps the given list reference instead of copying it, then asks the list view to redraw.
         */
        public void updateProds(List<SkillProd> prods) {
            this.prods = prods;
            notifyDataSetChanged();
        }

        public void setListener(ProdSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return prods.size();
        }

        @Override
        public Object getItem(int position) {
            return prods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SkillProd prod = prods.get(position);
            ViewHolder holder;
            View v = convertView;
            // A row is inflated only when no recycled view is offered, and its ViewHolder travels
            // on the view's tag so that reuse skips the lookups.
            if (v == null) {
                v = LayoutInflater.from(SetActionsActivity.this.context)
                        .inflate(R.layout.item_condition, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            bindIcon(holder, prod);
            holder.nameView.setText(prod.getProdName());
            // A new listener is set on every bind, so a recycled row reports the product now at
            // its position, not the one it showed before.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that happen before setListener has been called are ignored.
                    if (listener != null) {
                        listener.onProdSelected(prod);
                    }
                }
            });
            return v;
        }

        //根据prod载入图标
        private void bindIcon(ViewHolder holder, SkillProd prod) {
            if (prod == null) {
                return;
            }
            // Known model codes map to fixed icons, with 010402 and 010407 sharing
            // ic_skill_doorbell; an unknown code clears the image so a recycled row does not keep
            // the previous product's icon.
            if ("FF0002".equals(prod.getModelCode())) {
                holder.icon.setImageResource(R.mipmap.ic_timing);
            } else if ("FF0001".equals(prod.getModelCode())) {
                holder.icon.setImageResource(R.mipmap.ic_manual);
            } else if ("FFFF03".equals(prod.getModelCode())) {
                holder.icon.setImageResource(R.mipmap.ic_sos);
            } else if ("FFFF01".equals(prod.getModelCode())) {
                holder.icon.setImageResource(R.mipmap.ic_push);
            } else if ("FFFF02".equals(prod.getModelCode())) {
                holder.icon.setImageResource(R.mipmap.ic_scene);
            } else if ("010320".equals(prod.getModelCode())) {
                holder.icon.setImageResource(R.mipmap.ic_device_camera);
            } else if ("010402".equals(prod.getModelCode())) {
                holder.icon.setImageResource(R.mipmap.ic_skill_doorbell);
            } else if ("010407".equals(prod.getModelCode())) {
                holder.icon.setImageResource(R.mipmap.ic_skill_doorbell);
            } else if ("010324".equals(prod.getModelCode())) {
                holder.icon.setImageResource(R.mipmap.ic_cc);
            } else if ("010401".equals(prod.getModelCode())) {
                holder.icon.setImageResource(R.mipmap.ic_sensor_close);
            } else {
                holder.icon.setImageDrawable(null);
            }
        }

        /**
         * Holds the child views of one item_condition row, found once when the row is inflated.
         */
        class ViewHolder {
            LinearLayout container;
            ImageView icon;
            TextView nameView;

            public ViewHolder(View view) {
                container = (LinearLayout) view.findViewById(R.id.ll_condition_item);
                icon = (ImageView) view.findViewById(R.id.iv_condition_icon);
                nameView = (TextView) view.findViewById(R.id.tv_condition_name);
            }
        }
    }
}
