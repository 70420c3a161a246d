/*
 * Shows the progress of a scene run: it reads a SceneInfo from the launching intent, lists the
 * scene's actions, and polls a status endpoint on a repeating timer until the scene leaves the
 * "doing" state or 30 polls have passed. Each successful poll can overwrite sceneStatus and
 * replace actionStatuses, then refreshes the adapter. The adapter's getView reads those two fields
 * and timedOut to pick each row's status icon, matching rows by actionId. The OK button stays
 * disabled until the run ends or times out. It then hands the scene id and last status back to the
 * caller, and the back key does nothing.
 */
package com.briririo.smarthome.business.family.familyedit.scene;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.skill.action.switchskill.SystemSkillSwitch;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行场景进度页面
 */
public class ExecuteSceneProgressActivity extends Activity {

    //头部场景名
    private TextView sceneNameView;
    //执行动作列表
    private ListView actionListView;
    //执行动作适配器
    private ActionStatusAdapter adapter;
    //执行动作状态列表
    private List<SceneExecuteCheckData.ActionStatus> actionStatuses;
    //底部确定按钮
    private TextView okButton;
    //场景信息
    private SceneInfo sceneInfo;
    //场景执行状态
    private Integer sceneStatus = SceneExecuteCheckData.SCENE_STATUS_DOING;
    //重复轮询定时器
    private CountdownTimer repeatTimer;
    //轮询次数
    private int pollCount;
    //是否超时
    private boolean timedOut = false;


    /**
     * initViews must run before loadScene, because loadScene writes the scene name into
     * sceneNameView and attaches the adapter to actionListView, and both views are looked up in
     * initViews.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_execute_scene_progress);
        initViews();
        loadScene();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the tagged request stops a late response from reaching handleResult after the
        // screen is gone. Cancelling the timer stops any further poll ticks.
        ViseHttp.cancelTag("reqtag_check_execute_progress");
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    // 初始化视图控件
    private void initViews() {
        sceneNameView = findViewById(R.id.tv_scene_name);
        actionListView = findViewById(R.id.lv_actions);
        okButton = findViewById(R.id.tv_ok);
        // Only the timer's stop branch or handleResult turns the button on again, and both need a
        // running poll. The button therefore only becomes clickable when sceneInfo was non-null.
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // sceneInfo is not null here, because the button can only be enabled through
                // polling, and polling is set up inside loadScene's null check.
                intent.putExtra("execute_scene_id", sceneInfo.getSceneInfo().getScene().getSceneId());
                intent.putExtra("execute_scene_status", sceneStatus);
                // The caller receives result code 10010 with the scene id and whatever status the
                // last poll stored, which can still be "doing" after a timeout.
                setResult(10010, intent);
                finish();
            }
        });
    }

    // 加载场景信息
    private void loadScene() {
        Intent intent = getIntent();
        // If the extra is missing, sceneInfo stays null, and the name, the list and the timer are
        // all skipped.
        sceneInfo = (SceneInfo) intent.getSerializableExtra("intent_scene_datial");
        // Starting with an empty list makes every row show the loading animation until a poll
        // returns a non-empty status list.
        actionStatuses = new ArrayList<>();
        if (sceneInfo != null) {
            Scene scene = sceneInfo.getSceneInfo().getScene();
            sceneNameView.setText(scene.getSceneName());
            List<ActionInfo> actionInfoList = sceneInfo.getSceneInfo().getActionInfoList();
            adapter = new ActionStatusAdapter(ExecuteSceneProgressActivity.this, scene, actionInfoList);
            actionListView.setAdapter(adapter);
            // 动态设置listViw的显示高度，固定为五行(超过五行也设置为五行)。
            if (adapter.getCount() >= 5) {
                // The first row is measured with an unspecified spec and then stands in for every
                // row. The height covers five rows plus the four dividers between them: with 60px
                // rows and 2px dividers, that is 60*5 + 2*5 - 2 = 308. Lists with fewer than five
                // rows keep their layout height.
                View view = adapter.getView(0, null, actionListView);
                view.measure(0, 0);
                int itemHeight = view.getMeasuredHeight();
                int dividerHeight = actionListView.getDividerHeight();
                int allItemHeight = itemHeight * 5 + dividerHeight * 5 - dividerHeight;
                ViewGroup.LayoutParams layoutParams = actionListView.getLayoutParams();
                layoutParams.height = allItemHeight;
            }

            //开启定时器
            repeatTimer = new CountdownTimer();
            // pollCount counts ticks, not successful responses, so failed or ignored polls still
            // use up the 30-tick limit.
            pollCount = 0;
            repeatTimer.startRepeating(3000, new CountdownTimer.TickListener() {
                @Override
                public void onTick(long last) {
                    pollCount++;
                    // Ticks 1 to 30 poll while the status is still "doing". Suppose a poll on tick
                    // 5 reports the scene finished: tick 6 then takes the else branch with
                    // timedOut false. If the status is still "doing" at tick 31, the else branch
                    // runs with timedOut set.
                    if (pollCount <= 30
                            && SceneExecuteCheckData.SCENE_STATUS_DOING.equals(sceneStatus)) {
                        AppLogger.log("第 " + pollCount + " 次轮询");
                        sceneStatus = SceneExecuteCheckData.SCENE_STATUS_DOING;
                        pollExecuteStatus();
                    } else {

                        // timedOut is only set when the limit is passed. A scene that reached a
                        // final status earlier is never marked as timed out, even if it needed
                        // many polls.
                        if (pollCount > 30) {
                            // 轮询超过30次视为超时
                            timedOut = true;
                        }
                        // Enabling the button, stopping the timer and refreshing the rows happen
                        // in that order. After this, getView renders the final state, whether the
                        // run ended or timed out.
                        okButton.setTextColor(getResources().getColor(R.color.material_blue_500));
                        okButton.setEnabled(true);
                        repeatTimer.cancel();
                        AppLogger.log(sceneStatus);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    // 场景执行状态轮询
    private void pollExecuteStatus() {
        // Cancelling the previous request with the same tag leaves at most one check pending. A
        // slow answer from an earlier tick is dropped instead of overwriting a newer one.
        ViseHttp.cancelTag("reqtag_check_execute_progress");
        PostRequest postRequest = (PostRequest) ViseHttp.POST("/api/family/checkExecuteStatus")
                .tag("reqtag_check_execute_progress")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("executeId", sceneInfo.getExecuteId());
        postRequest.request(new ACallback<BaseResult<SceneExecuteCheckData>>() {

            @Override
            public void onSuccess(BaseResult<SceneExecuteCheckData> data) {
                handleResult(data);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // A failed request is only logged. sceneStatus keeps its value, so the next tick
                // polls again while ticks remain.
                AppLogger.log(errMsg);
            }
        });
    }

    // 解析轮询结果
    private void handleResult(BaseResult<SceneExecuteCheckData> result) {
        // Responses whose code is not "0" are ignored, just like failed requests.
        if ("0".equals(result.getCode())) {
            SceneExecuteCheckData executeCheckData = result.getData();
            // Storing a non-"doing" status here makes the next timer tick stop polling.
            sceneStatus = executeCheckData.getSceneStatus();
            if (!SceneExecuteCheckData.SCENE_STATUS_DOING.equals(sceneStatus)) {
                // 状态不为正在执行，表示执行已结束
                okButton.setTextColor(getResources().getColor(R.color.material_blue_500));
                okButton.setEnabled(true);
            }
            // Action statuses are applied even after the scene has finished, so the final poll's
            // per-action results show up in the rows.
            updateActionStatuses(executeCheckData.getActionStatusList());
        }
    }

    // 根据服务器返回数据，更新动作执行状态
    private void updateActionStatuses(List<SceneExecuteCheckData.ActionStatus> actionStatuses) {
        // An empty list keeps the statuses already received, so rows do not fall back to the
        // "nothing received yet" display.
        if (actionStatuses.isEmpty()) return;
        // The list is replaced, not merged. An action missing from a later response loses the
        // status it had before.
        this.actionStatuses = actionStatuses;
        adapter.notifyDataSetChanged();
    }

    /**
     * One row per ActionInfo of the scene. The status icon is recomputed from the activity's
     * sceneStatus, actionStatuses and timedOut on every getView call, so notifyDataSetChanged
     * after any of them changes is enough to redraw.
     */
    class ActionStatusAdapter extends BaseAdapter {

        private Context context;

        private Scene scene;

        private List<ActionInfo> actionInfos;

        public ActionStatusAdapter(Context context, Scene scene, List<ActionInfo> actionInfos) {
            this.context = context;
            this.scene = scene;
            this.actionInfos = actionInfos;
        }

        public int getCount() {
            return actionInfos.size();
        }

        public Object getItem(int i) {
            return actionInfos.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Row content comes from the action and scene. The status icon is then set in up to three
         * passes, for "doing", ended and timed out, and a later pass overrides an earlier one.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ActionInfo actionInfo = actionInfos.get(position);
            ActionViewHolder viewHolder;
            // Rows are recycled: a reused row keeps whatever text, visibility and icon its earlier
            // position left unless a branch below sets them again.
            if (convertView == null) {
                convertView = LayoutInflater.from(ExecuteSceneProgressActivity.this)
                        .inflate(R.layout.item_scene_execute_action, parent, false);
                viewHolder = new ActionViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ActionViewHolder) convertView.getTag();
            }

            // 产品名
            SkillProd prod = actionInfo.getProduct();
            viewHolder.productNameView.setText(prod.getProdName());

            // 产品图标和动作名
            Skill skill = actionInfo.getSkill();
            // System scenes build their labels from the action's own skill JSON. All other scenes
            // show the skill name and the product icon.
            if (Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom())) {
                String val = actionInfo.getAction().getSkill();
                // The action's skill string is parsed into a SystemSkillSwitch. Only the values
                // "1" and "0" set the turn-on or turn-off label; any other value leaves the action
                // name text as it was.
                SystemSkillSwitch skillSwitch = GsonUtil.gson().fromJson(val, SystemSkillSwitch.class);

                if (skillSwitch != null) {
                    if ("1".equals(skillSwitch.getVal())) {
                        viewHolder.actionNameView.setText(context.getString(R.string.skillExecuteDoorSensoTurnOn));
                    } else if ("0".equals(skillSwitch.getVal())) {
                        viewHolder.actionNameView.setText(context.getString(R.string.skillExecuteDoorSensoTurnOff));
                    }
                }

                // 设备布防和撤防，场景布防和撤防,图标和描述需要特殊设置
                if ("SceneDisarm".equals(scene.getIdentifier())
                        || "SceneArm".equals(scene.getIdentifier())) {
                    DeviceIcons.setIconBySkill(skill, viewHolder.actionIcon);
                    viewHolder.detailsView.setVisibility(View.VISIBLE);
                    if ("camaraCtrl".equals(skill.getIdentifier())
                            || "motionCtrl".equals(skill.getIdentifier())
                            || "soundCtrl".equals(skill.getIdentifier())) {
                        viewHolder.detailsView.setText(context.getString(R.string.editSceneAlCameraLabel));
                    } else if ("doorSensorSirenCtrl".equals(skill.getIdentifier())
                            || "doorSensorPushCtrl".equals(skill.getIdentifier())) {
                        viewHolder.detailsView.setText(context.getString(R.string.editSceneAllPeriLabel));
                    } else {
                        viewHolder.detailsView.setVisibility(View.GONE);
                    }
                } else if ("SceneHomeArm".equals(scene.getIdentifier())) {
                    DeviceIcons.setIconByProd(prod, viewHolder.actionIcon);
                    // This reads the action name text set just above, for example the turn-on
                    // label followed by a space and the skill name, and shows it in the details
                    // view in place of the hidden name view.
                    String detailsText = viewHolder.actionNameView.getText() + " " + skill.getName();
                    viewHolder.actionNameView.setVisibility(View.GONE);
                    viewHolder.detailsView.setVisibility(View.VISIBLE);
                    viewHolder.detailsView.setText(detailsText);
                }
            } else {
                viewHolder.actionNameView.setText(skill.getName());
                DeviceIcons.setIconByProd(prod, viewHolder.actionIcon);
            }

            // actionId is the key used to find this row's entry in the polled status list.
            String actionId = actionInfo.getAction().getActionId();

            // 场景正在执行时
            if (sceneStatus.equals(SceneExecuteCheckData.SCENE_STATUS_DOING)) {
                // While running with no statuses received, every row shows the loading animation.
                // The drawable is cast to AnimationDrawable and started only if one is set.
                if (actionStatuses.isEmpty()) {
                    // 没有动作状态，表示还没有收到任何动作执行状态
                    viewHolder.statusIcon.setImageResource(R.drawable.loading_list_anim);
                    // 执行动画
                    AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.statusIcon.getDrawable();
                    if (animationDrawable != null) animationDrawable.start();
                } else { // 收到动作状态时
                    // Rows without a status in the list show the running state.
                    viewHolder.statusIcon.setImageResource(R.drawable.loading_list_anim);
                    AnimationDrawable loadingDrawable = (AnimationDrawable) viewHolder.statusIcon.getDrawable();
                    if (loadingDrawable != null) loadingDrawable.start();
                    for (SceneExecuteCheckData.ActionStatus as : actionStatuses) {
                        // 根据actionId确定当前的Item
                        if (actionId.equals(as.getActionId())) {
                            if (SceneExecuteCheckData.ActionStatus.ACTION_STATUS_DOING.equals(as.getActionStatus())) {
                                // 正在执行中
                                viewHolder.statusIcon.setImageResource(R.drawable.loading_list_anim);
                                // 执行动画
                                AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.statusIcon.getDrawable();
                                if (animationDrawable != null) animationDrawable.start();
                            } else if (SceneExecuteCheckData.ActionStatus.ACTION_STATUS_SUCCESS.equals(as.getActionStatus())) {
                                // 执行成功
                                viewHolder.statusIcon.setImageResource(R.mipmap.ic_right);
                            } else if (SceneExecuteCheckData.ActionStatus.ACTION_STATUS_FAIL.equals(as.getActionStatus())) {
                                // 执行失败
                                viewHolder.statusIcon.setImageResource(R.mipmap.ic_fork);
                            }
                        }
                    }
                }
            }

            // 场景结束后
            if (!sceneStatus.equals(SceneExecuteCheckData.SCENE_STATUS_DOING)) {
                // 没有得到任何动作执行状态,计为全部执行失败
                if (actionStatuses.isEmpty()) {
                    // A finished scene with no statuses received shows every row as failed.
                    viewHolder.statusIcon.setImageResource(R.mipmap.ic_fork);
                } else { // 收到动作状态
                    // Rows without a status in the list count as failed.
                    viewHolder.statusIcon.setImageResource(R.mipmap.ic_fork);
                    for (SceneExecuteCheckData.ActionStatus as : actionStatuses) {
                        // 根据actionId确定当前的Item
                        if (actionId.equals(as.getActionId())) {
                            if (SceneExecuteCheckData.ActionStatus.ACTION_STATUS_SUCCESS.equals(as.getActionStatus())) {
                                // 执行成功
                                viewHolder.statusIcon.setImageResource(R.mipmap.ic_right);
                            } else if (SceneExecuteCheckData.ActionStatus.ACTION_STATUS_DOING.equals(as.getActionStatus())
                                    || SceneExecuteCheckData.ActionStatus.ACTION_STATUS_FAIL.equals(as.getActionStatus())) {
                                // 执行失败
                                viewHolder.statusIcon.setImageResource(R.mipmap.ic_fork);
                            }
                        }
                    }
                }
            }

            // 超时失败处理
            if (timedOut) {
                // 先全部设置为失败
                viewHolder.statusIcon.setImageResource(R.mipmap.ic_fork);

                // 没有动作信息展示
                if (actionInfos.isEmpty()) {
                    viewHolder.statusIcon.setImageResource(R.mipmap.ic_fork);
                } else { // 收到动作状态时
                    // When timedOut is set, sceneStatus is still "doing", so the "doing" pass
                    // above has already run. This pass replaces its loading icons with crosses,
                    // except for rows whose matching entry reports success.
                    for (SceneExecuteCheckData.ActionStatus as : actionStatuses) {
                        // 根据actionId确定当前的Item
                        if (actionId.equals(as.getActionId())) {
                            if (SceneExecuteCheckData.ActionStatus.ACTION_STATUS_SUCCESS.equals(as.getActionStatus())) {
                                // 执行成功
                                viewHolder.statusIcon.setImageResource(R.mipmap.ic_right);
                            } else if (SceneExecuteCheckData.ActionStatus.ACTION_STATUS_DOING.equals(as.getActionStatus())
                                    || SceneExecuteCheckData.ActionStatus.ACTION_STATUS_FAIL.equals(as.getActionStatus())) {
                                // 执行失败
                                viewHolder.statusIcon.setImageResource(R.mipmap.ic_fork);
                            }
                        }
                    }
                }
            }

            return convertView;
        }

        /**
         * Holds the five row views found once per inflated row, so getView does not search the
         * layout again on reuse.
         */
        class ActionViewHolder {
            //动作图标显示
            ImageView actionIcon;
            //标题名
            TextView productNameView;
            //标题显示内容
            TextView detailsView;
            //动作名
            TextView actionNameView;
            //动作执行状态显示
            ImageView statusIcon;

            public ActionViewHolder(View itemView) {
                actionIcon = itemView.findViewById(R.id.iv_action_icon);
                productNameView = itemView.findViewById(R.id.tv_action_pro_name);
                detailsView = itemView.findViewById(R.id.tv_action_pro_details);
                actionNameView = itemView.findViewById(R.id.tv_action_name);
                statusIcon = itemView.findViewById(R.id.iv_action_status);
            }
        }
    }

    /**
     * With back disabled, the screen is left through the OK button, which is enabled only once
     * execution ends or times out.
     */
    public void onBackPressed() {
        // 屏蔽返回键
    }
}
