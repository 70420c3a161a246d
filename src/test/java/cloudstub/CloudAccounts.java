package cloudstub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.util.PasswordEncryptor;
import com.google.gson.reflect.TypeToken;
import com.vise.xsnow.http.ViseHttp;

import java.util.ArrayList;
import java.util.List;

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
