/*
 * Lets the user choose an on ("1") or off ("0") value for a device switch skill and saves that
 * choice as a scene action. initData reads the family, product, skill and any existing action from
 * the intent. When an existing action is being edited, it preselects the value parsed from that
 * action's skill JSON. Tapping a row in the adapter writes selectedValue, and saveSetting wraps it
 * in a SystemSkillSwitch serialized with Gson. When SceneInfomationActivity.staticSceneDetails is
 * set, the action is posted to the server as an update or an add; otherwise it is returned to the
 * scene editor in a bus ActionEvent, and the screen closes with RESULT_OK.
 */
package com.briririo.smarthome.business.skill.action.switchskill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.action.ActionEvent;
import com.briririo.smarthome.business.skill.bean.Action;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

public class ActionSkillSwitchActivity extends BaseActivity{
    private Toolbar toolbar;
    private TextView titleView;
    private TextView saveView;
    private ListView skillListView;
    /**
     * Holds the raw values the rows represent; their order fixes the row order.
     */
    private List<String> switchValues;

    private SwitchValueAdapter switchAdapter;

    private String familyId;
    private ActionInfo actionInfo;
    private SkillProd skillProd;
    private Skill skill;

    /**
     * Null until the user taps a row or an existing action supplies a value; saveSetting refuses
     * to save while it is null, and while it is null no row shows a check mark.
     */
    private String selectedValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_skill_switch);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        saveView = findView(R.id.tv_toolbar_right_content);
        toolbar.setTitle("");
        saveView.setText(getString(R.string.addFamilyNameSaveLabel));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // The back arrow only finishes the activity; the listener is built with a 1000 ms interval
        // so that repeated taps are throttled.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        skillListView = findView(R.id.lv_skill_switch);
    }

    @Override
    protected void initViews() {
        // Routes taps on the toolbar's right-hand save text to onViewClick.
        registerClickViews(saveView);

    }

    @Override
    protected void initData() {


        Intent intent = getIntent();
        // A null actionInfo means a new action is being created; a non-null one means an existing
        // action is being edited, and every branch of saveSetting splits on this.
        familyId = intent.getStringExtra("intent_familyid");
        actionInfo = (ActionInfo) intent.getSerializableExtra("intent_actioninfo");
        skillProd = (SkillProd) intent.getSerializableExtra("intent_skill_pro");
        skill = (Skill) intent.getSerializableExtra("intent_skill");

        // Uses titleView, so initToolbar must already have run, and the "intent_skill" extra must
        // be present or this throws.
        titleView.setText(skill.getName());

        // "1" is added first and "0" second, so the turn-on row is drawn above the turn-off row.
        switchValues = new ArrayList<>();
        switchValues.add("1");
        switchValues.add("0");

        switchAdapter = new SwitchValueAdapter(switchValues);
        // The adapter reads selectedValue each time a row is drawn, so the preselected value
        // assigned below still shows its check mark once the list lays out.
        skillListView.setAdapter(switchAdapter);

        if (actionInfo != null) {
            // 编辑已有动作时回显当前的开关值
            Action action = actionInfo.getAction();
            // The action's skill field holds the Gson JSON of a SystemSkillSwitch, as written by
            // saveSetting.
            String s = action.getSkill();
            SystemSkillSwitch systemSkillSwitch = GsonUtil.gson().fromJson(s, SystemSkillSwitch.class);
            // Gson returns null for a null input string, so an action without stored skill JSON
            // leaves nothing preselected.
            if(systemSkillSwitch!=null){
                selectedValue = systemSkillSwitch.getVal();
            }
        }
}

    @Override
    protected void onViewClick(View view) {
        // Only the save view is registered for clicks, so this is the only case.
        switch (view.getId()) {
            case R.id.tv_toolbar_right_content:
                saveSetting();
                break;
        }
    }

    private void saveSetting() {
        if(selectedValue == null){
            new OkDialog(this, getString(R.string.editSceneResutsSelectTips), getString(R.string.commonOkBtnLabel)).show();
            return;
        }
        SystemSkillSwitch systemSkillSwitch = new SystemSkillSwitch();
        systemSkillSwitch.setVal(selectedValue);


        // A non-null static scene means the scene already exists on the server, so the action is
        // sent at once; otherwise the scene is still being assembled locally.
        if (SceneInfomationActivity.staticSceneDetails != null) {
            // 场景已存在：直接提交到服务器
            if (actionInfo != null) {
                // Reuses the stored action so that its actionId and sceneId stay set for
                // updateAction; only the skill JSON is replaced.
                Action action = actionInfo.getAction();
                action.setSkill(GsonUtil.gson().toJson(systemSkillSwitch));
                updateAction(action);
            } else {
                // A new server-side action takes its type, product id and association id from the
                // chosen product, and its skill id from the chosen skill.
                Action action = new Action();
                action.setType(skillProd.getProdType());
                action.setProdId(skillProd.getProdId());
                action.setAssociationId(skillProd.getDevicePid());
                action.setSkillId(skill.getSkillId());
                action.setSkill(GsonUtil.gson().toJson(systemSkillSwitch));

                addAction(action);
            }
        } else {
            // 场景尚未创建：通过事件把动作交回编辑页面
            if (actionInfo != null) {
                // Edits the passed-in ActionInfo in place, then attaches the product and skill so
                // the editor can display the action without another lookup.
                ActionEvent actionEvent = new ActionEvent();
                Action action = actionInfo.getAction();
                action.setType(Action.DEVICE_TYPE);
                action.setAssociationId(skillProd.getDevicePid());
                action.setSkill(GsonUtil.gson().toJson(systemSkillSwitch));
                actionInfo.setProduct(skillProd);
                actionInfo.setAction(action);
                actionInfo.setSkill(skill);
                actionEvent.setAction(actionInfo);
                BusManager.getBus().post(actionEvent);

                // The result is set before finish so the calling screen receives RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                ActionEvent actionEvent = new ActionEvent();
                // This local variable shadows the field, which is null in this branch.
                ActionInfo actionInfo = new ActionInfo();
                Action action = new Action();
                action.setType(Action.DEVICE_TYPE);
                action.setAssociationId(skillProd.getDevicePid());
                action.setSkill(GsonUtil.gson().toJson(systemSkillSwitch));
                actionInfo.setProduct(skillProd);
                actionInfo.setAction(action);
                actionInfo.setSkill(skill);
                actionEvent.setAction(actionInfo);
                BusManager.getBus().post(actionEvent);

                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Sends the edited action to the scene's update endpoint; the sceneId comes from the stored
     * action and the token from the in-memory cache.
     */
    private void updateAction(final Action action) {
        AppLogger.log(GsonUtil.gson().toJson(action));
        // Cancels any request still pending under the same tag first, so quick repeated saves
        // leave only the latest request in flight.
        ViseHttp.cancelTag("req_action_update");
        ViseHttp.POST("/api/family/updSceneAction")
                .tag("req_action_update")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", actionInfo.getAction().getSceneId())
                .addParam("actionId", action.getActionId())
                .addParam("action",GsonUtil.gson().toJson(action))
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> result) {
                        // Only code "0" closes the screen; any other code keeps it open without
                        // showing a message.
                        if ("0".equals(result.getCode())) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // On a transport failure the error is logged and a dialog is shown, but
                        // the screen stays open so the user can retry.
                        AppLogger.log(errMsg);
                        new OkDialog(ActionSkillSwitchActivity.this, getString(R.string.commonNetworkErrorTips), getString(R.string.commonOkBtnLabel)).show();
                    }
                });
    }

    /**
     * Posts a new action into the scene whose id comes from the static
     * SceneInfomationActivity.staticSceneDetails, so that field must still be set when this runs.
     */
    private void addAction(Action action) {
        AppLogger.log(GsonUtil.gson().toJson(action));
        // Cancels any pending add request first, for the same reason as in updateAction.
        ViseHttp.cancelTag("req_action_add");
        ViseHttp.POST("/api/family/addSceneAction")
                .tag("req_action_add")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", SceneInfomationActivity.staticSceneDetails.getScene().getSceneId())
                .addParam("action",GsonUtil.gson().toJson(action))
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> result) {
                        if ("0".equals(result.getCode())) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        AppLogger.log(errMsg);
                        new OkDialog(ActionSkillSwitchActivity.this, getString(R.string.commonNetworkErrorTips), getString(R.string.commonOkBtnLabel)).show();
                    }
                });
    }

    /**
     * Inner adapter that reads and writes the activity's selectedValue, which makes the rows a
     * single-choice list.
     */
    class SwitchValueAdapter extends BaseAdapter {
        List<String> values;

        public SwitchValueAdapter(List<String> values) {
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int i) {
            return values.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final String value = values.get(i);

            SwitchViewHolder holder;
            // A new row is inflated and its holder stored in the view tag only when no recycled
            // view is passed; otherwise the cached holder is reused.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_skill_switch, viewGroup, false);
                holder = new SwitchViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (SwitchViewHolder) view.getTag();
            }
            // Picks the turn-on label for "1" and the turn-off label for "0"; any other value
            // would keep whatever text a recycled row already had.
            if("1" == value){
                holder.nameView.setText(getText(R.string.skillExecuteDoorSensoTurnOn));
            }else if("0" == value){
                holder.nameView.setText(getText(R.string.skillExecuteDoorSensoTurnOff));
            }
            // Uses equals, so a null selectedValue checks no row.
            if (value.equals(selectedValue)) {
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row replaces the selection and redraws every row, which clears the
                    // check mark from the previously chosen row.
                    selectedValue = value;
                    notifyDataSetChanged();
                }
            });
            return view;
        }

        /**
         * Caches the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        class SwitchViewHolder {
            LinearLayout itemLayout;
            TextView nameView;
            ImageView checkView;

            public SwitchViewHolder(View view) {
                itemLayout = view.findViewById(R.id.ll_skill_item);
                nameView = view.findViewById(R.id.tv_skill_name);
                checkView = view.findViewById(R.id.iv_check);
            }
        }
    }
}
