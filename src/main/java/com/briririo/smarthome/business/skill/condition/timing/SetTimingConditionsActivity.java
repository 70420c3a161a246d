/*
 * Edits the time trigger of a timed scene condition through an AM/PM picker, a 1–12 hour picker, a
 * minute picker and a repeat-weekday row that opens SelectRepeatDayActivity. With an
 * "intent_condition" extra, initData decodes the stored cron string to preset the pickers. Without
 * one, it prepares a new ConditionInfo and starts from the current time. saveCondition encodes the
 * pickers and repeatDays as a cron string plus the zone offset in seconds. With no scene
 * available, the condition is posted on the event bus. With a scene, it goes to the server's add
 * or update endpoint, and the screen closes on success.
 */
package com.briririo.smarthome.business.skill.condition.timing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.family.sceneedit.condition.ConditionEvent;
import com.briririo.smarthome.business.liveview.PickerView;
import com.briririo.smarthome.business.skill.bean.Condition;
import com.briririo.smarthome.business.skill.bean.ConditionInfo;
import com.briririo.smarthome.business.skill.bean.SceneDetails;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.CronParser;
import com.briririo.smarthome.framework.util.CronSchedule;
import com.briririo.smarthome.framework.util.TimeUtil;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 *
 * 描述：设置定时场景界面
 */

public class SetTimingConditionsActivity extends BaseActivity {

    /**
     * Taken from the shared scene details on SceneInfomationActivity. When it is null, saving
     * posts a ConditionEvent instead of calling the server.
     */
    private Scene scene;
    /**
     * Created only in add mode; editingCondition is set only in edit mode. Which of the two is
     * null decides the save path.
     */
    private ConditionInfo newCondition;
    private ConditionInfo editingCondition;
    private Skill skill;
    private SkillProd selectedProd;

    private Toolbar toolbar;

    private TextView titleView;

    private TextView saveView;

    private PickerView noonPicker;
    private PickerView hourPicker;
    private PickerView minutePicker;

    private List<String> noonItems = new ArrayList<>();
    private List<String> hourItems = new ArrayList<>();
    private List<String> minuteItems = new ArrayList<>();

    private CustomListItem weekItem;

    /**
     * A single instance reused across saves. Each save overwrites its cron and offset before
     * serializing it into the condition's skill JSON.
     */
    private TimerSkillData timerData;

    /**
     * Seven repeat flags in the Sunday-first order of SelectRepeatDayActivity, where 1 means the
     * day repeats. All flags default to one, so a new condition repeats every day.
     */
    private int[] repeatDays = new int[]{1, 1, 1, 1, 1, 1, 1};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_regular_time);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        saveView = (TextView) findView(R.id.tv_toolbar_right_content);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.skillTimingTitle));
        saveView.setText(getString(R.string.addFamilyNameSaveLabel));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        // Save uses a plain listener, unlike the throttled back arrow. The server calls below
        // cancel any earlier request with the same tag before sending.
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCondition();
            }
        });

        noonPicker = (PickerView) findView(R.id.pv_time_noon);
        hourPicker = (PickerView) findView(R.id.pv_time_hour);
        minutePicker = (PickerView) findView(R.id.pv_time_minute);

        weekItem = (CustomListItem) findView(R.id.ci_week);
    }

    @Override
    protected void initViews() {
        addClickListener(weekItem);
    }

    @Override
    protected void initData() {
        timerData = new TimerSkillData();

        noonItems.add(getString(R.string.skillTimingAmLabel));
        noonItems.add(getString(R.string.skillTimingPmLabel));
        noonPicker.setData(noonItems);

        // Hour item i sits at index i - 1 ("1" at 0, "12" at 11), which is why every place that
        // selects an hour subtracts one.
        for(int i = 1; i <= 12; i++) {
            hourItems.add(String.valueOf(i));
        }
        hourPicker.setData(hourItems);

        // Minute items "0" to "59" sit at the index equal to their value, so a minute is selected
        // directly by its number.
        for(int i = 0; i < 60; i++) {
            minuteItems.add(String.valueOf(i));
        }
        minutePicker.setData(minuteItems);

        Intent intent = getIntent();
        // The scene comes from a static field on SceneInfomationActivity, not from the intent. If
        // that field holds no details, scene stays null.
        if(SceneInfomationActivity.staticSceneDetails != null) {
            scene = SceneInfomationActivity.staticSceneDetails.getScene();
        }

        editingCondition = (ConditionInfo) intent.getSerializableExtra("intent_condition");
        // No condition extra means add mode. The product and skill come from their own extras, and
        // the time starts from now.
        if(editingCondition == null) {
            newCondition = new ConditionInfo();
            selectedProd = (SkillProd) intent.getSerializableExtra("intent_skill_prod");
            skill = (Skill) intent.getSerializableExtra("intent_skill");

            initTimeFromNow();
        } else {
            // Edit mode parses the condition's skill string as TimerSkillData to recover the cron.
            // If parsing gives null or the cron cannot be decoded, the pickers keep their default
            // positions, repeatDays stays all ones and the week label is not filled in.
            TimerSkillData skillData = GsonUtil.gson().fromJson(
                    editingCondition.getCondition().getSkill(),
                    TimerSkillData.class);
            selectedProd = editingCondition.getProduct();
            skill = editingCondition.getSkill();

            if(skillData != null) {
                String cron = skillData.getCron();
                CronSchedule cronSchedule = CronParser.decodeCron(cron);
                if(cronSchedule != null) {
                    setTimeFromCron(cronSchedule);
                }
            }
        }
    }

    @Override
    protected void onViewClick(View view) {
        // Passes the current flags to the repeat screen. Request code 1 is matched in
        // onActivityResult.
        if(view.getId() == R.id.ci_week) {
            Intent intent = new Intent(SetTimingConditionsActivity.this,
                    SelectRepeatDayActivity.class);
            intent.putExtra("check_data", repeatDays);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 1 replaces repeatDays. The label is refreshed after
        // any result, so a cancelled pick still shows the current flags.
        if(resultCode == RESULT_OK) {
            if(requestCode == 1) {
                // 选择重复日界面唤起
                repeatDays = data.getIntArrayExtra("check_result_data");
            }
        }
        updateWeekLabel();
    }

    /**
     * Builds the row text from the "every" label, a space, and VersionUtil's rendering of the
     * flags.
     */
    private void updateWeekLabel() {
        List<Integer> weekdays = new ArrayList<>();

        for(int day : repeatDays) {
            weekdays.add(day);
        }

        String weekStr = getString(R.string.skillTimingEveryLabel) + " " +
                VersionUtil.weekdaysToString(context, weekdays);
        // Cuts the text at its last comma, dropping the comma and everything after it. Text with
        // no comma is kept whole.
        int trimeterIndex = weekStr.lastIndexOf(",");
        if(trimeterIndex != -1) {
            weekStr = weekStr.substring(0, trimeterIndex);
        }

        weekItem.setLeftText(weekStr);
    }

    /**
     * Presets the pickers from the device clock in 24-hour form. Example: 15:42 selects the PM
     * label, hour index 15 % 12 - 1 = 2 (item "3") and minute index 42. Example: 09:05 selects AM,
     * index 8 (item "9") and minute 5.
     */
    private void initTimeFromNow() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if(hour >= 12) {
            noonPicker.setSelected(getString(R.string.skillTimingPmLabel));
            hourPicker.setSelected(hour % 12 - 1);
        } else {
            noonPicker.setSelected(getString(R.string.skillTimingAmLabel));
            hourPicker.setSelected(hour - 1);
        }

        int minute = calendar.get(Calendar.MINUTE);
        minutePicker.setSelected(minute);

        updateWeekLabel();
    }

    /**
     * Maps the decoded cron hour back onto the 12-hour pickers. Example: hour 12 selects PM and
     * index 11 ("12"). Hour 15 selects PM, becomes 3 and gives index 2. Hour 9 selects AM and
     * index 8.
     */
    private void setTimeFromCron(CronSchedule cron) {
        int hour = cron.getHour();

        int min = cron.getMinute();

        if(hour == 12) {
            noonPicker.setSelected(getString(R.string.skillTimingPmLabel));
        } else if(hour < 12) {
            noonPicker.setSelected(getString(R.string.skillTimingAmLabel));
        } else {
            noonPicker.setSelected(getString(R.string.skillTimingPmLabel));
            hour = hour % 12;
        }
        hourPicker.setSelected(hour - 1);

        minutePicker.setSelected(min);

        List<Integer> weekdays = new ArrayList<>();
        for(int day : cron.getWeekdays()) {
            weekdays.add(Integer.valueOf(day));
        }
        // repeatDays takes the cron's weekday flags, so a later visit to the repeat screen starts
        // from the stored days.
        repeatDays = cron.getWeekdays();

        // Builds the label the same way as updateWeekLabel, from the cron's weekdays.
        String weekStr = getString(R.string.skillTimingEveryLabel) + " " +
                VersionUtil.weekdaysToString(context, weekdays);
        int trimeterIndex = weekStr.lastIndexOf(",");
        weekStr = weekStr.substring(0, trimeterIndex);

        weekItem.setLeftText(weekStr);
    }

    private void saveCondition() {
        // The pickers hold text, so the selected items are parsed back to numbers. The minute
        // needs no offset.
        int min = Integer.parseInt(minutePicker.getCurrentItem());

        // Converts the 12-hour picker to 0–23. Example: "12" AM gives 12 % 12 = 0, "12" PM gives 0
        // + 12 = 12, and "3" PM gives 3 + 12 = 15. The % 24 keeps the sum inside one day.
        int hour = Integer.parseInt(hourPicker.getCurrentItem()) % 12;
        // Any item other than the AM label counts as PM.
        if(!getString(R.string.skillTimingAmLabel).equals(noonPicker.getCurrentItem())) {
            hour +=12;
            hour %= 24;
        }

        String cron;
        // Without a scene, the scene screen owns the condition list. The result travels as a
        // ConditionEvent on the bus, and nothing is sent to the server from here.
        if(scene == null) {
            if (editingCondition == null) {
                // 新增定时场景执行条件
                CronSchedule cronSchedule = new CronSchedule();
                cronSchedule.setMinute(min);
                cronSchedule.setHour(hour);
                cronSchedule.setWeekdays(repeatDays);

                cron = CronParser.encodeCron(cronSchedule);

                // 发送创建新增条件广播，将条件回传给场景界面
                ConditionEvent event = new ConditionEvent();
                Condition condition = new Condition();
                timerData.setCron(cron);
                // The zone offset is stored in seconds as the hour value times 3600. For example,
                // an offset of 8 hours becomes 28800.
                timerData.setOffsetSeconds(TimeUtil.getTimeZoneOffsetHours() * 3600);
                condition.setSkill(GsonUtil.gson().toJson(timerData));
                condition.setType(Condition.INVENTED_TYPE);
                // skill must be set here; in add mode it comes from the "intent_skill" extra.
                condition.setSkillId(skill.getSkillId());
                newCondition.setCondition(condition);
                newCondition.setProduct(selectedProd);
                newCondition.setSkill(skill);
                event.setCondition(newCondition);
                BusManager.getBus().post(event);

                setResult(RESULT_OK);
                finish();
            } else {
                // Edit without a scene updates the existing Condition object in place, keeping its
                // skill id and other fields, and posts the same ConditionInfo back.
                CronSchedule cronSchedule = new CronSchedule();
                cronSchedule.setMinute(min);
                cronSchedule.setHour(hour);
                cronSchedule.setWeekdays(repeatDays);

                cron = CronParser.encodeCron(cronSchedule);

                // 发送创建编辑条件广播，将条件回传给场景界面
                ConditionEvent event = new ConditionEvent();
                timerData.setCron(cron);
                timerData.setOffsetSeconds(TimeUtil.getTimeZoneOffsetHours() * 3600);
                Condition condition  = editingCondition.getCondition();
                condition.setSkill(GsonUtil.gson().toJson(timerData));
                condition.setType(Condition.INVENTED_TYPE);
                editingCondition.setCondition(condition);
                event.setCondition(editingCondition);
                BusManager.getBus().post(event);

                setResult(RESULT_OK);
                finish();
            }
        }else if(editingCondition == null) {
            CronSchedule cronSchedule = new CronSchedule();
            cronSchedule.setMinute(min);
            cronSchedule.setHour(hour);
            cronSchedule.setWeekdays(repeatDays);

            cron = CronParser.encodeCron(cronSchedule);

            timerData.setCron(cron);
            timerData.setOffsetSeconds(TimeUtil.getTimeZoneOffsetHours() * 3600);

            Condition condition = new Condition();
            condition.setSkill(GsonUtil.gson().toJson(timerData));
            condition.setSkillId(skill.getSkillId());
            condition.setType(Condition.INVENTED_TYPE);
            condition.setProdId(selectedProd.getProdId());

            addCondition(condition);

        } else {
            CronSchedule cronSchedule = new CronSchedule();
            cronSchedule.setMinute(min);
            cronSchedule.setHour(hour);
            cronSchedule.setWeekdays(repeatDays);

            cron = CronParser.encodeCron(cronSchedule);

            timerData.setCron(cron);
            timerData.setOffsetSeconds(TimeUtil.getTimeZoneOffsetHours() * 3600);

            // With a scene and an edited condition, only the skill JSON and the type change. The
            // condition id already on the object is what the update request sends.
            Condition condition = editingCondition.getCondition();
            condition.setSkill(GsonUtil.gson().toJson(timerData));
            condition.setType(Condition.INVENTED_TYPE);

            updateCondition(condition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending requests so their callbacks do not show dialogs on, or finish, a screen
        // that is already gone.
        ViseHttp.cancelTag("req_condition_update");
        ViseHttp.cancelTag("req_condition_add");
    }

    /**
     * 更新条件
     */
    private void updateCondition(Condition condition) {
        AppLogger.e(GsonUtil.gson().toJson(condition));
        showLoading2();
        // Any earlier update with this tag is cancelled first, so only the answer to the latest
        // save is handled.
        ViseHttp.cancelTag("req_condition_update");
        // The condition travels twice: its id as conditionId and its whole JSON as condition.
        ViseHttp.POST("/api/family/updSceneCondition")
                .tag("req_condition_update")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", scene.getFamilyId())
                .addParam("sceneId", scene.getSceneId())
                .addParam("conditionId", condition.getConditionId())
                .addParam("condition", GsonUtil.gson().toJson(condition))
                .request(new ACallback<BaseResult<SceneDetails>>() {
                    @Override
                    public void onSuccess(BaseResult<SceneDetails> data) {
                        handleResult(data);
                    }

                    private void handleResult(BaseResult<SceneDetails> data) {
                        hideLoading2();
                        // "0" is the success code. Any other code shows the server's message and
                        // keeps the screen open. A network failure shows the network tip.
                        if("0".equals(data.getCode())){
                            finish();
                        }else{
                            showError(data.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        // This path ignores errCode and errMsg and shows only the generic network
                        // tip, keeping transport errors apart from server codes.
                        showError(getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * 添加智能规则条件
     */
    private void addCondition(Condition condition) {
        AppLogger.e(GsonUtil.gson().toJson(condition));
        showLoading2();

        // Same cancel-by-tag step as the update path, using the add tag.
        ViseHttp.cancelTag("req_condition_add");
        ViseHttp.POST("/api/family/addSceneCondition")
                .tag("req_condition_add")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", scene.getFamilyId())
                .addParam("sceneId", scene.getSceneId())
                .addParam("condition", GsonUtil.gson().toJson(condition))
                .addParam("sceneType", Scene.SCENE_TYPE_AUTO.toString())
                .request(new ACallback<BaseResult<Object>>() {
                    @Override
                    public void onSuccess(BaseResult<Object> data) {
                        handleResult(data);
                    }

                    private void handleResult(BaseResult<Object> data) {
                        hideLoading2();
                        if("0".equals(data.getCode())){
                            // Sets RESULT_OK before closing, so the caller can tell a successful
                            // add from backing out.
                            setResult(RESULT_OK);
                            finish();
                        }else{
                            showError(data.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        showError(getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    /**
     * Shows msg in a one-button dialog that only closes itself. The screen behind it stays as it
     * was.
     */
    private void showError(String msg) {
        final OkDialog dialog =
                new OkDialog(context, msg, getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
