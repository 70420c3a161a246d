/*
 * Builds and checks family scenes end to end. Each test signs in a new account that has a family
 * called Home, drives the scene editor and its condition and action pickers as a user would, and
 * then reads the saved scene back from the cloud's API. The helpers chain the screens together:
 * next builds whatever activity the previous screen started, addTimingAt330pm and addNotification
 * walk the pickers, and saveNewScene and sceneDetails fetch the stored result. familyId and uid
 * are static and set by signInWithFamily, which is why every test calls it first. Where a test
 * needs a scene that is already saved, it creates one directly over HTTP.
 */
package com.briririo.smarthome.business.family.familyedit;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.family.SystemGalleryActivity;
import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.business.family.familyedit.scene.ExecuteSceneProgressActivity;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.family.sceneedit.scenemode.SceneModeActivity;
import com.briririo.smarthome.business.liveview.PickerView;
import com.briririo.smarthome.business.skill.action.SetActionsActivity;
import com.briririo.smarthome.business.skill.action.push.ChoosePushUserActivity;
import com.briririo.smarthome.business.skill.action.push.SetPushNotificationActivity;
import com.briririo.smarthome.business.skill.bean.SceneDetails;
import com.briririo.smarthome.business.skill.condition.SetConditionsActivity;
import com.briririo.smarthome.business.skill.condition.timing.SetTimingConditionsActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** Scenes of a family against the cloud stand-in, signed in as the family's creator. */
@RunWith(RobolectricTestRunner.class)
public class FamilySceneCloudTest extends CloudStandInTestBase {

    /**
     * Id of the family created by the latest signInWithFamily; the helpers that list, open or
     * fetch scenes scope their requests to it.
     */
    private static String familyId;
    /**
     * Uid of the latest sign-in; the saved notification action is expected to carry it as its
     * recipient.
     */
    private static String uid;

    @Test
    public void timedSceneIsSavedWithItsCronListedAndRunsItsAction() throws Exception {
        signInWithFamily("gus@example.com");
        // The template action together with an empty Scene opens the editor for a new scene in
        // this family.
        Intent create = new Intent(RuntimeEnvironment.getApplication(), SceneInfomationActivity.class)
                .setAction("action_from_template").putExtra("scene_detail", new Scene()).putExtra("intent_family", familyId);
        SceneInfomationActivity editor = Robolectric.buildActivity(SceneInfomationActivity.class, create).setup().get();

        addTimingAt330pm(editor);
        addNotification(editor);
        // The toolbar's right button saves the scene, and the editor finishing marks the end of
        // the save.
        editor.findViewById(R.id.tv_toolbar_right_content).performClick();
        runMainUntil(editor::isFinishing);

        FamilyEditActivity family = openFamily();
        ListView scenes = family.findViewById(R.id.lv_add_scene);
        // Waits until the family screen lists exactly the one scene just saved.
        runMainUntil(() -> scenes.getAdapter() != null && scenes.getAdapter().getCount() == 1);
        Scene listed = (Scene) scenes.getAdapter().getItem(0);
        FamilyEditPresenter runner = new FamilyEditPresenter(family); // a timed scene has no run button of its own
        // Binding the presenter to the open family screen makes executeScene start the progress
        // screen from it, which is where next below looks.
        runner.attachView(family);
        runner.executeScene(listed);
        ExecuteSceneProgressActivity progress = next(family, ExecuteSceneProgressActivity.class);
        View ok = progress.findViewById(R.id.tv_ok);
        runMainUntil(ok::isEnabled); // the screen polls every 3 s
        ListView actions = progress.findViewById(R.id.lv_actions);
        // Row 0 of the action list is inflated here to read its product name, action name and
        // status icon.
        View action = actions.getAdapter().getView(0, null, actions);

        // A new scene saved without a typed name gets the editor's first default name.
        assertEquals(editor.getString(R.string.addSceneDefaultNameLabel1), listed.getSceneName());
        assertEquals(Scene.SCENE_TYPE_AUTO, listed.getSceneType());
        SceneDetails saved = sceneDetails(listed.getSceneId());
        // The timing condition's skill is JSON whose cron starts with seconds, minutes and hours:
        // 3:30 PM becomes second 0, minute 30, hour 15, on any day.
        assertEquals("0 30 15 ? * *", new Gson().fromJson(saved.getConditionInfoList().get(0).getCondition().getSkill(),
                JsonObject.class).get("cron").getAsString());
        // The notification's skill holds the recipient uid plus the title and content typed in
        // addNotification.
        assertEquals("{\"uid\":\"" + uid + "\",\"title\":\"Evening\",\"content\":\"Lights on\"}",
                saved.getActionInfoList().get(0).getAction().getSkill());
        assertEquals(true, ok.isEnabled());
        assertEquals("Notification: Send a notification", ((TextView) action.findViewById(R.id.tv_action_pro_name)).getText()
                + ": " + ((TextView) action.findViewById(R.id.tv_action_name)).getText());
        // The status icon is compared by the resource id its drawable was created from.
        assertEquals(R.mipmap.ic_right, shadowOf(((ImageView) action.findViewById(R.id.iv_action_status))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void awayTemplateIsTakenWithItsConditionAndTheFamilyCameraAction() throws Exception {
        signInWithFamily("joy@example.com");
        // Binds a camera to the account; its pid is the device id added to the family on the next
        // call.
        BaseResult<DeviceModel> camera = CloudAccounts.bindCamera(token(), "CAMS1234567890ABCDEF", "Hall", "admin");
        CloudAccounts.await(ViseHttp.POST("/api/family/addDevices").addParam("token", token()).addParam("familyId", familyId)
                .addParam("deviceIds", camera.getData().getPid()).request(BaseResult.class));
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SceneModeActivity.class).putExtra("family_id", familyId);
        SceneModeActivity templates = Robolectric.buildActivity(SceneModeActivity.class, pick).setup().get();
        pickTemplate(templates, 1); // Away
        SceneInfomationActivity editor = next(templates, SceneInfomationActivity.class);
        // Waits until the editor's static action list has entries before the template is taken.
        runMainUntil(() -> !SceneInfomationActivity.staticActions.isEmpty());
        // btn_scene_get takes the chosen template as a scene of this family.
        editor.findViewById(R.id.btn_scene_get).performClick();
        runMainUntil(editor::isFinishing);

        BaseResult<List<Scene>> scenes = CloudAccounts.await(ViseHttp.GET("/api/family/getSceneList").addParam("token", token())
                .addParam("familyId", familyId).request(new TypeToken<BaseResult<List<Scene>>>() { }.getType()));
        SceneDetails saved = sceneDetails(scenes.getData().get(0).getSceneId());
        // One string covers the scene name, the condition and action skill identifiers, the bound
        // camera's product name (Hall, as given when binding) and the action's value.
        assertEquals("Away uniManual motionCtrl Hall {\"val\":\"1\"}", saved.getScene().getSceneName() + " "
                + saved.getConditionInfoList().get(0).getSkill().getIdentifier() + " "
                + saved.getActionInfoList().get(0).getSkill().getIdentifier() + " "
                + saved.getActionInfoList().get(0).getProduct().getProdName() + " " + saved.getActionInfoList().get(0).getAction().getSkill());
    }

    @Test
    public void savedSceneTakesItsConditionAndActionOneByOne() throws Exception {
        signInWithFamily("ida@example.com");
        // The controller is kept, not only the activity, so the test can drive the editor's
        // lifecycle later.
        ActivityController<SceneInfomationActivity> editing = openSavedDusk();
        // The scene id is read back from the extra the editor was opened with.
        String sceneId = ((Scene) editing.get().getIntent().getSerializableExtra("scene_detail")).getSceneId();

        addTimingAt330pm(editing.get());
        addNotification(editing.get());
        // The editor is paused and resumed before its lists are read, and the wait below then
        // expects one condition and one action.
        editing.pause().resume();
        ListView conditions = editing.get().findViewById(R.id.lv_trigger);
        ListView actions = editing.get().findViewById(R.id.lv_actions);
        runMainUntil(() -> conditions.getAdapter().getCount() == 1 && actions.getAdapter().getCount() == 1);
        editing.pause().stop().destroy(); // clears the scene it kept for the other screens

        // The counts are read after destroy, from the list views captured above.
        assertEquals("1 1", conditions.getAdapter().getCount() + " " + actions.getAdapter().getCount());
        SceneDetails saved = sceneDetails(sceneId);
        // The saved condition and action carry their product ids, and the scene is expected to be
        // of the auto type.
        assertEquals("FF0002 FFFF01 " + Scene.SCENE_TYPE_AUTO, saved.getConditionInfoList().get(0).getProduct().getProdId() + " "
                + saved.getActionInfoList().get(0).getProduct().getProdId() + " " + saved.getScene().getSceneType());
    }

    @Test
    public void deletedSceneLeavesTheFamily() throws Exception {
        signInWithFamily("hal@example.com");
        // Saves a scene straight through the API so the family screen has one to delete; scenePkg
        // is a form field holding the scene JSON.
        CloudAccounts.await(ViseHttp.POST("/api/family/addScene").addParam("token", token()).addParam("familyId", familyId)
                .addForm("scenePkg", "{\"scene\":{\"sceneName\":\"Night\",\"sceneType\":1}}").request(BaseResult.class));

        FamilyEditActivity family = openFamily();
        ListView scenes = family.findViewById(R.id.lv_add_scene);
        runMainUntil(() -> scenes.getAdapter() != null && scenes.getAdapter().getCount() == 1);
        // The delete button of a freshly inflated row 0 is clicked directly, with no swipe.
        scenes.getAdapter().getView(0, null, scenes).findViewById(R.id.tv_swipe_delete).performClick();
        // In this test, btnLeft of the confirm dialog is the button that confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        // Waits for the list to empty after the delete.
        runMainUntil(() -> scenes.getAdapter().getCount() == 0);

        assertEquals(0, scenes.getAdapter().getCount());
        // Confirms the delete on the cloud as well as on screen.
        BaseResult<List<Scene>> left = CloudAccounts.await(ViseHttp.GET("/api/family/getSceneList").addParam("token", token())
                .addParam("familyId", familyId).request(new TypeToken<BaseResult<List<Scene>>>() { }.getType()));
        assertEquals(0, left.getData().size());
    }

    @Test
    public void defaultPictureOnANewCustomSceneIsSavedWithIt() throws Exception {
        signInWithFamily("ivy@example.com");
        FamilyEditActivity family = openFamily();
        // The family screen's add-scene entry opens the template grid.
        family.findViewById(R.id.tv_family_add_scene).performClick();
        SceneModeActivity templates = next(family, SceneModeActivity.class);
        pickTemplate(templates, 0); // Custom
        // The controller is kept because saveNewScene needs it to end the editor's lifecycle.
        ActivityController<SceneInfomationActivity> editing = Robolectric.buildActivity(SceneInfomationActivity.class,
                CloudAccounts.nextStartedActivity(templates)).setup();
        SceneInfomationActivity editor = editing.get();

        pickFirstDefaultPicture(editor);
        addTimingAt330pm(editor);
        addNotification(editor);

        // The first default picture is expected to be saved as this background path.
        assertEquals("banner/scene-away.png", saveNewScene(editing).getSceneBackground());
    }

    @Test
    public void defaultPictureOnASavedSceneKeepsItsName() throws Exception {
        Glide.tearDown(); // static: an earlier test may have built its client before the stand-in ran, trusting less
        signInWithFamily("jon@example.com");
        ActivityController<SceneInfomationActivity> editing = openSavedDusk();
        String sceneId = ((Scene) editing.get().getIntent().getSerializableExtra("scene_detail")).getSceneId();

        pickFirstDefaultPicture(editing.get());
        View banner = editing.get().findViewById(R.id.fl_scene_edit_bg);
        runMainUntil(() -> banner.getBackground() != null); // shown once the cloud took it
        editing.pause().stop().destroy(); // leaves the event bus

        Scene saved = sceneDetails(sceneId).getScene();
        // Checking the name shows that choosing a picture left the scene's name Dusk unchanged.
        assertEquals("Dusk banner/scene-away.png", saved.getSceneName() + " " + saved.getSceneBackground());
    }

    @Test
    public void eitherTriggerPickedOnANewSceneIsSavedWithIt() throws Exception {
        signInWithFamily("kay@example.com");
        Intent create = new Intent(RuntimeEnvironment.getApplication(), SceneInfomationActivity.class)
                .setAction("action_from_template").putExtra("scene_detail", new Scene()).putExtra("intent_family", familyId);
        ActivityController<SceneInfomationActivity> editing = Robolectric.buildActivity(SceneInfomationActivity.class, create).setup();
        SceneInfomationActivity editor = editing.get();

        addTimingAt330pm(editor);
        shadowOf(editor.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // one tap a second passes
        // With one condition already set, add-trigger first shows a dialog; picking its second
        // item then opens the condition picker that setTimingAt330pm drives.
        editor.findViewById(R.id.tv_scene_add_trigger).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_second_select_item).performClick(); // Either
        setTimingAt330pm(editor);
        addNotification(editor);

        // The Either choice is saved as the scene's OR trigger type.
        assertEquals(Scene.SCENE_TRIGGER_TYPE_OR, saveNewScene(editing).getSceneTriggerType());
    }

    /** Saves the new scene open in the editor, closes the editor and returns the scene as the cloud keeps it. */
    private static Scene saveNewScene(ActivityController<SceneInfomationActivity> editing) throws InterruptedException {
        // The callers start from a family with no scenes, so the first listed scene below is the
        // one saved here.
        editing.get().findViewById(R.id.tv_toolbar_right_content).performClick();
        runMainUntil(editing.get()::isFinishing);
        // Ends the editor's lifecycle so it does not stay on the event bus for later tests.
        editing.pause().stop().destroy(); // leaves the event bus
        BaseResult<List<Scene>> scenes = CloudAccounts.await(ViseHttp.GET("/api/family/getSceneList").addParam("token", token())
                .addParam("familyId", familyId).request(new TypeToken<BaseResult<List<Scene>>>() { }.getType()));
        return sceneDetails(scenes.getData().get(0).getSceneId()).getScene();
    }

    /** Taps the template at the position once the cloud's templates are listed. */
    private static void pickTemplate(SceneModeActivity templates, int position) throws InterruptedException {
        RecyclerView grid = templates.findViewById(R.id.rv_scene_mode);
        // More than one template must be listed before the test continues, so both positions 0 and
        // 1 exist.
        runMainUntil(() -> grid.getAdapter().getItemCount() > 1);
        // The grid creates view holders only once it has been measured and laid out; without this,
        // findViewHolderForAdapterPosition finds no holder for the position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_scenemode_bg).performClick();
    }

    /** Saves a scene "Dusk" on the cloud and opens it in the editor, once its details have come. */
    private static ActivityController<SceneInfomationActivity> openSavedDusk() throws InterruptedException {
        // Adds Dusk over the API and then lists the family's scenes; the family is new, so item 0
        // is Dusk.
        CloudAccounts.await(ViseHttp.POST("/api/family/addScene").addParam("token", token()).addParam("familyId", familyId)
                .addForm("scenePkg", "{\"scene\":{\"sceneName\":\"Dusk\",\"sceneType\":1,\"sceneFrom\":0}}").request(BaseResult.class));
        BaseResult<List<Scene>> scenes = CloudAccounts.await(ViseHttp.GET("/api/family/getSceneList").addParam("token", token())
                .addParam("familyId", familyId).request(new TypeToken<BaseResult<List<Scene>>>() { }.getType()));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SceneInfomationActivity.class)
                .putExtra("scene_detail", scenes.getData().get(0));
        ActivityController<SceneInfomationActivity> editing = Robolectric.buildActivity(SceneInfomationActivity.class, open).setup();
        // Waits until the editor has filled its static scene details before handing the editor
        // back.
        runMainUntil(() -> SceneInfomationActivity.staticSceneDetails != null);
        return editing;
    }

    /** Picks the first of the cloud's scene pictures, from the editor's picture entry on. */
    private static void pickFirstDefaultPicture(SceneInfomationActivity editor) throws Exception {
        editor.findViewById(R.id.iv_scene_bg_select).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_second_select_item).performClick(); // Default Picture
        RecyclerView gallery = next(editor, SystemGalleryActivity.class).findViewById(R.id.rv_scene_mode);
        // Two laid-out children means both of the cloud's pictures are shown; child 0 is the
        // first.
        runMainUntil(() -> gallery.getChildCount() == 2);
        gallery.getChildAt(0).findViewById(R.id.iv_scenemode_bg).performClick();
    }

    /** Adds the timing condition at 3:30 PM, from the editor's add-trigger entry on. */
    private static void addTimingAt330pm(SceneInfomationActivity editor) throws Exception {
        editor.findViewById(R.id.tv_scene_add_trigger).performClick();
        setTimingAt330pm(editor);
    }

    /** Sets the timing condition at 3:30 PM on the condition picker that the editor opened. */
    private static void setTimingAt330pm(SceneInfomationActivity editor) throws Exception {
        SetConditionsActivity conditions = next(editor, SetConditionsActivity.class);
        ListView customConditions = conditions.findViewById(R.id.lv_custom_condition);
        // Waits for both custom conditions to be listed before one is picked.
        runMainUntil(() -> customConditions.getAdapter().getCount() == 2); // timing, manual
        // Row 0 is the timing condition, and the click goes to its item layout rather than to the
        // row itself.
        customConditions.getAdapter().getView(0, null, customConditions).findViewById(R.id.ll_condition_item).performClick();
        SetTimingConditionsActivity timer = next(conditions, SetTimingConditionsActivity.class);
        ((PickerView) timer.findViewById(R.id.pv_time_noon)).setSelected(timer.getString(R.string.skillTimingPmLabel));
        ((PickerView) timer.findViewById(R.id.pv_time_hour)).setSelected("3");
        ((PickerView) timer.findViewById(R.id.pv_time_minute)).setSelected("30");
        // The toolbar's right button confirms the time set on the three pickers.
        timer.findViewById(R.id.tv_toolbar_right_content).performClick();
    }

    /** Adds a notification to the signed-in user, from the editor's add-action entry on. */
    private static void addNotification(SceneInfomationActivity editor) throws Exception {
        editor.findViewById(R.id.tv_scene_add_action).performClick();
        SetActionsActivity actionKinds = next(editor, SetActionsActivity.class);
        ListView customActions = actionKinds.findViewById(R.id.lv_custom_execute);
        runMainUntil(() -> customActions.getAdapter().getCount() == 3); // notification, scene, SOS
        // Row 0 is the notification, and the whole row takes the click.
        customActions.getAdapter().getView(0, null, customActions).performClick();
        ChoosePushUserActivity users = next(actionKinds, ChoosePushUserActivity.class);
        ListView members = users.findViewById(R.id.lv_push_user);
        // A new family holds only the signed-in user, so exactly one member is listed.
        runMainUntil(() -> members.getAdapter().getCount() == 1);
        members.getAdapter().getView(0, null, members).findViewById(R.id.rl_user).performClick();
        SetPushNotificationActivity notifier = next(users, SetPushNotificationActivity.class);
        ((TextView) notifier.findViewById(R.id.et_title)).setText("Evening");
        ((TextView) notifier.findViewById(R.id.et_content)).setText("Lights on");
        // Confirms the title and content typed above.
        notifier.findViewById(R.id.tv_toolbar_right_content).performClick();
    }

    /**
     * Signs in a new account, saves its uid as user info, creates the family Home and records its
     * id; the statics then point at this account for the rest of the test.
     */
    private static void signInWithFamily(String account) throws InterruptedException {
        // Every account gets the nickname Gus, whatever the address.
        LoginResult login = CloudAccounts.signedIn(cloud, account, "secret12", "Gus");
        UserInfoResult user = new UserInfoResult();
        uid = login.getUid();
        user.setUid(uid);
        new SpCache(RuntimeEnvironment.getApplication(), "sp_userinfo").put("sp_value_userinfo", user);
        BaseResult<FamilyBean> home = CloudAccounts.await(ViseHttp.POST("/api/family/create").addParam("token", token())
                .addParam("familyName", "Home").request(new TypeToken<BaseResult<FamilyBean>>() { }.getType()));
        familyId = home.getData().getFamilyId();
    }

    /**
     * Opens the family screen for the current familyId under the name Home.
     */
    private static FamilyEditActivity openFamily() {
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), FamilyEditActivity.class)
                .putExtra("family_id", familyId).putExtra("family_nick", "Home");
        return Robolectric.buildActivity(FamilyEditActivity.class, edit).setup().get();
    }

    /**
     * Builds whichever activity the given screen started last, as the requested class, and runs it
     * through setup.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        return Robolectric.buildActivity(screen, CloudAccounts.nextStartedActivity(from)).setup().get();
    }

    /**
     * Fetches one scene's record, conditions and actions for the current family, and blocks until
     * the cloud answers.
     */
    private static SceneDetails sceneDetails(String sceneId) throws InterruptedException {
        BaseResult<SceneDetails> details = CloudAccounts.await(ViseHttp.GET("/api/family/getScene").addParam("token", token())
                .addParam("familyId", familyId).addParam("sceneId", sceneId)
                .request(new TypeToken<BaseResult<SceneDetails>>() { }.getType()));
        return details.getData();
    }

    /**
     * The token left in the memory cache by the last sign-in.
     */
    private static String token() {
        return (String) MemoryCache.getInstance().get("mcache_token");
    }
}
