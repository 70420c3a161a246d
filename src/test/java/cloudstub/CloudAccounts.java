package cloudstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.PasswordEncryptor;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.google.gson.reflect.TypeToken;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.request.PostRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.Observable;

/**
 * Test helper: accounts on the cloud stand-in, made over ViseHttp as it is set up, with the forms
 * the sign-up and login screens send (country "US").
 */
public final class CloudAccounts {

    private CloudAccounts() {
    }

    /** Applies, reads the code from the mailbox and confirms it. */
    public static void signUp(CloudState cloud, String account, String password, String nickname) throws InterruptedException {
        await(ViseHttp.POST("briririo-smart-global/api/global/user/applyRegister").addForm("account", account)
                .addForm("password", PasswordEncryptor.encrypt(password)).addForm("nickname", nickname)
                .addForm("identity", "US").request(BaseResult.class));
        await(ViseHttp.POST("briririo-smart-global/api/global/user/checkRegister").addForm("account", account)
                .addForm("password", PasswordEncryptor.encrypt(password)).addForm("nickname", nickname)
                .addForm("identity", "US").addForm("authcode", cloud.lastAuthCode(account)).request(BaseResult.class));
    }

    public static LoginResult logIn(String account, String password) throws InterruptedException {
        BaseResult<LoginResult> login = await(ViseHttp.POST("vendor-service-global/api/global/user/login")
                .addForm("account", account).addForm("password", PasswordEncryptor.encrypt(password)).addForm("identity", "US")
                .request(new TypeToken<BaseResult<LoginResult>>() { }.getType()));
        return login.getData();
    }

    /**
     * Signs the user up and in, then keeps the session as the login screen does: the token in
     * MemoryCache and the user's server in ViseHttp.mPath.
     */
    public static LoginResult signedIn(CloudState cloud, String account, String password, String nickname) throws InterruptedException {
        signUp(cloud, account, password, nickname);
        return loggedIn(account, password);
    }

    /** Logs in and keeps the session as signedIn does. */
    public static LoginResult loggedIn(String account, String password) throws InterruptedException {
        LoginResult login = logIn(account, password);
        MemoryCache.getInstance().put("mcache_token", login.getToken());
        ViseHttp.mPath = VersionUtil.toApiPath(login.getSvr());
        return login;
    }

    /** As signedIn, and the user info the screens read (the account's email) in MemoryCache too. */
    public static LoginResult signedInWithUserInfo(CloudState cloud, String account, String password, String nickname)
            throws InterruptedException {
        LoginResult login = signedIn(cloud, account, password, nickname);
        UserInfoResult user = new UserInfoResult();
        user.setEmail(account);
        MemoryCache.getInstance().put("mcache_userinfo", user);
        return login;
    }

    /** Binds a camera to the user; a null name is not sent. */
    public static BaseResult<DeviceModel> bindCamera(String token, String deviceId, String deviceName, String devicePassword)
            throws InterruptedException {
        PostRequest add = ViseHttp.POST("/api/userdevice/add").addParam("token", token).addParam("deviceId", deviceId);
        if (deviceName != null) {
            add.addParam("deviceName", deviceName);
        }
        return await(add.addParam("devicePassword", devicePassword).request(new TypeToken<BaseResult<DeviceModel>>() { }.getType()));
    }

    /** Binds an accessory (door sensor, smart button) under the user's camera. */
    public static BaseResult<DeviceModel> bindAccessory(String token, String deviceId, String modelCode, String deviceName,
            String gatewayDeviceId) throws InterruptedException {
        return await(ViseHttp.POST("/api/userdevice/add").addParam("token", token)
                .addParam("deviceId", deviceId).addParam("modelCode", modelCode).addParam("deviceName", deviceName)
                .addParam("gatewayDeviceId", gatewayDeviceId).request(new TypeToken<BaseResult<DeviceModel>>() { }.getType()));
    }

    /** Runs the main looper until the condition holds or 10 s pass; returns whether it holds. */
    public static boolean runMainUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** The screen the activity starts next, once it is started (after the cloud's answer, within 10 s). */
    public static Intent nextStartedActivity(Activity from) throws InterruptedException {
        runMainUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The first item of an answer delivered on the main looper, within 10 s. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T await(Observable answer) throws InterruptedException {
        List<Object> got = new ArrayList<>();
        answer.subscribe(got::add, got::add);
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (got.isEmpty() || got.get(0) instanceof Throwable) {
            throw new AssertionError(got.isEmpty() ? "no answer" : got.get(0));
        }
        return (T) got.get(0);
    }
}
