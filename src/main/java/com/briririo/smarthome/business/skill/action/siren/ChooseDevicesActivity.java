/*
 * Lets the user pick one device for an SOS siren scene action and saves that choice. The family's
 * device list is fetched from the server, kept only for a fixed set of model codes, and shown in a
 * ListView whose adapter marks the current choice and grays out devices already used by other
 * siren actions in SceneInfomationActivity.staticActions. A tap goes through a firmware check
 * before it becomes selectedPid, which the adapter reads when drawing rows. On save, the pid is
 * written as SOSSirenData JSON into the action's skill field. It is then sent to the server (add
 * or update) when a scene detail is present, or posted as an ActionEvent on the bus otherwise.
 * initData uses views found in initToolbar, so initToolbar must run first.
 */
package com.briririo.smarthome.business.skill.action.siren;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.action.ActionEvent;
import com.briririo.smarthome.business.skill.bean.Action;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.business.skill.nonsupport.SkillNonsupportActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

import java.util.ArrayList;
import java.util.List;

public class ChooseDevicesActivity extends BaseActivity {
    protected Toolbar toolbar;
    protected TextView titleText;
    protected TextView rightText;

    private ListView deviceList;

    /**
     * Read from the intent and sent as the familyId parameter of every request this screen makes.
     */
    protected String familyId;
    /**
     * initData stops before loading devices or creating the adapter when either this or skill is
     * missing from the intent.
     */
    protected SkillProd skillProd;
    protected Skill skill;

    /**
     * Non-null means an existing action is being edited: it seeds selectedPid and makes
     * submitSiren update instead of add.
     */
    private ActionInfo actionInfo;

    /**
     * Pid of the chosen device. The adapter compares each row against it to show the check mark,
     * refreshDisabledDevices exempts it, and submitSiren refuses to save while it is empty.
     */
    private String selectedPid;

    /**
     * Request tags let each call cancel its own earlier request before re-issuing, and let
     * onDestroy cancel all three.
     */
    private final String familyInfoTag = "reqtag_family_info_query";
    private final String addActionTag = "reqtag_add_action";
    private final String updateActionTag = "reqtag_update_action";

    private ChooseDevicesActivity.DeviceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_srien_device);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleText = findView(R.id.tv_toolbar_title);
        rightText = findView(R.id.tv_toolbar_right_content);
        // The built-in title is cleared so only the custom titleText appears in the toolbar.
        toolbar.setTitle("");
        titleText.setText(getString(R.string.skillExecutionTitle));
        rightText.setText(getString(R.string.addSceneNameSaveLabel));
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

        // Found here rather than in initViews because initData sets its adapter.
        deviceList = findView(R.id.lv_devices);
    }

    @Override
    protected void initViews() {
        // Clicks on the save text arrive in onViewClick, which matches this view's id.
        setDebounceClick(rightText);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        this.familyId = intent.getStringExtra("intent_familyid");
        this.skillProd = (SkillProd) intent.getSerializableExtra("intent_skill_prod");
        if(skillProd == null){
            return;
        }
        this.skill = (Skill) intent.getSerializableExtra("intent_skill");
        if(skill == null){
            return;
        }
        // Replaces the generic title set in initToolbar with the skill's own name.
        titleText.setText(skill.getName());

        // The response handler calls filterDevices, which writes into the adapter created on the
        // next line.
        loadFamilyDevices(familyId);
        // Starts empty; setDevices later swaps in the filtered list.
        adapter = new ChooseDevicesActivity.DeviceAdapter(context,new ArrayList<DeviceModel>());
        adapter.setOnDeviceSelectedListener(new DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DeviceModel device) {
                onDeviceChosen(device);
            }
        });
        deviceList.setAdapter(adapter);
        actionInfo = (ActionInfo) intent.getSerializableExtra("intent_action");

        if(actionInfo != null){
            Action action = actionInfo.getAction();
            String skillStr = action.getSkill();
            // The existing action stores its device as SOSSirenData JSON in the skill field;
            // parsing it recovers the pid. If the JSON parses to null, selectedPid stays null.
            SOSSirenData data = GsonUtil.gson().fromJson(skillStr,SOSSirenData.class);
            if(data != null){
                selectedPid = data.getDevicePid();
            }
        }
        // Must run after selectedPid is seeded so the edited action's own device is not disabled.
        // Example: scene siren actions on pids A and B, editing the one on A, gives a disabled
        // list of just B.
        refreshDisabledDevices();
    }

    private void onDeviceChosen(DeviceModel device){
        // selectedPid is set only after the firmware check passes. When the nonsupport screen
        // opens, the previous selection is kept and the list is not refreshed.
        String skillFirVer = skill.getFirmwareVerLimit();
        String devFirVer = "";

        // When no connection is found, devFirVer stays empty and the firmware check below is
        // skipped, so the device is accepted.
        DeviceConnection conn =  DeviceManager.findDeviceOrGateway(device.getPid());
        if(conn != null){
            devFirVer = conn.getDevice().getDeviceVersion();
        }

        // the skill requires newer firmware than the device has
        if(!TextUtils.isEmpty(skillFirVer) && !TextUtils.isEmpty(devFirVer)){
            // Only when both versions are known and isHigherVersion reports the skill limit above
            // the device version does the nonsupport screen open, with type 2.
            if(VersionUtil.isHigherVersion(skillFirVer,devFirVer)){
                Intent intent = new Intent(this, SkillNonsupportActivity.class);
                intent.putExtra("intent_nonsupport_type",2);
                startActivity(intent);
                return;
            }
        }
        selectedPid = device.getPid();
        // Redraws rows so the check mark moves to the new device.
        adapter.notifyDataSetChanged();
    }

    // devices already used by other SOS siren actions of the scene are shown disabled
    private void refreshDisabledDevices(){
        // Static list shared with the scene screen. Each entry whose skill identifier is
        // "sosSiren" holds its device pid in the action's skill JSON.
        List<ActionInfo> actionList = SceneInfomationActivity.staticActions;
        List<String> disabledDevices = new ArrayList<>();

        for (ActionInfo action : actionList) {
            if ("sosSiren".equals(action.getSkill().getIdentifier())){
                String skill = action.getAction().getSkill();
                SOSSirenData data = GsonUtil.gson().fromJson(skill,SOSSirenData.class);
                // With selectedPid null, as when adding a new action, every pid used by a siren
                // action is disabled.
                if(!data.getDevicePid().equals(selectedPid)){
                    disabledDevices.add(data.getDevicePid());
                }
            }
        }
        adapter.setDisabledPids(disabledDevices);
    }

    @Override
    protected void onViewClick(View v) {
        if (v.getId() == R.id.tv_toolbar_right_content) {
            submitSiren();
        }
    }

    private void submitSiren(){
        // Covers both null (nothing chosen yet) and empty.
        if(TextUtils.isEmpty(selectedPid)){
            new OkDialog(
                    this,getString(R.string.editSceneResutsSelectTips),
                    getString(R.string.commonOkBtnLabel)).show();
            return;
        }

        SOSSirenData sosSiren = new SOSSirenData();
        sosSiren.setDevicePid(selectedPid);

        // update scene actions
        if(SceneInfomationActivity.staticSceneDetails != null){

            if(actionInfo != null){
                Action action = actionInfo.getAction();
                // Only type and skill are overwritten; the existing action keeps its ids for the
                // update call.
                action.setType(skillProd.getProdType());
                String sr = GsonUtil.gson().toJson(sosSiren);
                action.setSkill(sr);
                updateAction(action);
            }else{
                Action action = new Action();
                action.setType(skillProd.getProdType());
                // A new action carries product and skill ids that the edited one already has.
                action.setProdId(skillProd.getProdId());
                action.setSkillId(skill.getSkillId());
                String sr = GsonUtil.gson().toJson(sosSiren);
                action.setSkill(sr);
                addAction(action);
            }

        }else{// update local data
            if(actionInfo != null){
                ActionEvent event = new ActionEvent();

                Action action = actionInfo.getAction();
                action.setType(skillProd.getProdType());
                String sr = GsonUtil.gson().toJson(sosSiren);
                action.setSkill(sr);
                // The same Action object is set back, so the event carries the edited action
                // inside the original ActionInfo.
                actionInfo.setAction(action);

                event.setAction(actionInfo);
                BusManager.getBus().post(event);
                setResult(RESULT_OK);
                finish();
            }else{
                ActionEvent event = new ActionEvent();

                ActionInfo action = new ActionInfo();
                Action act = new Action();

                act.setType(skillProd.getProdType());
                String sr = GsonUtil.gson().toJson(sosSiren);
                act.setSkill(sr);
                // Product and skill are attached so that the new entry, once in the scene's action
                // list, has the skill identifier that refreshDisabledDevices reads.
                action.setProduct(skillProd);
                action.setAction(act);
                action.setSkill(skill);
                event.setAction(action);
                BusManager.getBus().post(event);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    public void loadFamilyDevices(String familyId){
        showLoading2();
        // Cancelling first means only the latest request can fill the list.
        ViseHttp.cancelTag(familyInfoTag);
        ViseHttp.GET("/api/family/getFamilyDeviceList")
                .tag(familyInfoTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<List<DeviceModel>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<DeviceModel>> resultModel) {
                        handleResult(resultModel);
                    }

                    public void handleResult(BaseResult resultModel) {
                        hideLoading2();
                        // A code other than "0" leaves the list as it is, with the loading view
                        // hidden and no message shown.
                        if (!"0".equals(resultModel.getCode())) {
                            return;
                        }
                        // Unchecked cast: handleResult takes a raw BaseResult, so the list type
                        // comes from the ACallback's declared generic.
                        List<DeviceModel> devices = (List<DeviceModel>) resultModel.getData();
                        filterDevices(devices);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        // A failed load is only logged; the list stays empty and the save text
                        // stays visible.
                        AppLogger.log(errMsg);
                    }
                });
    }

    // keep only the supported model codes
    private void filterDevices(List<DeviceModel> devices){
        List<DeviceModel> filteredDevices = new ArrayList<>();
        for (DeviceModel device : devices) {
            // Exact string match on the model code; devices with any other code, or a null code,
            // are dropped.
            if("010320".equals(device.getModelCode())
                    || "010324".equals(device.getModelCode())
                    || "010325".equals(device.getModelCode())
                    || "010326".equals(device.getModelCode())
                    || "010327".equals(device.getModelCode())
                    || "010328".equals(device.getModelCode())
                    || "010329".equals(device.getModelCode())
                    || "010330".equals(device.getModelCode())
                    || "010333".equals(device.getModelCode())
                    || "010332".equals(device.getModelCode())
                    || "010331".equals(device.getModelCode())
                    || "010407".equals(device.getModelCode())
                    || "010401".equals(device.getModelCode())){
                filteredDevices.add(device);
            }
        }

        // With no usable device, both the save action and the list are hidden.
        if(filteredDevices.size() == 0){
            rightText.setVisibility(View.GONE);
            deviceList.setVisibility(View.GONE);
        }else{
            rightText.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.VISIBLE);
        }
        adapter.setDevices(filteredDevices);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled so their callbacks do not run after the activity is gone.
        ViseHttp.cancelTag(familyInfoTag);
        ViseHttp.cancelTag(addActionTag);
        ViseHttp.cancelTag(updateActionTag);

    }

    private void updateAction(final Action action){
        AppLogger.log(GsonUtil.gson().toJson(action));

        showLoading2();
        ViseHttp.cancelTag(updateActionTag);
        ViseHttp.POST("/api/family/updSceneAction")
                .tag(updateActionTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", actionInfo.getAction().getSceneId())
                .addParam("actionId", action.getActionId())
                .addParam("action", GsonUtil.gson().toJson(action))
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult resultModel) {
                        handleResult(resultModel);
                    }

                    public void handleResult(BaseResult<Object> resultModel) {
                        hideLoading2();
                        // Success closes the screen with RESULT_OK; any other code shows the
                        // server's message and keeps the screen open.
                        if ("0".equals(resultModel.getCode())) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showMessageDialog(resultModel.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        // Network failure leaves the screen open so the user can retry the save.
                        showMessageDialog(getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    private void addAction(final Action action){
        AppLogger.log(GsonUtil.gson().toJson(action));

        showLoading2();
        ViseHttp.cancelTag(addActionTag);
        ViseHttp.POST("/api/family/addSceneAction")
                .tag(addActionTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .addParam("sceneId", SceneInfomationActivity.staticSceneDetails.getScene().getSceneId())
                .addParam("action", GsonUtil.gson().toJson(action))
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult resultModel) {
                        handleResult(resultModel);
                    }

                    public void handleResult(BaseResult<Object> resultModel) {
                        hideLoading2();
                        if ("0".equals(resultModel.getCode())) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showMessageDialog(resultModel.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        showMessageDialog(getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    public void showMessageDialog(String message){
        OkDialog dialog = new OkDialog(this, message, getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int btnIndex) {
                // The anonymous listener uses the local dialog, which is effectively final, to
                // close it on any button.
                dialog.cancel();
            }
        });
        dialog.show();
    }


    /**
     * Built in the adapter constructor with saturation 0, turning the check icon grayscale on
     * disabled rows.
     */
    ColorMatrixColorFilter grayFilter ;

    /**
     * Draws one row per device with name, model icon and check mark. Row state depends on the
     * outer selectedPid and on disabledPids, and a tap on an enabled row is passed to the
     * listener.
     */
    class DeviceAdapter extends BaseAdapter{
        private List<DeviceModel> devices;
        private List<String> disabledPids;
        private Context context;
        private DeviceSelectListener listener;

        public DeviceAdapter(Context context,List<DeviceModel> devices){
            this.context = context;
            this.devices = devices;
            disabledPids = new ArrayList<>();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            grayFilter = new ColorMatrixColorFilter(cm);
        }

        public void setDevices(List<DeviceModel> devices){
            // Stores the list reference as given and redraws.
            this.devices = devices;
            notifyDataSetChanged();
        }

        public void setOnDeviceSelectedListener(ChooseDevicesActivity.DeviceSelectListener listener){
            this.listener = listener;

        }

        public void setDisabledPids(List<String> disabledPids){
            // Replaces the whole disabled set; earlier pids are not merged in.
            this.disabledPids = disabledPids;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DeviceModel device = devices.get(position);
            ViewHolder holder = null;

            // Rows are recycled: a new row is inflated only when none is passed in, and its
            // ViewHolder rides in the view tag.
            if(convertView == null){
                convertView = LayoutInflater.from(ChooseDevicesActivity.this.context).inflate(R.layout.item_choose_srien_device,parent,false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceIcons.setIconByModelCode(holder.deviceIcon,device.getModelCode());
            holder.nameText.setText(device.getDeviceName());

            // The listener is rebound on every call so a recycled row reports the device it now
            // shows.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onDeviceSelected(device);
                    }
                }
            });

            // Assumes every device has a non-null pid; the check mark shows only for the selected
            // one.
            if(device.getPid().equals(selectedPid)){
                holder.chooseIcon.setVisibility(View.VISIBLE);
            }else{
                holder.chooseIcon.setVisibility(View.GONE);
            }

            // Disabled rows also show a grayed check mark and ignore taps. The else branch
            // restores filter, color and enabled state, because a recycled row may still carry a
            // disabled row's look.
            if(disabledPids.contains(device.getPid())){
                holder.chooseIcon.setVisibility(View.VISIBLE);
                holder.chooseIcon.setColorFilter(grayFilter);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.gray_a8a4a4));
                holder.itemLayout.setEnabled(false);
            }else{
                holder.chooseIcon.setColorFilter(null);
                holder.nameText.setTextColor(holder.defaultTextColors);
                holder.itemLayout.setEnabled(true);
            }

            return convertView;
        }

        class ViewHolder{
            LinearLayout itemLayout;
            ImageView deviceIcon;
            TextView nameText;
            ImageView chooseIcon;
            /**
             * Captured when the row is created so enabled rows can go back to the layout's
             * original text colors.
             */
            ColorStateList defaultTextColors;

            public ViewHolder(View view){
                itemLayout = view.findViewById(R.id.ll_device_item);
                deviceIcon = view.findViewById(R.id.iv_device);
                nameText = view.findViewById(R.id.tv_device_name);
                chooseIcon = view.findViewById(R.id.iv_device_choose);
                defaultTextColors = nameText.getTextColors();
            }
        }

    }

    /**
     * Callback from a row tap to the activity, which runs the firmware check before accepting the
     * device.
     */
    interface DeviceSelectListener{
        void onDeviceSelected(DeviceModel device);
    }
}
