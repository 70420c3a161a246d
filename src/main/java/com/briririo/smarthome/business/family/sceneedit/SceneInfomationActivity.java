/*
 * Shows one smart-home scene with its trigger conditions, actions, name, banner background and
 * all-or-any trigger type, and lets the user edit it in one of two modes chosen in initData. In
 * template mode (editType 1002), edits stay in the adapters and the static lists until saveScene
 * sends one create request. In existing-scene mode (1001), each removal, trigger-type change or
 * background change goes through the presenter, and its view callbacks then update the screen.
 * Child screens send new or edited conditions and actions back over the event bus, and
 * selectedCondition or selectedAction marks which row they replace.
 */
package com.briririo.smarthome.business.family.sceneedit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.common.log.LogUtil;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomListView;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.family.SystemGalleryActivity;
import com.briririo.smarthome.business.family.bean.ImageFileBean;
import com.briririo.smarthome.business.family.familyedit.ImagePicker;
import com.briririo.smarthome.business.family.sceneedit.action.ActionEvent;
import com.briririo.smarthome.business.family.sceneedit.action.SystemActionAdapter;
import com.briririo.smarthome.business.family.sceneedit.action.TriggerAdapter;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.family.sceneedit.condition.ConditionAdapter;
import com.briririo.smarthome.business.family.sceneedit.condition.ConditionEvent;
import com.briririo.smarthome.business.family.sceneedit.condition.ConditionTriggerAdapter;
import com.briririo.smarthome.business.skill.action.ActionsSkillListActivity;
import com.briririo.smarthome.business.skill.action.SetActionsActivity;
import com.briririo.smarthome.business.skill.action.push.ChoosePushUserActivity;
import com.briririo.smarthome.business.skill.action.scene.ChooseSceneActivity;
import com.briririo.smarthome.business.skill.action.siren.ChooseDevicesActivity;
import com.briririo.smarthome.business.skill.action.switchskill.ActionSkillSwitchActivity;
import com.briririo.smarthome.business.skill.bean.Action;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.Condition;
import com.briririo.smarthome.business.skill.bean.ConditionInfo;
import com.briririo.smarthome.business.skill.bean.SceneCreateDetails;
import com.briririo.smarthome.business.skill.bean.SceneDetails;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.business.skill.condition.ConditionsSkillListActivity;
import com.briririo.smarthome.business.skill.condition.SetConditionsActivity;
import com.briririo.smarthome.business.skill.condition.timing.SetTimingConditionsActivity;
import com.briririo.smarthome.framework.event.SystemSceneBgEvent;
import com.briririo.smarthome.framework.network.AppConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The presenter built in initData calls back into the SceneEditView methods below after its
 * requests finish. Each callback updates the adapters, the public static lists, the banner or the
 * trigger header, so those must stay consistent with each other.
 */
public class SceneInfomationActivity extends BaseActivity implements SceneEditContract.SceneEditView {

    /**
     * 当前场景的触发条件列表
     */
    public static List<ConditionInfo> staticConditions;
    /**
     * 当前场景的执行动作列表
     */
    public static List<ActionInfo> staticActions;
    /**
     * 已加载的场景详情，onResume时用于重新获取
     */
    public static SceneDetails staticSceneDetails;
    /**
     * Read from the intent extra "scene_detail" and passed to child screens as "intent_scene". Its
     * type, name, background and trigger type are changed in place, and it is the scene sent by
     * saveScene. showSceneDetails reads the server copy into a local variable and never replaces
     * this field, so the id used later is the one from the intent.
     */
    private Scene scene;
    /**
     * Shorter and longer edges of the full display in pixels, set in initToolbar. The banner is
     * sized from the shorter one, so its width stays the same in either orientation.
     */
    private int screenShortSide;
    private int screenLongSide;
    /**
     * Starts as the "intent_family" extra. initFromScene and showSceneDetails overwrite it with
     * the scene's own family id, and it can be empty when the screen is opened for a smart button.
     */
    private String familyId;
    /**
     * Handed to both triggerAdapter and armTriggerAdapter when they are built in initData.
     */
    private List<ConditionInfo> conditionList;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView toolbarRightText;
    private FrameLayout bgLayout;
    private ImageView bgSelectView;
    /**
     * 1001：编辑已有场景，1002：从模板创建
     */
    private int editType;
    private TextView sceneNameText;
    private ImageView sceneEditIcon;
    private ImageView triggerArrow;
    private CustomListView triggerListView;
    private CustomListView actionListView;
    private TextView triggerTypeText;
    /**
     * Built on first use by showBgSelectDialog and then reused. triggerDialog is rebuilt each time
     * it is shown.
     */
    private BottomSelectDialog bgSelectDialog;
    private BottomSelectDialog triggerDialog;
    private TextView addTriggerText;
    private TextView addActionText;

    /**
     * Adapters come in two pairs. triggerAdapter and actionAdapter back user scenes and non-arm
     * system scenes, while armTriggerAdapter and armActionAdapter back the "SceneArm" and
     * "SceneDisarm" scenes. Only the first pair is counted by refreshTriggerUi.
     */
    private TriggerAdapter actionAdapter;
    private List<ActionInfo> actionList;
    private ConditionTriggerAdapter triggerAdapter;
    private SystemActionAdapter armActionAdapter;
    private ConditionAdapter armTriggerAdapter;
    /**
     * Created lazily by the camera or album option. onActivityResult then uses it to crop and load
     * the picked image, so it must exist when results for request codes 1001 to 1003 arrive.
     */
    private ImagePicker permissionHelper;
    private Button removeButton;
    private Button getButton;
    /**
     * Options and target used by loadBackground. The banner placeholder shows while loading and on
     * error, and the target sets the loaded drawable as the FrameLayout background instead of
     * putting it into an ImageView.
     */
    private RequestOptions requestOptions;
    private SimpleTarget<Drawable> bgTarget;
    private ImageFileBean selectedImage;
    /**
     * Holds the last cropped image, so onImageUploaded can show it locally once the upload returns
     * a file path.
     */
    private Bitmap bgBitmap;
    /**
     * 当前点击的条件触发信息
     */
    private ConditionInfo selectedCondition;
    /**
     * 当前点击的动作执行信息
     */
    private ActionInfo selectedAction;
    /**
     * How conditions combine, starting as AND. It is set from the loaded scene, from the trigger
     * dialogs or from onTriggerTypeChanged, and it is copied into the scene only by saveScene.
     */
    private int triggerType = Scene.SCENE_TRIGGER_TYPE_AND;
    private View bottomLine;
    /**
     * Created and attached in initData and detached in onDestroy. All network work for loading,
     * saving, removing and uploading goes through it.
     */
    private SceneEditPresenterImpl presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene_infomation);
        // Registering here and unregistering in onDestroy keeps the @Subscribe methods receiving
        // events for the whole life of the screen. This includes the time while child screens that
        // post ConditionEvent, ActionEvent and SystemSceneBgEvent sit on top.
        BusManager.getBus().register(this);
    }

    @Override
    protected void initToolbar() {
        // 配置工具栏
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        toolbarTitle = (TextView) findView(R.id.tv_toolbar_title);
        toolbar.setTitle("");
        toolbarRightText = (TextView) findView(R.id.tv_toolbar_right_content);
        toolbarRightText.setText(getString(R.string.familySaveLabel));
        // The save entry starts hidden. Only the template paths make it visible: initFromTemplate
        // for a custom-named template and showTemplateDetails for a user template.
        toolbarRightText.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // Back navigation is wrapped in the throttled listener with a 1000 ms window.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        triggerTypeText = (TextView) findView(R.id.iv_trigger_type);
        triggerArrow = (ImageView) findView(R.id.iv_trigger_arrow);
        addTriggerText = (TextView) findView(R.id.tv_scene_add_trigger);
        addActionText = (TextView) findView(R.id.tv_scene_add_action);
        sceneNameText = (TextView) findView(R.id.tv_scene_nick);
        sceneEditIcon = (ImageView) findView(R.id.iv_scene_edit);
        bgSelectView = (ImageView) findView(R.id.iv_scene_bg_select);
        bgLayout = (FrameLayout) findView(R.id.fl_scene_edit_bg);
        removeButton = (Button) findView(R.id.btn_scene_remove);
        triggerListView = (CustomListView) findView(R.id.lv_trigger);
        actionListView = (CustomListView) findView(R.id.lv_actions);
        bottomLine = findView(R.id.view_bottom_line);
        getButton = (Button) findView(R.id.btn_scene_get);

        // getRealSize measures the whole display including system bars, and sorting the two edges
        // makes the result the same in either orientation. A 1080 by 2340 portrait reading and a
        // 2340 by 1080 landscape reading both give short 1080 and long 2340.
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        if (point.x > point.y) {
            screenShortSide = point.y;
            screenLongSide = point.x;
        } else {
            screenShortSide = point.x;
            screenLongSide = point.y;
        }
        // DiskCacheStrategy.ALL lets Glide keep both the downloaded file and the decoded image, so
        // reloading the same download URL after onResume can be served from its disk cache.
        requestOptions = new RequestOptions().placeholder(R.mipmap.bg_banner_scene_select).error(R.mipmap.bg_banner_scene_select).diskCacheStrategy(DiskCacheStrategy.ALL);
        bgTarget = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                bgLayout.setBackground(resource);
            }
        };
        // Banner height is 0.5625 of the short side, a 16:9 box. With a 1080 px short side the
        // layout is 1080 by 607, because 607.5 is cut down by the int cast. Using
        // LinearLayout.LayoutParams requires the banner's parent to be a LinearLayout.
        bgLayout.setLayoutParams(new LinearLayout.LayoutParams(screenShortSide, (int) (screenShortSide * 0.5625d)));
    }

    @Override
    protected void initViews() {
        // onViewClick handles each of these ids. The banner itself gets plain listeners below, and
        // showArmScene and showSystemScene later clear them to make the background fixed.
        setDebounceClick(toolbarRightText);
        setDebounceClick(addTriggerText);
        setDebounceClick(sceneNameText);
        setDebounceClick(triggerTypeText);
        setDebounceClick(triggerArrow);
        setDebounceClick(addActionText);
        setDebounceClick(sceneEditIcon);
        setDebounceClick(bgSelectView);
        setDebounceClick(removeButton);
        setDebounceClick(getButton);
        bgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBgSelectDialog();
            }
        });
        // The long press opens the same dialog and returns true to consume the event, so no click
        // follows it.
        bgLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showBgSelectDialog();
                return true;
            }
        });
    }

    @Override
    protected void initData() {
        // The presenter must exist before the init paths below run, because initFromTemplate and
        // initFromScene call it straight away.
        presenter = new SceneEditPresenterImpl(this);
        presenter.attachView(this);
        // The "scene_detail" extra is required, since both init paths read from scene immediately.
        familyId = getIntent().getStringExtra("intent_family");
        scene = (Scene) getIntent().getSerializableExtra("scene_detail");
        conditionList = new ArrayList<>();
        triggerAdapter = new ConditionTriggerAdapter(context, conditionList);
        // Each adapter's own click callback leads to a removal confirmation. Tapping a whole row
        // is handled separately by setItemClickEnabled and opens the editor for that item.
        triggerAdapter.setClickListener(new ConditionTriggerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ConditionInfo conditionInfo, int position) {
                confirmRemoveCondition(conditionInfo);
            }
        });
        armTriggerAdapter = new ConditionAdapter(context, conditionList);
        armTriggerAdapter.setClickListener(new ConditionAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ConditionInfo conditionInfo, int position) {
                confirmRemoveCondition(conditionInfo);
            }
        });
        actionList = new ArrayList<>();
        actionAdapter = new TriggerAdapter(context, actionList);
        actionAdapter.setClickListener(new TriggerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ActionInfo conditionInfo, int position) {
                confirmRemoveAction(conditionInfo);
            }
        });
        armActionAdapter = new SystemActionAdapter(context, actionList);
        armActionAdapter.setClickListener(new SystemActionAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ActionInfo conditionInfo, int position) {
                confirmRemoveAction(conditionInfo);
            }
        });
        bgTarget = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                bgLayout.setBackground(resource);
            }
        };

        // Fresh lists are made for every instance and onDestroy nulls them, so code that reads
        // them must only run while this screen is alive.
        staticConditions = new ArrayList<>();
        staticActions = new ArrayList<>();

        // Only the intent action "action_from_template" selects template mode. Any other action,
        // or none, opens an existing scene.
        String action = getIntent().getAction();
        if (!TextUtils.isEmpty(action) && "action_from_template".equals(action)) {
            initFromTemplate();
        } else {
            initFromScene();
        }
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            // Both the Get button and the toolbar save call saveScene, which checks the lists and
            // sends a create request.
            case R.id.btn_scene_get:
                saveScene();
                break;
            case R.id.btn_scene_remove:
                final OkCancelDialog dialog = new OkCancelDialog(
                        SceneInfomationActivity.this
                        , getString(R.string.editFamilyDeleteScenePopTips)
                        , getString(R.string.editFamilyDeletePopDeleteLabel)
                        , getString(R.string.commonCancelBtnLabel));
                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        // Deletion is sent only after confirmation, and onSceneDeleted then
                        // finishes the screen.
                        presenter.deleteScene(familyId, scene.getSceneId());
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();
                break;
            case R.id.iv_scene_bg_select:
                showBgSelectDialog();
                break;
            case R.id.iv_scene_edit:
            case R.id.tv_scene_nick:
                // Request code 3 brings the edited name back in onActivityResult under
                // "scene_name". The current editType goes along as "scene_edit_type".
                Intent intent = new Intent(SceneInfomationActivity.this, SceneNameEditActivity.class);
                intent.putExtra("scene_nick", sceneNameText.getText().toString());
                intent.putExtra("family_id", familyId);
                intent.putExtra("scene_id", scene.getSceneId());
                intent.putExtra("scene_edit_type", editType);


                startActivityForResult(intent, 3);
                break;
            case R.id.iv_trigger_arrow:
            case R.id.iv_trigger_type:
                // The all-or-any choice only applies with two or more triggers. With zero or one
                // the tap does nothing, and refreshTriggerUi hides the arrow in that case too.
                if (triggerAdapter.getCount() > 1) {
                    showTriggerTypeDialog();
                }
                break;
            case R.id.tv_scene_add_action:
                // Cleared so that, in actionsUpdate, an event returning from this flow cannot
                // replace whichever action row was last opened for editing.
                selectedAction = null;
                intent = new Intent(SceneInfomationActivity.this, SetActionsActivity.class);
                intent.putExtra("intent_family", familyId);
                intent.putExtra("intent_scene", scene);
                startActivity(intent);
                break;
            case R.id.tv_scene_add_trigger:
                // Cleared for the same reason, because conditionsUpdate swaps out
                // selectedCondition whenever it is non-null.
                selectedCondition = null;
                // When at least one trigger exists, the user first picks all or any. This sets
                // triggerType locally, then opens the condition picker. The first option sets AND,
                // the second sets OR, and the third cancels. With no triggers the picker opens
                // directly and triggerType is left alone.
                if (triggerAdapter.getCount() >= 1) {
                    triggerDialog = new BottomSelectDialog(context
                            , getString(R.string.editSceneAddTriggerPopAll)
                            , getString(R.string.editSceneAddTriggerPopEither)
                            , getString(R.string.editSceneAddTriggerPopCancel));
                    triggerDialog.setListener(new BottomSelectDialog.OptionClickListener() {
                        @Override
                        public void onZeroItemClick() {
                        }

                        @Override
                        public void onFirstItemClick() {
                            triggerType = Scene.SCENE_TRIGGER_TYPE_AND;
                            gotoSetConditions();
                        }

                        @Override
                        public void onSecondItemClick() {
                            triggerType = Scene.SCENE_TRIGGER_TYPE_OR;
                            gotoSetConditions();
                        }

                        @Override
                        public void onThirdItemClick() {
                            triggerDialog.cancel();
                        }
                    });
                    // With setCancelable(false), back and outside taps cannot dismiss the dialog,
                    // so it closes only through its options.
                    triggerDialog.setCancelable(false);
                    triggerDialog.show();
                } else {
                    gotoSetConditions();
                }
                break;
            case R.id.tv_toolbar_right_content:
                saveScene();
                break;
            default:
                break;
        }
    }

    /**
     * 从模板创建的情况下的信息页面初始化
     */
    private void initFromTemplate() {
        // Template scenes start enabled, AND-combined and automatic. conditionsUpdate may later
        // change the type based on the model code of an added condition.
        scene.setEnable(Scene.SCENE_ENABLE);
        scene.setSceneTriggerType(Scene.SCENE_TRIGGER_TYPE_AND);
        scene.setSceneType(Scene.SCENE_TYPE_AUTO);
        // Template mode makes conditionsUpdate and actionsUpdate apply events locally and makes
        // applyTriggerType skip the presenter.
        editType = 1002;
        triggerArrow.setVisibility(View.GONE);
        // The template detail is fetched only when the template has an id, and the reply arrives
        // in showTemplateDetails.
        if (!TextUtils.isEmpty(scene.getSceneId())) {
            presenter.getTemplateSceneDetail(familyId, scene.getSceneId());
        }
        // A missing name, or one containing the custom-scene label text, starts a blank user
        // scene. The default name is shown, rows become editable, the scene is marked as user-made
        // (the branch saveScene uses to collect items) and the save entry appears. Any other
        // template keeps its name and waits for showTemplateDetails.
        if (TextUtils.isEmpty(scene.getSceneName())
                || scene.getSceneName().contains(getString(R.string.addSceneGuideCustomLabel))) {
            sceneNameText.setText(getString(R.string.addSceneDefaultNameLabel1));
            setItemClickEnabled(true, true);
            scene.setSceneFrom(Scene.SCENE_FORM_USER);
            toolbarTitle.setText(getString(R.string.editSceneTitle));
            toolbarRightText.setVisibility(View.VISIBLE);
            sceneNameText.setVisibility(View.VISIBLE);
            sceneEditIcon.setVisibility(View.VISIBLE);
            bgSelectView.setVisibility(View.VISIBLE);
            triggerListView.setAdapter(triggerAdapter);
            actionListView.setAdapter(actionAdapter);

        } else {
            sceneNameText.setText(scene.getSceneName());
        }
    }


    /**
     * 从系统场景或者用户场景进入的情况下的信息页面初始化
     */
    private void initFromScene() {
        // Existing-scene mode makes the bus handlers ignore condition and action events and sends
        // removals and type changes through the presenter. familyId is taken from the scene,
        // overriding the intent extra, and the lists are filled in showSceneDetails.
        editType = 1001;
        toolbarRightText.setVisibility(View.GONE);
        familyId = scene.getFamilyId();
        sceneNameText.setText(scene.getSceneName());
        sceneNameText.setVisibility(View.VISIBLE);
        presenter.getSceneDetail(scene.getFamilyId(), scene.getSceneId());
    }

    /**
     * 根据触发条件类型跳转到相对应的页面
     * @param condition
     */
    private void editCondition(ConditionInfo condition) {
        // Null rows are ignored. The row is stored in selectedCondition before a screen opens, so
        // the ConditionEvent sent back replaces it. Model code "FF0002" opens
        // SetTimingConditionsActivity, and codes accepted by DeviceIcons.isExtendedModel open the
        // skill list. Any other code opens nothing, but selectedCondition still stays set.
        if (condition == null) {
            return;
        }
        this.selectedCondition = condition;
        Intent intent;

        // The row's product must be non-null, since its model code chooses the screen.
        String prodModel = condition.getProduct().getModelCode();
        if ("FF0002".equals(prodModel)) {
            intent = new Intent(SceneInfomationActivity.this, SetTimingConditionsActivity.class);
            intent.putExtra("intent_scene", scene);
            intent.putExtra("intent_condition", condition);
            startActivity(intent);
        } else if (DeviceIcons.isExtendedModel(prodModel)) {
            intent = new Intent(SceneInfomationActivity.this, ConditionsSkillListActivity.class);
            intent.putExtra("intent_skill_prod", condition.getProduct());
            intent.putExtra("intent_familyid", familyId);
            intent.putExtra("intent_now_skill", condition.getSkill());
            intent.putExtra("intent_scene", scene);
            intent.putExtra("intent_condition", condition);
            startActivity(intent);
        }
    }

    /**
     * 根据过滤的動作类型跳转到相对应的页面
     * @param action
     */
    private void editAction(ActionInfo action) {
        if (action == null) {
            return;
        }
        this.selectedAction = action;
        SkillProd product = action.getProduct();
        Skill skill = action.getSkill();
        Intent intent;
        // For system scenes every action opens ActionSkillSwitchActivity whatever its product, and
        // this branch returns before the model-code checks.
        if (Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom())) {
            intent = new Intent(SceneInfomationActivity.this, ActionSkillSwitchActivity.class);
            intent.putExtra("intent_familyid", familyId);
            intent.putExtra("intent_actioninfo", action);
            intent.putExtra("intent_skill_pro", product);
            intent.putExtra("intent_skill", skill);
            startActivity(intent);
            return;
        }
        // For other scenes the model code picks the screen, and for some codes the skill
        // identifier picks it too. "FFFF03" splits on "sosSiren" (ChooseDevicesActivity) and
        // "sosInform" (ChoosePushUserActivity). "FFFF01" handles only "uniInform", and "FFFF02"
        // opens ChooseSceneActivity without a skill. "010320" and "010324" open the skill list
        // with the current skill. Unmatched combinations open nothing.
        if ("FFFF03".equals(product.getModelCode())) {
            if ("sosSiren".equals(skill.getIdentifier())) {
                intent = new Intent(SceneInfomationActivity.this, ChooseDevicesActivity.class);
                intent.putExtra("intent_familyid", familyId);
                intent.putExtra("intent_skill_prod", product);
                intent.putExtra("intent_skill", skill);
                intent.putExtra("intent_action", action);
                startActivity(intent);
            } else if ("sosInform".equals(skill.getIdentifier())) {
                intent = new Intent(SceneInfomationActivity.this, ChoosePushUserActivity.class);
                intent.putExtra("intent_familyid", familyId);
                intent.putExtra("intent_skill_prod", product);
                intent.putExtra("intent_skill", skill);
                intent.putExtra("intent_action", action);
                startActivity(intent);
            }
        } else if ("FFFF01".equals(product.getModelCode())) {
            if ("uniInform".equals(skill.getIdentifier())) {
                intent = new Intent(SceneInfomationActivity.this, ChoosePushUserActivity.class);
                intent.putExtra("intent_familyid", familyId);
                intent.putExtra("intent_skill_prod", product);
                intent.putExtra("intent_skill", skill);
                intent.putExtra("intent_action", action);
                startActivity(intent);
            }
        } else if ("FFFF02".equals(product.getModelCode())) {
            intent = new Intent(SceneInfomationActivity.this, ChooseSceneActivity.class);
            intent.putExtra("intent_familyid", familyId);
            intent.putExtra("intent_skill_prod", product);
            intent.putExtra("intent_action", action);
            startActivity(intent);
        } else if ("010320".equals(product.getModelCode())
                || "010324".equals(product.getModelCode())) {
            intent = new Intent(SceneInfomationActivity.this, ActionsSkillListActivity.class);
            intent.putExtra("intent_skill_prod", product);
            intent.putExtra("intent_familyid", familyId);
            intent.putExtra("intent_action", action);
            intent.putExtra("intent_now_skill", action.getSkill());
            intent.putExtra("intent_scene", scene);
            startActivity(intent);
        }
    }

    /**
     * 显示图片选择dialog
     */
    private void showBgSelectDialog() {
        // Built once with four labels and reused. The first three options lead to the camera, the
        // album and the built-in background gallery, and the fourth does nothing.
        if (bgSelectDialog == null) {
            bgSelectDialog = new BottomSelectDialog(SceneInfomationActivity.this
                    , getString(R.string.editSceneModifyBgPopCamera)
                    , getString(R.string.editSceneModifyBgPopAlbum)
                    , getString(R.string.editSceneModifyBgPopDefault)
                    , getString(R.string.editSceneModifyBgPopCancel));
            bgSelectDialog.setListener(new BottomSelectDialog.OptionClickListener() {
                @Override
                public void onZeroItemClick() {
                    showCameraPermissionTips();
                }
                @Override
                public void onFirstItemClick() {
                    showAlbumPermissionTips();
                }
                @Override
                public void onSecondItemClick() {
                    // No result is requested here. updateSystemBg receives the chosen background
                    // as a SystemSceneBgEvent on the bus.
                    Intent intent = new Intent(SceneInfomationActivity.this, SystemGalleryActivity.class);
                    intent.putExtra("intent_bg_type", 2);
                    startActivity(intent);
                }
                @Override
                public void onThirdItemClick() {
                }
            });
        }
        // Both the click and the long press call this method, so the isShowing check keeps the
        // dialog from being shown again while it is already open.
        if (!bgSelectDialog.isShowing()) {
            bgSelectDialog.show();
        }
    }

    private void gotoSetConditions() {
        Intent intent;
        intent = new Intent(SceneInfomationActivity.this, SetConditionsActivity.class);
        intent.putExtra("intent_family", familyId);
        intent.putExtra("intent_scene", scene);
        // When triggers already exist, the Scene.getType value of the first trigger's model code
        // is sent as "intent_exist_type". With no triggers the extra is left out.
        if (triggerAdapter.getCount() > 0) {
            ConditionInfo conditionInfo = triggerAdapter.getConditionAt(0);
            intent.putExtra("intent_exist_type", Scene.getType(conditionInfo.getProduct().getModelCode()));
        }
        startActivity(intent);
    }

    private void showCameraPermissionTips() {
        // Camera and album share one lazily made ImagePicker, which must still exist when
        // onActivityResult crops and loads the result. The string passed in is the permission tips
        // text.
        if (permissionHelper == null) {
            permissionHelper = new ImagePicker(SceneInfomationActivity.this);
        }
        permissionHelper.takePhoto(getResources().getString(R.string.permissionSceneModifyBgCameraTips));
    }

    private void showAlbumPermissionTips() {
        if (permissionHelper == null) {
            permissionHelper = new ImagePicker(SceneInfomationActivity.this);
        }
        permissionHelper.selectPicture(getResources().getString(R.string.permissionSceneModifyBgAlbumTips));
    }

    @Subscribe
    public void updateSystemBg(IEvent iEvent) {
        // The bus gives every IEvent to each @Subscribe method here, so each handler returns early
        // unless the event is its own type.
        if (iEvent == null || !(iEvent instanceof SystemSceneBgEvent)) {
            return;
        }
        SystemSceneBgEvent event = (SystemSceneBgEvent) iEvent;
        String imgUrl = event.getImgUrl();
        // A saved scene is updated through the presenter. Otherwise the url is stored in scene,
        // which goes out with the create request, and loaded at once.
        if (editType == 1001 && !TextUtils.isEmpty(scene.getSceneId())) {
            presenter.updateScene(familyId, scene.getSceneId(), "", imgUrl);
        } else {
            scene.setSceneBackground(imgUrl);
            // Calling the presenter callback directly reuses the same URL building and Glide load
            // used after a server update.
            onSceneBackgroundUpdated(imgUrl);
        }
    }


    @Override
    protected void onDestroy() {
        // The static lists and details are nulled so they do not outlive the screen, which also
        // stops onResume reloads for later instances until showSceneDetails runs again. Detaching
        // the presenter and unregistering from the bus stop callbacks into a finished screen.
        super.onDestroy();
        staticConditions = null;
        staticActions = null;
        staticSceneDetails = null;
        presenter.detachView();
        BusManager.getBus().unregister(this);
    }

    /**
     * 添加条件触发动作
     * @param iEvent
     */
    @Subscribe
    public void conditionsUpdate(IEvent iEvent) {
        if (iEvent == null || !(iEvent instanceof ConditionEvent)) {
            return;
        }
        // Existing scenes ignore these events. Their condition lists change through the presenter
        // and the reload in onResume.
        if (editType == 1001) {
            return;
        }

        ConditionEvent event = (ConditionEvent) iEvent;
        ConditionInfo conditionInfo = event.getCondition();
        // An empty condition id means the condition is new. It gets the current time in
        // milliseconds as a string id and is appended to both the static list and the adapter.
        // Because it now has an id, the same object is not added again if it comes back in a later
        // event.
        if (TextUtils.isEmpty(conditionInfo.getCondition().getConditionId())) {
            conditionInfo.getCondition().setConditionId(System.currentTimeMillis() + "");
            staticConditions.add(conditionInfo);
            triggerAdapter.addCondition(conditionInfo);
        }

        // The scene type follows the latest condition's model code through Scene.getType, and a
        // manual type hides the add-trigger entry.
        scene.setSceneType(Scene.getType(conditionInfo.getProduct().getModelCode()));
        addTriggerText.setText(getString(R.string.editFamilyContinueAddLabel));
        if (scene.getSceneType().equals(Scene.SCENE_TYPE_HAND)) {
            addTriggerText.setVisibility(View.GONE);
        }
        // When a row was opened for editing, that selected object is swapped for the returned one
        // in both the static list and the adapter.
        if (selectedCondition != null) {
            staticConditions.remove(selectedCondition);
            staticConditions.add(conditionInfo);
            triggerAdapter.replaceCondition(selectedCondition, conditionInfo);
        }
        refreshTriggerUi();
    }

    /**
     * 添加条件动作动作
     * @param iEvent
     */
    @Subscribe
    public void actionsUpdate(IEvent iEvent) {
        if (iEvent == null || !(iEvent instanceof ActionEvent)) {
            return;
        }
        // As with conditions, existing scenes ignore action events.
        if (editType == 1001) {
            return;
        }
        ActionEvent event = (ActionEvent) iEvent;
        ActionInfo actionInfo = event.getAction();

        // An empty id means a new action. It gets a millisecond timestamp id, is appended to the
        // adapter and the static list, and the add entry switches to the continue label. A
        // non-empty id replaces selectedAction only when one is set, and otherwise nothing
        // changes.
        if (TextUtils.isEmpty(actionInfo.getAction().getActionId())) {
            actionInfo.getAction().setActionId(System.currentTimeMillis() + "");
            actionAdapter.addAction(actionInfo);
            staticActions.add(actionInfo);
            addActionText.setText(getString(R.string.editFamilyContinueAddLabel));
        } else {
            if (selectedAction != null) {
                staticActions.remove(selectedAction);
                staticActions.add(actionInfo);
                actionAdapter.replaceAction(selectedAction, actionInfo);
            }
        }
    }

    private void saveScene() {
        // Both a condition and an action are required. If either static list is empty, only a
        // notice is shown and nothing is sent.
        if (staticConditions.size() == 0 || staticActions.size() == 0) {
            new OkDialog(SceneInfomationActivity.this
                    , getString(R.string.editSceneSaveEmptyTips)
                    , getString(R.string.editSceneSaveEmptyOkLabel)
            ).show();
        } else {
            // Items are copied into the request from the adapters, not from the static lists. User
            // scenes and "SceneHomeArm" read triggerAdapter and actionAdapter, and "SceneArm" and
            // "SceneDisarm" read the arm adapters. Any other scene gets no conditions or actions
            // added.
            SceneCreateDetails request = new SceneCreateDetails();
            if (Scene.SCENE_FORM_USER.equals(scene.getSceneFrom())) {
                // Only user scenes take their name from the on-screen text, trimmed.
                scene.setSceneName((sceneNameText.getText().toString().trim()));
                List<ConditionInfo> triggerList = triggerAdapter.getConditions();
                for (ConditionInfo conditionInfo : triggerList) {
                    // Each Condition is stamped in place with its skill id and product id before
                    // being added, so every ConditionInfo needs a non-null skill and product.
                    // Actions below follow the same rule.
                    Condition condition = conditionInfo.getCondition();
                    condition.setSkillId(conditionInfo.getSkill().getSkillId());
                    condition.setProdId(conditionInfo.getProduct().getProdId());
                    request.getConditions().add(condition);
                }
                List<ActionInfo> actionList = actionAdapter.getActions();
                for (ActionInfo actionInfo : actionList) {
                    Action action = actionInfo.getAction();
                    action.setSkillId(actionInfo.getSkill().getSkillId());
                    action.setProdId(actionInfo.getProduct().getProdId());
                    request.getActions().add(action);
                }
            } else if ("SceneArm".equals(scene.getIdentifier()) || "SceneDisarm".equals(scene.getIdentifier())) {
                List<ConditionInfo> triggerList = armTriggerAdapter.getConditions();
                for (ConditionInfo conditionInfo : triggerList) {
                    Condition condition = conditionInfo.getCondition();
                    condition.setSkillId(conditionInfo.getSkill().getSkillId());
                    condition.setProdId(conditionInfo.getProduct().getProdId());
                    request.getConditions().add(condition);
                }
                List<ActionInfo> actionList = armActionAdapter.getActions();
                for (ActionInfo actionInfo : actionList) {
                    Action action = actionInfo.getAction();
                    action.setSkillId(actionInfo.getSkill().getSkillId());
                    action.setProdId(actionInfo.getProduct().getProdId());
                    request.getActions().add(action);
                }
            } else if ("SceneHomeArm".equals(scene.getIdentifier())) {
                List<ConditionInfo> triggerList = triggerAdapter.getConditions();
                for (ConditionInfo conditionInfo : triggerList) {
                    Condition condition = conditionInfo.getCondition();
                    condition.setSkillId(conditionInfo.getSkill().getSkillId());
                    condition.setProdId(conditionInfo.getProduct().getProdId());
                    request.getConditions().add(condition);
                }
                List<ActionInfo> actionList = actionAdapter.getActions();
                for (ActionInfo actionInfo : actionList) {
                    Action action = actionInfo.getAction();
                    action.setSkillId(actionInfo.getSkill().getSkillId());
                    action.setProdId(actionInfo.getProduct().getProdId());
                    request.getActions().add(action);
                }
            }

            // triggerType is written into the scene only here, so all-or-any choices made earlier
            // on this screen reach the request.
            scene.setSceneTriggerType(triggerType);
            request.setScene(scene);
            LogUtil.printLog(request.getScene());
            LogUtil.printLog(request.getConditions());
            LogUtil.printLog(request.getActions());
            // On success, onSceneCreated sets RESULT_OK and closes the screen.
            presenter.createScene(request, familyId);
        }
    }

    /**
     * 创建场景成功回调
     */
    @Override
    public void onSceneCreated() {
        // Setting RESULT_OK before finishing lets the screen that started this one see the
        // creation.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 获取场景详情成功回调
     * @param sceneDetails
     */
    @Override
    public void showSceneDetails(SceneDetails sceneDetails) {
        // Storing the details makes onResume fetch this scene again through the presenter each
        // time the screen returns to the front, which refreshes the lists in existing-scene mode.
        SceneInfomationActivity.staticSceneDetails = sceneDetails;
        familyId = sceneDetails.getScene().getFamilyId();
        // This local scene is the presenter's copy. Later lines change the intent scene only
        // through this.scene.
        Scene scene = sceneDetails.getScene();
        List<ConditionInfo> conditionInfoList = sceneDetails.getConditionInfoList();
        List<ActionInfo> actionInfoList = sceneDetails.getActionInfoList();
        staticConditions.clear();
        staticConditions.addAll(conditionInfoList);
        staticActions.clear();
        staticActions.addAll(actionInfoList);
        if (!TextUtils.isEmpty(scene.getSceneBackground())) {
            URL imageUrl;
            try {
                SpCache spCache = new SpCache(context);
                String host = spCache.get("sp_server_host",
                        "https://" + AppConfig.defaultServerHost + "/" + AppConfig.defaultServerPath + "/");
                imageUrl = new URL(host + "api/file/download?filePath=" + scene.getSceneBackground());
                loadBackground(imageUrl);
            } catch (MalformedURLException e) {
                LogUtil.printLog(e.toString());
            }
        }
        // There are three layouts. Arm and disarm system scenes are fixed and use the arm
        // adapters. Other system scenes have fixed triggers but editable actions. User scenes are
        // fully editable and get a remove button.
        if (Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom())) {
            if ("SceneArm".equals(scene.getIdentifier()) || "SceneDisarm".equals(scene.getIdentifier())) {
                armTriggerAdapter.setConditions(conditionInfoList);
                armActionAdapter.setActions(actionInfoList);
                addTriggerText.setVisibility(View.GONE);
                addActionText.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                armTriggerAdapter.setEditable(false);
                armActionAdapter.setEditable(false);
                setItemClickEnabled(false, false);
                showArmScene(scene);
            } else {
                triggerAdapter.setConditions(conditionInfoList);
                actionAdapter.setActions(actionInfoList);
                if (Scene.SCENE_TRIGGER_TYPE_AND.equals(scene.getSceneTriggerType())) {
                    triggerType = Scene.SCENE_TRIGGER_TYPE_AND;
                } else {
                    triggerType = Scene.SCENE_TRIGGER_TYPE_OR;
                }
                // A single condition with model code "FF0001" makes the scene manual. The
                // add-trigger entry is hidden, and this.scene's type is set so that later checks
                // see it.
                if (conditionInfoList.size() == 1 && "FF0001".equals(conditionInfoList.get(0).getProduct().getModelCode())) {
                    addTriggerText.setVisibility(View.GONE);
                    this.scene.setSceneType(Scene.SCENE_TYPE_HAND);
                }
                // For a scene whose server type is manual, the add entry stays hidden unless there
                // are no conditions at all.
                if (Scene.SCENE_TYPE_HAND.equals(sceneDetails.getScene().getSceneType())) {//手动场景，不一定有触发
                    addTriggerText.setVisibility(View.GONE);
                    if (conditionInfoList.size() == 0) {
                        addTriggerText.setVisibility(View.VISIBLE);
                    }
                }
                addActionText.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.VISIBLE);
                // Trigger rows stay locked while action rows can still be opened and removed.
                triggerAdapter.setEditable(false);
                actionAdapter.setEditable(true);
                setItemClickEnabled(false, true);
                showSystemScene(scene);
            }
            removeButton.setVisibility(View.GONE);
        } else {
            triggerAdapter.setConditions(conditionInfoList);
            actionAdapter.setActions(actionInfoList);
            if (Scene.SCENE_TRIGGER_TYPE_AND.equals(scene.getSceneTriggerType())) {
                triggerType = Scene.SCENE_TRIGGER_TYPE_AND;
            } else {
                triggerType = Scene.SCENE_TRIGGER_TYPE_OR;
            }
            if (conditionInfoList.size() == 1 && "FF0001".equals(conditionInfoList.get(0).getProduct().getModelCode())) {
                addTriggerText.setVisibility(View.GONE);
                this.scene.setSceneType(Scene.SCENE_TYPE_HAND);
            }
            if (Scene.SCENE_TYPE_HAND.equals(sceneDetails.getScene().getSceneType())) {//手动场景，不一定有触发
                addTriggerText.setVisibility(View.GONE);
                if (conditionInfoList.size() == 0) {
                    addTriggerText.setVisibility(View.VISIBLE);
                }
            }
            setItemClickEnabled(true, true);
            showAddScene(scene);
            removeButton.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(familyId)) {//智能按钮调用过来，会是空
                // Adds a locked click or double-click condition taken from the intent, and hides
                // removal because this scene has no family id yet.
                addSmartButtonCondition();
                removeButton.setVisibility(View.GONE);
            }
        }
        // Existing scenes are saved by individual presenter calls, so both save entries are hidden
        // in every branch.
        toolbarRightText.setVisibility(View.GONE);
        getButton.setVisibility(View.GONE);
        refreshTriggerUi();
    }

    /**
     * 获取模板场景详情成功回调
     * @param sceneDetails
     */
    @Override
    public void showTemplateDetails(SceneDetails sceneDetails) {
        // Works like showSceneDetails but never sets staticSceneDetails, so onResume does not
        // reload a template. System templates show the Get button, user templates show the toolbar
        // save, and removal is always hidden.
        Scene scene = sceneDetails.getScene();
        List<ConditionInfo> conditionInfoList = sceneDetails.getConditionInfoList();
        List<ActionInfo> actionInfoList = sceneDetails.getActionInfoList();
        staticConditions.clear();
        staticConditions.addAll(conditionInfoList);
        staticActions.clear();
        staticActions.addAll(actionInfoList);
        if (!TextUtils.isEmpty(scene.getSceneBackground())) {
            URL imageUrl;
            try {
                SpCache spCache = new SpCache(context);
                String host = spCache.get("sp_server_host",
                        "https://" + AppConfig.defaultServerHost + "/" + AppConfig.defaultServerPath + "/");
                imageUrl = new URL(host + "api/file/download?filePath=" + scene.getSceneBackground());
                loadBackground(imageUrl);
            } catch (MalformedURLException e) {
                LogUtil.printLog(e.toString());
            }
        }
        if (Scene.SCENE_FORM_SYSTEM.equals(scene.getSceneFrom())) {
            if ("SceneArm".equals(scene.getIdentifier()) || "SceneDisarm".equals(scene.getIdentifier())) {
                armTriggerAdapter.setConditions(conditionInfoList);
                armActionAdapter.setActions(actionInfoList);
                addTriggerText.setVisibility(View.GONE);
                addActionText.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                armTriggerAdapter.setEditable(false);
                armActionAdapter.setEditable(false);
                setItemClickEnabled(false, false);
                showArmScene(scene);
            } else {
                triggerAdapter.setConditions(conditionInfoList);
                actionAdapter.setActions(actionInfoList);
                if (Scene.SCENE_TRIGGER_TYPE_AND.equals(scene.getSceneTriggerType())) {
                    triggerType = Scene.SCENE_TRIGGER_TYPE_AND;
                } else {
                    triggerType = Scene.SCENE_TRIGGER_TYPE_OR;
                }
                if (conditionInfoList.size() == 1 && "FF0001".equals(conditionInfoList.get(0).getProduct().getModelCode())) {
                    addTriggerText.setVisibility(View.GONE);
                    this.scene.setSceneType(Scene.SCENE_TYPE_HAND);
                }

                addActionText.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.VISIBLE);
                triggerAdapter.setEditable(false);
                actionAdapter.setEditable(true);
                setItemClickEnabled(false, true);
                showSystemScene(scene);
            }
            this.toolbarRightText.setVisibility(View.GONE);
            getButton.setVisibility(View.VISIBLE);
        } else {
            triggerAdapter.setConditions(conditionInfoList);
            actionAdapter.setActions(actionInfoList);
            if (Scene.SCENE_TRIGGER_TYPE_AND.equals(scene.getSceneTriggerType())) {
                triggerType = Scene.SCENE_TRIGGER_TYPE_AND;
            } else {
                triggerType = Scene.SCENE_TRIGGER_TYPE_OR;
            }
            triggerAdapter.setConditions(conditionInfoList);
            if (conditionInfoList.size() == 1 && "FF0001".equals(conditionInfoList.get(0).getProduct().getModelCode())) {
                addTriggerText.setVisibility(View.GONE);
                this.scene.setSceneType(Scene.SCENE_TYPE_HAND);
            }
            setItemClickEnabled(true, true);
            getButton.setVisibility(View.GONE);
            this.toolbarRightText.setVisibility(View.VISIBLE);
            showAddScene(scene);
        }
        removeButton.setVisibility(View.GONE);
        refreshTriggerUi();
    }

    /**
     * 显示布防撤防场景
     * @param scene
     */
    private void showArmScene(Scene scene) {
        // Used for arm and disarm scenes. It hides the name row, edit icon and background picker,
        // removes the banner listeners and switches both lists to the arm adapters.
        toolbarTitle.setText(scene.getSceneName());
        sceneNameText.setVisibility(View.GONE);
        sceneEditIcon.setVisibility(View.GONE);
        bgSelectView.setVisibility(View.GONE);
        bgLayout.setOnClickListener(null);
        bgLayout.setOnLongClickListener(null);
        triggerListView.setAdapter(armTriggerAdapter);
        actionListView.setAdapter(armActionAdapter);
    }

    /**
     * 显示布防撤防以外的系统场景
     * @param scene
     */
    private void showSystemScene(Scene scene) {
        // Gives the same fixed header as showArmScene but keeps the regular adapters, so action
        // rows still respond.
        toolbarTitle.setText(scene.getSceneName());
        sceneNameText.setVisibility(View.GONE);
        sceneEditIcon.setVisibility(View.GONE);
        bgSelectView.setVisibility(View.GONE);
        bgLayout.setOnClickListener(null);
        bgLayout.setOnLongClickListener(null);
        triggerListView.setAdapter(triggerAdapter);
        actionListView.setAdapter(actionAdapter);
    }

    /**
     * 显示可编辑的用户场景
     * @param scene
     */
    private void showAddScene(Scene scene) {
        // Restores the editable header and regular adapters, and leaves the banner listeners from
        // initViews in place.
        toolbarTitle.setText(getString(R.string.editSceneTitle));
        sceneNameText.setVisibility(View.VISIBLE);
        sceneEditIcon.setVisibility(View.VISIBLE);
        bgSelectView.setVisibility(View.VISIBLE);
        triggerListView.setAdapter(triggerAdapter);
        actionListView.setAdapter(actionAdapter);
    }

    /**
     * 显示错误信息
     * @param errorMsg
     */
    @Override
    public void showError(String errorMsg) {
        // Any presenter error becomes a one-button dialog whose button just closes it.
        final OkDialog dialog = new OkDialog(context, errorMsg, getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int buttonId) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 调用接口修改触发类型成功回调
     * @param triggerType
     */
    @Override
    public void onTriggerTypeChanged(Integer triggerType) {
        // Assigning the Integer to the int field unboxes it, so a null argument would throw
        // NullPointerException.
        this.triggerType = triggerType;
        refreshTriggerUi();
    }

    /**
     * 移除触发条件事件
     * @param condition
     */
    private void confirmRemoveCondition(final ConditionInfo condition) {
        final OkCancelDialog dialog = new OkCancelDialog(this
                , getString(R.string.editSceneModifyRemoveTriggerLabel)
                , getString(R.string.commonOkBtnLabel)
                , getString(R.string.commonCancelBtnLabel));
        dialog.setListener(new OkCancelDialog.OkCancelListener() {
            @Override
            public void onConfirm() {
                dialog.cancel();
                // An existing scene with both ids is removed through the presenter first, and the
                // screen updates in onConditionRemoved. Templates, or existing scenes missing
                // either id, remove the row locally at once.
                if (editType == 1001) {
                    if (!TextUtils.isEmpty(scene.getSceneId()) && !TextUtils.isEmpty(scene.getFamilyId())) {
                        presenter.removeCondition(scene.getFamilyId(), scene.getSceneId(), condition);
                        return;
                    }
                }
                removeCondition(condition);
            }

            @Override
            public void onCancel() {
                dialog.cancel();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void removeCondition(ConditionInfo condition) {
        // Removes the row from both the static list and the adapter. When the last trigger goes,
        // the add entry returns with its first-time label and the all-or-any arrow is hidden.
        staticConditions.remove(condition);
        triggerAdapter.removeCondition(condition);
        if (triggerAdapter.getCount() == 0) {
            addTriggerText.setVisibility(View.VISIBLE);
            addTriggerText.setText(getString(R.string.editSceneContinueToAddLabel));
            triggerArrow.setVisibility(View.GONE);
        }
    }

    /**
     * 调用接口移除触发条件成功回调
     * @param condition
     */
    @Override
    public void onConditionRemoved(ConditionInfo condition) {
        removeCondition(condition);
    }

    /**
     * 移除动作事件
     * @param action
     */
    private void confirmRemoveAction(final ActionInfo action) {
        final OkCancelDialog dialog = new OkCancelDialog(this
                , getString(R.string.editSceneModifyRemoveActionLabel)
                , getString(R.string.commonOkBtnLabel)
                , getString(R.string.commonCancelBtnLabel));
        dialog.setListener(new OkCancelDialog.OkCancelListener() {
            @Override
            public void onConfirm() {
                if (editType == 1001) {
                    // Existing scenes need only a scene id here, not a family id as for
                    // conditions. The presenter's reply arrives in onActionRemoved.
                    if (!TextUtils.isEmpty(scene.getSceneId())) {
                        presenter.removeAction(scene.getFamilyId(), scene.getSceneId(), action);
                        return;
                    }
                }
                removeAction(action);
            }

            @Override
            public void onCancel() {
                dialog.cancel();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void removeAction(ActionInfo action) {
        // Removes the row from the static list and the adapter, leaving the add-action label as it
        // was until the next refreshTriggerUi.
        staticActions.remove(action);
        actionAdapter.removeAction(action);
    }

    /**
     * 调用网络接口移除动作成功回调
     * @param action
     */
    @Override
    public void onActionRemoved(ActionInfo action) {
        removeAction(action);
    }

    /**
     * 根据最新的数据刷新ui
     */
    private void refreshTriggerUi() {
        // Rebuilds the trigger header from triggerType and the regular adapters' counts. With two
        // triggers and OR, the header reads the one-of label and the arrow shows. With one
        // trigger, the header falls back to the plain trigger label whatever triggerType is, and
        // the arrow hides. Each add entry shows the continue-add label once its list has an item.
        if (triggerType == Scene.SCENE_TRIGGER_TYPE_OR) {
            triggerTypeText.setText(getString(R.string.editSceneTriggerOneOfLabel));
        } else if (triggerType == Scene.SCENE_TRIGGER_TYPE_AND) {
            triggerTypeText.setText(getString(R.string.editSceneTriggerAllLabel));
        }
        if (triggerAdapter.getCount() > 1) {
            triggerArrow.setVisibility(View.VISIBLE);
        } else {
            addTriggerText.setText(getString(R.string.editFamilyContinueAddLabel));
            triggerTypeText.setText(getString(R.string.editSceneTriggerLabel));
            triggerArrow.setVisibility(View.GONE);
        }
        if (triggerAdapter.getCount() > 0) {
            addTriggerText.setText(getString(R.string.editFamilyContinueAddLabel));
        } else {
            addTriggerText.setText(getString(R.string.editSceneContinueToAddLabel));
        }
        if (actionAdapter.getCount() > 0) {
            addActionText.setText(getString(R.string.editFamilyContinueAddLabel));
        } else {
            addActionText.setText(getString(R.string.editSceneActionResultsAddLabel));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancelled pick, is logged and dropped.
        if (RESULT_OK != resultCode) {
            LogUtil.printLog("onActivityResult error : " + resultCode);
            return;
        }

        // Codes 1001 and 1002 pass the picked data to startCrop with modes 1 and 0, and 1002 does
        // so only when data is non-null. Code 1003 delivers the crop for upload, and code 3 is the
        // name editor started from onViewClick.
        switch (requestCode) {
            case 1001:
                permissionHelper.startCrop(1, data);
                break;
            case 1002:
                if (data != null) {
                    permissionHelper.startCrop(0, data);
                }
                break;
            case 1003:
                uploadCroppedImage(data);
                break;
            case 3:
                // Code 3 needs data carrying "scene_name". The name is only shown here, and
                // saveScene copies it into the scene for user scenes.
                String name = data.getStringExtra("scene_name");
                sceneNameText.setText(name);
                break;
            default:
                break;
        }
    }

    /**
     * 图片裁剪完毕后上传裁剪后的图片
     * @param data
     */
    private void uploadCroppedImage(Intent data) {
        // Loads the crop from the picker's result URI with 1080 as the size argument and keeps it
        // in bgBitmap. It then uploads it as a quality-100 JPEG named with the current
        // milliseconds plus ".jpg". A null bitmap or an IOException stops the upload, and the
        // exception is only logged.
        if (data != null) {
            try {
                bgBitmap = permissionHelper.loadScaledBitmap(permissionHelper.getResultUri(), 1080);
                if (bgBitmap == null) {
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                presenter.uploadImage(baos.toByteArray(), System.currentTimeMillis() + ".jpg");
            } catch (IOException e) {
                LogUtil.printLog(e.getMessage());
            }
        }
    }

    private void loadBackground(URL url) {
        // Glide delivers into bgTarget, so the image becomes the banner background and the
        // placeholder covers loading and failure.
        Glide.with(context).load(url).apply(requestOptions).into(bgTarget);
    }

    private void showTriggerTypeDialog() {
        // A new dialog is made each time. The first option applies AND, the second applies OR, and
        // the third cancels.
        triggerDialog = new BottomSelectDialog(context
                , getString(R.string.editSceneTriggerAllLabel)
                , getString(R.string.editSceneTriggerOneOfLabel)
                , getString(R.string.editSceneAddTriggerPopCancel));
        triggerDialog.setListener(new BottomSelectDialog.OptionClickListener() {
            @Override
            public void onZeroItemClick() {

            }

            @Override
            public void onFirstItemClick() {
                applyTriggerType(Scene.SCENE_TRIGGER_TYPE_AND);
            }

            @Override
            public void onSecondItemClick() {
                applyTriggerType(Scene.SCENE_TRIGGER_TYPE_OR);
            }

            @Override
            public void onThirdItemClick() {
                triggerDialog.cancel();
            }
        });
        triggerDialog.setCancelable(false);
        triggerDialog.show();
    }

    private void applyTriggerType(Integer triggerType) {
        // In template mode the type changes only on this screen. Otherwise the presenter changes
        // it, and onTriggerTypeChanged applies it on success.
        if (editType == 1002) {
            this.triggerType = triggerType;
            refreshTriggerUi();
        } else {
            presenter.changeTriggerType(scene.getFamilyId(), scene.getSceneId(), triggerType);
        }
    }

    @Override
    public void showLoading() {
        // Presenter loading calls map directly onto the base activity's second loading indicator.
        showLoading2();
    }

    @Override
    public void hideLoading() {
        hideLoading2();
    }

    @Override
    public void onImageUploaded(ImageFileBean fileBean) {
        // An empty file path ends here. For a saved scene the path goes to the presenter through
        // updateScene, and the banner changes later in onSceneBackgroundUpdated. Otherwise the
        // local bitmap is shown at once and the path is kept in scene for saveScene.
        selectedImage = fileBean;
        if (!TextUtils.isEmpty(fileBean.getFilePath())) {
            if (editType == 1001 && scene != null && !TextUtils.isEmpty(scene.getSceneId())) {
                presenter.updateScene(familyId, scene.getSceneId(), "", fileBean.getFilePath());
            } else {
                bgLayout.setBackground(new BitmapDrawable(getResources(), bgBitmap));
                scene.setSceneBackground(fileBean.getFilePath());
            }
        }
    }

    @Override
    public void onSceneBackgroundUpdated(String background) {
        // Builds the same download URL as showSceneDetails, and an empty background leaves the
        // banner unchanged.
        if (!TextUtils.isEmpty(background)) {
            URL imageUrl;
            try {
                SpCache spCache = new SpCache(context);
                String host = spCache.get("sp_server_host",
                        "https://" + AppConfig.defaultServerHost + "/" + AppConfig.defaultServerPath + "/");
                imageUrl = new URL(host + "api/file/download?filePath=" + background);
                loadBackground(imageUrl);
            } catch (MalformedURLException e) {
                LogUtil.printLog(e.toString());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The field stays null until showSceneDetails runs, so the first load comes from
        // initFromScene. After that, each return to the front fetches again using familyId and the
        // stored scene id.
        if (staticSceneDetails != null) {
            presenter.getSceneDetail(familyId, staticSceneDetails.getScene().getSceneId());
        }
    }

    /**
     * 智能按钮点击或者双击条件联动
     */
    private void addSmartButtonCondition() {
        // A non-empty "intent_smart_button" extra hides adding, background picking and removal,
        // and builds one condition with model code "010407". "intent_smart_button_click" uses
        // identifier "singleClick" and "intent_smart_button_double_click" uses "doubleClick". Any
        // other value leaves product and skill unfilled. Trigger rows are locked while action rows
        // stay editable.
        String smartButton = getIntent().getStringExtra("intent_smart_button");
        if (!TextUtils.isEmpty(smartButton)) {
            addTriggerText.setVisibility(View.GONE);
            bgSelectView.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            ConditionInfo conditionInfo = new ConditionInfo();
            SkillProd product = new SkillProd();
            Skill skill = new Skill();
            if ("intent_smart_button_click".equals(smartButton)) {
                product.setProdName(getString(R.string.skillConditionButtonClick));
                product.setModelCode("010407");
                skill.setIdentifier("singleClick");
            } else if ("intent_smart_button_double_click".equals(smartButton)) {
                product.setProdName(getString(R.string.skillConditionButtonDoubleClick));
                product.setModelCode("010407");
                skill.setIdentifier("doubleClick");
            }
            conditionInfo.setProduct(product);
            conditionInfo.setSkill(skill);
            conditionInfo.setCondition(new Condition());
            triggerAdapter.setEditable(false);
            setItemClickEnabled(false, true);
            triggerAdapter.addCondition(conditionInfo);
        }
    }

    @Override
    public void onSceneDeleted() {
        // Finishes without setting a result, unlike onSceneCreated.
        finish();
    }

    private void setItemClickEnabled(boolean editCondition, boolean editAction) {
        // Each flag either installs a row listener that opens the matching editor or clears it
        // with null. Rows are read with getItemAtPosition and cast, so the adapter set on each
        // list must return ConditionInfo or ActionInfo items.
        if (editCondition) {
            triggerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ConditionInfo condition = (ConditionInfo) parent.getItemAtPosition(position);
                    editCondition(condition);
                }
            });
        } else {
            triggerListView.setOnItemClickListener(null);
        }
        if (editAction) {
            actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ActionInfo action = (ActionInfo) parent.getItemAtPosition(position);
                    editAction(action);
                }
            });
        } else {
            actionListView.setOnItemClickListener(null);
        }
    }
}
