/*
 * Lets the user pick the skill an automation scene should run for one product, then saves it as a
 * scene action. initData reads the scene, the scene to execute and any existing action from the
 * intent, loads the skill list from the server when none was passed in, and hands the adapter the
 * skills that other actions already use on the same device. Picking a skill first checks its app
 * and firmware version limits; some skills then open a further chooser. Saving sends an HTTP add
 * or update when SceneInfomationActivity.staticSceneDetails is set, and otherwise posts an
 * ActionEvent on the bus. An OK result from any child screen closes this one with OK.
 */
package com.briririo.smarthome.business.skill.action;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.action.ActionEvent;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.skill.action.push.ChoosePushUserActivity;
import com.briririo.smarthome.business.skill.action.siren.ChooseDevicesActivity;
import com.briririo.smarthome.business.skill.action.switchskill.ActionSkillSwitchActivity;
import com.briririo.smarthome.business.skill.base.SkillAdapter;
import com.briririo.smarthome.business.skill.base.SkillListBaseActivity;
import com.briririo.smarthome.business.skill.bean.Action;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.nonsupport.SkillNonsupportActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.request.GetRequest;
import com.vise.xsnow.http.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 执行动作选择
 */
public class ActionsSkillListActivity extends SkillListBaseActivity {
	/**
	 * Picks the save path in onViewClick: 1 uses saveSceneSkillAction and 2 uses
	 * saveDeviceSkillAction. It stays 1 unless initData finds an extended model code.
	 */
	private int deviceKind = 1;
	/**
	 * Non-null only when the screen was opened to change an existing action item; both save
	 * methods then reuse its Action instead of building a new one.
	 */
	private ActionInfo actionInfo;
	/**
	 * Copied from executeScene in setupSkillList and used as the association id of scene-type
	 * actions; it stays null when no execute scene was passed.
	 */
	private String executeSceneId;
	private Scene scene;
	/**
	 * Set only after a pick passes both version checks in onSkillSelected; while it is null, save
	 * shows a tip dialog instead.
	 */
	private Skill selectedSkill;
	private Scene executeScene;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_skilllist);
	}
	
	@Override
	protected void initToolbar(){
		super.initToolbar();
	}
	
	@Override
	protected void initViews(){
		super.initViews();
	}

	@Override
	protected void initData(){
		super.initData();
		
		scene = (Scene)getIntent().getSerializableExtra("intent_scene");
		executeScene = (Scene)getIntent().getSerializableExtra("intent_execute_scene");
		// Runs before the adapter listener is attached and before any network load; loadSkillList
		// calls it again once server data arrives.
		setupSkillList();

		adapter.setListener(new SkillAdapter.SkillAdapterListener() {
			@Override
			public void onSkillChosen(Skill skill) {
				onSkillSelected(skill);
			}

			@Override
			public void onSkillDetail(Skill skill) {
				openSkillSwitch(skill);
			}

		});
		actionInfo = (ActionInfo)getIntent().getSerializableExtra("intent_action");
		
		if(null != skillProd){
			String productId = skillProd.getProdId();
			String modelCode = skillProd.getModelCode();
			// For model "FFFF03" the save button is hidden, so a pick can only finish the screen
			// through a child screen's OK result.
			if("FFFF03".equals(modelCode)){
				saveView.setVisibility(View.GONE);
			}
			// Example: "FFFF02" gives 1 and an extended model gives 2. Any other model keeps the
			// default 1 and is saved as a scene-type action.
			if("FFFF02".equals(modelCode)){
				deviceKind = 1;
			}else if(DeviceIcons.isExtendedModel(modelCode)){
				deviceKind = 2;
			}
			//加载动作技能列表
			if((null == skills || 0 == skills.size()) && null != scene){
				int sceneFrom = (Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom()) ?
						Scene.SCENE_FORM_SYSTEM : Scene.SCENE_FORM_USER);
				loadSkillList(familyId, productId, sceneFrom);
			}
			//回显当前技能
			List<Skill> selectedSkills = new ArrayList<>();

			// Only actions whose product has the same model code and type 0, with an association
			// id equal to this device's pid, count. The skill currently being edited is left out
			// by identifier, so it is not reported as used by another action.
			for(ActionInfo info : SceneInfomationActivity.staticActions){	//获取静态动作信息集合
				if(info.getProduct().getModelCode().equals(skillProd.getModelCode())){	//设备与设备需单独判断
					switch(skillProd.getProdType()){
						case 0:
							if(skillProd.getDevicePid().equals(info.getAction().getAssociationId())){
								if(null == currentSkill){
									selectedSkills.add(info.getSkill());
								}else{
									if(!info.getSkill().getIdentifier().equals(currentSkill.getIdentifier())){
										selectedSkills.add(info.getSkill());
									}
								}
							}
							break;
						default:
							break;
					}
				}
			}
			adapter.setSelectedSkills(selectedSkills);
		}
		// System scenes hide saving and put the adapter into edit mode, whatever the product.
		if(null != scene && Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom())){
			saveView.setVisibility(View.GONE);
			adapter.setEditMode(true);
		}
	}

	@Override
	protected void onSkillSelected(Skill skill) {
		//提示框
		String verLimit = skill.getAndroidVerLimit();
		// App version gate: an unsupported app shows the nonsupport screen with type 1 and the
		// pick is not recorded.
		if (!TextUtils.isEmpty(verLimit) && VersionUtil.isAppVersionUnsupported(this, verLimit)) {
			Intent intent = new Intent(this, SkillNonsupportActivity.class);
			intent.putExtra("intent_nonsupport_type", 1);
			startActivity(intent);
			return;
		}
		String deviceId = skillProd.getDevicePid();
		// The firmware gate is skipped when there is no device pid, no firmware limit, no
		// connection found or an empty device version; dc is dereferenced only after currVer
		// proves it was found.
		if (!TextUtils.isEmpty(deviceId)) {
			String firmwareVerLimit = skill.getFirmwareVerLimit();
			String currVer = "";
			DeviceConnection dc = DeviceManager.findDeviceOrGateway(deviceId);
			if (dc != null) {
				currVer = dc.getDevice().getDeviceVersion();
			}

			if (!TextUtils.isEmpty(firmwareVerLimit) && !TextUtils.isEmpty(currVer)) {
				if (VersionUtil.isVersionUnsupported(firmwareVerLimit, currVer)) {
					Intent intent = new Intent(this, SkillNonsupportActivity.class);
					intent.putExtra("device_model", dc.getDevice());
					intent.putExtra("intent_nonsupport_type", 2);
					startActivity(intent);
					return;
				}
			}
		}
		// The pick is recorded and the list redrawn before any chooser opens, so coming back from
		// a cancelled chooser still leaves this skill selected for save.
		selectedSkill = skill;
		adapter.setCurrentSkill(selectedSkill);
		adapter.notifyDataSetChanged();
		// Only "sosInform" and "sosSiren" open a further screen; every other identifier just stays
		// selected until save is tapped.
		if ("sosInform".equals(skill.getIdentifier())) {
			openPushUserChooser(skill);
		} else if ("sosSiren".equals(skill.getIdentifier())) {
			openSirenDeviceChooser(skill);
		} else if ("sceneEnable".equals(skill.getIdentifier()) || "sceneDisable".equals(skill.getIdentifier()) || "sceneExecute".equals(skill.getIdentifier())
			|| "dingdongSound".equals(skill.getIdentifier()) || "alarmSound".equals(skill.getIdentifier()) || "capture".equals(skill.getIdentifier())
			|| "privacyOn".equals(skill.getIdentifier()) || "privacyOff".equals(skill.getIdentifier())) {

		}
	}

	private void setupSkillList() {
		// When the execute scene is of the hand type, only "sceneExecute" skills are listed; in
		// every other case the full list is shown.
		if (null != executeScene) {
			executeSceneId = executeScene.getSceneId();
			if (Scene.SCENE_TYPE_HAND.equals(executeScene.getSceneType())) {
				List<Skill> sceneExecuteSkills = new ArrayList<>();
				for (Skill skill : skills) {
					if ("sceneExecute".equals(skill.getIdentifier())) {
						sceneExecuteSkills.add(skill);
					}
				}
				adapter.setSkills(sceneExecuteSkills);
			} else {
				adapter.setSkills(skills);
			}
		} else {
			adapter.setSkills(skills);
		}
	}

	/**
	 * Reached from the adapter's detail callback. It repeats the same app and firmware gates as
	 * onSkillSelected, then opens the switch screen with request code 1, whose OK result is
	 * handled in onActivityResult.
	 */
	private void openSkillSwitch(Skill skill) {
		String verLimit = skill.getAndroidVerLimit();
		if(!TextUtils.isEmpty(verLimit)) {
			if(VersionUtil.isAppVersionUnsupported(ActionsSkillListActivity.this, verLimit)) {
				Intent intent = new Intent(ActionsSkillListActivity.this, 
						SkillNonsupportActivity.class);
				intent.putExtra("intent_nonsupport_type", 1);
				startActivity(intent);
				return;
			}
		}

		String deviceId = skillProd.getDevicePid();
		if (!TextUtils.isEmpty(deviceId)) {
			String firmwareVerLimit = skill.getFirmwareVerLimit();
			String currVer = "";

			DeviceConnection dc = DeviceManager.findDeviceOrGateway(deviceId);
			if (dc != null) {
				currVer = dc.getDevice().getDeviceVersion();
			}
			if (!TextUtils.isEmpty(firmwareVerLimit) && !TextUtils.isEmpty(currVer)) {
				if (VersionUtil.isVersionUnsupported(firmwareVerLimit, currVer)) {
					Intent intent = new Intent(ActionsSkillListActivity.this,
							SkillNonsupportActivity.class);
					intent.putExtra("device_model", dc.getDevice());
					intent.putExtra("intent_nonsupport_type", 2);
					startActivity(intent);
					return;
				}
			}
		}
		Intent intent = new Intent(this, ActionSkillSwitchActivity.class);
		intent.putExtra("intent_skill_pro", skillProd);
		intent.putExtra("intent_skill", skill);	//选中的技能
		startActivityForResult(intent, 1);
		AppLogger.log(skill);
	}

	/**保存场景技能动作数据
	 * @param skill
	 */
	private void saveSceneSkillAction(Skill skill){
		// A non-null staticSceneDetails means an existing scene is being edited, so changes go
		// straight to the server; otherwise the scene is still being created and the result goes
		// back over the bus.
		if(null != SceneInfomationActivity.staticSceneDetails){	//编辑模式
			if(null != actionInfo){	//从修改动作项跳转过来的
				// The existing action object is changed in place: only its skill, type and
				// association are rewritten before it is sent as an update.
				Action action = actionInfo.getAction();
				action.setSkillId(skill.getSkillId());
				action.setType(Action.SCENE_TYPE);	//场景
				action.setAssociationId(executeSceneId);
				updateSceneAction(action);
			}else{
				Action action = new Action();
				String modelCode = skillProd.getModelCode();
				action.setType(skillProd.getProdType());
				action.setProdId(skillProd.getProdId());
				// Example: for "FFFF02" the new action points at the execute scene id; for any
				// other model it points at this device's pid.
				if("FFFF02".equals(modelCode)){
					action.setAssociationId(executeSceneId);
				}else{
					action.setAssociationId(skillProd.getDevicePid());
				}
				action.setSkillId(skill.getSkillId());
				addSceneAction(action);
			}
		}else{	//创建模式
			if (null != actionInfo) {
				// Create mode with an existing item: the action becomes scene type pointing at
				// executeSceneId, and the posted ActionInfo keeps its product.
				ActionEvent actionEvent = new ActionEvent();
				Action action = actionInfo.getAction();
				action.setType(Action.SCENE_TYPE);	//场景
				action.setAssociationId(executeSceneId);
				actionInfo.setAction(action);
				actionInfo.setSkill(skill);
				actionEvent.setAction(actionInfo);
				BusManager.getBus().post(actionEvent);
				// Setting OK before finishing lets the caller tell a save from a back press.
				setResult(RESULT_OK);
				finish();
			} else { 
				ActionEvent actionEvent = new ActionEvent();
				ActionInfo actionInfo2 = new ActionInfo();
				Action action = new Action();
				action.setType(Action.SCENE_TYPE);	//场景
				action.setAssociationId(executeSceneId);
				actionInfo2.setProduct(skillProd);
				actionInfo2.setAction(action);
				actionInfo2.setSkill(skill);
				actionEvent.setAction(actionInfo2);
				BusManager.getBus().post(actionEvent);
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**保存设备技能动作数据
	 * @param skill
	 */
	private void saveDeviceSkillAction(Skill skill){
		if(null != SceneInfomationActivity.staticSceneDetails){
			if(null != actionInfo){
				// In edit mode only the skill id of the existing action is changed; its type and
				// association stay as they were.
				Action action = actionInfo.getAction();
				action.setSkillId(skill.getSkillId());
				updateSceneAction(action);
			}else{
				Action action = new Action();
				action.setType(skillProd.getProdType());
				action.setProdId(skillProd.getProdId());
				action.setAssociationId(skillProd.getDevicePid());
				action.setSkillId(skill.getSkillId());
				addSceneAction(action);
			}
		}else{
			// Create mode always marks the action as device type, associates it with this device's
			// pid and attaches the current product before posting the event.
			if (null != actionInfo) {
				ActionEvent actionEvent = new ActionEvent();
				Action action = actionInfo.getAction();
				action.setType(Action.DEVICE_TYPE);	//设备
				action.setAssociationId(skillProd.getDevicePid());
				actionInfo.setProduct(skillProd);
				actionInfo.setAction(action);
				actionInfo.setSkill(skill);
				actionEvent.setAction(actionInfo);
				BusManager.getBus().post(actionEvent);
				setResult(RESULT_OK);
				finish();
			} else {
				ActionEvent actionEvent = new ActionEvent();
				ActionInfo actionInfo2 = new ActionInfo();
				Action action = new Action();
				action.setType(Action.DEVICE_TYPE);
				action.setAssociationId(skillProd.getDevicePid());
				actionInfo2.setProduct(skillProd);
				actionInfo2.setAction(action);
				actionInfo2.setSkill(skill);
				actionEvent.setAction(actionInfo2);
				BusManager.getBus().post(actionEvent);
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	protected void onViewClick(View v){
		// Only the toolbar's right button, the save button, is handled; other view ids are
		// ignored.
		switch (v.getId()) {
			case R.id.tv_toolbar_right_content:	//保存
				if(null == selectedSkill){
					OkDialog dia = new OkDialog(this, 
							getString(R.string.editSceneResutsSelectTips), 
							getString(R.string.commonOkBtnLabel));
					dia.show();
					return;
				}
				if(1 == deviceKind){
					saveSceneSkillAction(selectedSkill);
				}else if(2 == deviceKind){
					saveDeviceSkillAction(selectedSkill);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Cancelling by tag stops any pending save request when the screen is destroyed; the list
		// request has no tag and is not cancelled here.
		ViseHttp.cancelTag("req_action_update");
		ViseHttp.cancelTag("req_action_add");
	}
	
//////专门属于执行动作的方法///////////////////////////////////////////////////////////////////////////////
	private void openPushUserChooser(Skill skill) {
		Intent intent = new Intent(ActionsSkillListActivity.this, 
				ChoosePushUserActivity.class);
		// Both choosers start with request code 1001, and onActivityResult treats their OK result
		// like any other.
		intent.putExtra("intent_skill_prod", skillProd);
		intent.putExtra("intent_familyid", familyId);
		intent.putExtra("intent_skill", skill);
		startActivityForResult(intent, 1001);
	}

	private void openSirenDeviceChooser(Skill skill) {
		String deviceId = skillProd.getDevicePid();
		// Only the firmware limit is checked again here, because onSkillSelected has already
		// passed the app version limit before this is called.
		if (!TextUtils.isEmpty(deviceId)) {
			String verLimit = skill.getFirmwareVerLimit();
			String currVer = "";

			DeviceConnection dc = DeviceManager.findDeviceOrGateway(deviceId);
			if (dc != null) {
				currVer = dc.getDevice().getDeviceVersion();
			}
			if (!TextUtils.isEmpty(verLimit) && !TextUtils.isEmpty(currVer)) {
				if (VersionUtil.isVersionUnsupported(verLimit, currVer)) {
					Intent intent = new Intent(ActionsSkillListActivity.this,
							SkillNonsupportActivity.class);
					intent.putExtra("device_model", dc.getDevice());
					intent.putExtra("intent_nonsupport_type", 2);
					startActivity(intent);
					return;
				}
			}
		}
		Intent intent = new Intent(ActionsSkillListActivity.this, 
				ChooseDevicesActivity.class);
		intent.putExtra("intent_skill_prod", skillProd);
		intent.putExtra("intent_familyid", familyId);
		intent.putExtra("intent_skill", skill);
		startActivityForResult(intent, 1001);
	}

	private void updateSceneAction(Action action){
		AppLogger.log(GsonUtil.gson().toJson(action));
		// Cancelling the previous request with the same tag first leaves at most one update in
		// flight when save is tapped repeatedly.
		ViseHttp.cancelTag("req_action_update");
		PostRequest request = ViseHttp.POST("/api/family/updSceneAction")
				.tag("req_action_update")
				.addParam("token", (String)MemoryCache.getInstance().get("mcache_token"))
				.addParam("familyId", familyId)
				.addParam("sceneId", actionInfo.getAction().getSceneId())
				.addParam("actionId", action.getActionId());
		request.addParam("action", GsonUtil.gson().toJson(action));
		request.request(new ACallback<BaseResult<Object>>(){

			@Override
			public void onSuccess(BaseResult<Object> result){
				handleResult(result);
			}

			@Override
			public void onFail(int errCode, String errMsg){
				AppLogger.log(errMsg);
				Toast.makeText(ActionsSkillListActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			}
			
			protected void handleResult(BaseResult<Object> result){
				// Only code "0" finishes the screen with OK; any other code leaves it open without
				// a message, while transport failures show a toast.
				if("0".equals(result.getCode())){
					setResult(RESULT_OK);
					ActionsSkillListActivity.this.finish();
				}
			}

		});
	}
	private void addSceneAction(Action action){
		AppLogger.log(GsonUtil.gson().toJson(action));
		ViseHttp.cancelTag("req_action_add");
		PostRequest request = ViseHttp.POST("/api/family/addSceneAction")
				.tag("req_action_add")
				.addParam("token", (String)MemoryCache.getInstance().get("mcache_token"))
				.addParam("familyId", familyId)
				.addParam("sceneId", SceneInfomationActivity.staticSceneDetails.getScene().getSceneId());
		request.addParam("action", GsonUtil.gson().toJson(action));
		request.request(new ACallback<BaseResult<Object>>(){

			@Override
			public void onSuccess(BaseResult<Object> result){
				handleResult(result);
			}

			@Override
			public void onFail(int errCode, String errMsg){
				AppLogger.log(errMsg);
				Toast.makeText(ActionsSkillListActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			}
			
			protected void handleResult(BaseResult<Object> result){
				if("0".equals(result.getCode())){
					setResult(RESULT_OK);
					ActionsSkillListActivity.this.finish();
				}
			}

		});
	}
	
	
	/**
	 * The scene origin is sent as its decimal string. On a "0" code the returned list replaces the
	 * skills field and setupSkillList rebuilds the adapter, including the hand-scene filter.
	 */
	public void loadSkillList(String familyId, String productId, int sceneFrom){
		GetRequest request = ViseHttp.GET("/api/family/getProdActionSkillList")
				.addParam("token", (String)MemoryCache.getInstance().get("mcache_token"))
				.addParam("familyId", familyId)
				.addParam("prodId", productId)
				.addParam("sceneFrom", String.valueOf(sceneFrom));
		request.request(new ACallback<BaseResult<List<Skill>>>(){

			@Override
			public void onSuccess(BaseResult<List<Skill>> result){
				handleResult(result);
			}

			@Override
			public void onFail(int errCode, String errMsg){
				AppLogger.log(errMsg);
				Toast.makeText(ActionsSkillListActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			}
			
			protected void handleResult(BaseResult<List<Skill>> result){
				if("0".equals(result.getCode())){
					skills = (ArrayList<Skill>)result.getData();
					setupSkillList();
				}
			}

		});	
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child screen, whether the switch screen with request code 1 or a chooser with 1001,
		// that returns OK closes this screen with OK too; a cancelled child leaves the list open
		// for another pick.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

}
