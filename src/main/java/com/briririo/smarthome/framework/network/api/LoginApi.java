package com.briririo.smarthome.framework.network.api;

import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Login call made outside the screens, when an expired token is renewed.
 */
public interface LoginApi {

    /** The same form as the login screen sends: account, password, imei, lang. */
    @FormUrlEncoded
    @POST("vendor-service-global/api/global/user/login")
    Observable<BaseResult<LoginResult>> login(@FieldMap Map<String, String> params);
}
