package com.briririo.smarthome.framework.network.api;

import com.briririo.smarthome.business.login.bean.GlobalInfo;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.framework.network.response.TimezoneListResp;
import com.briririo.smarthome.model.AppUpdate;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Calls made with a base URL chosen per call: the update service (firmware and app versions),
 * the authorisation service (time zones) and the global service (country information).
 */
public interface AppApiService {

    /**
     * The latest firmware for a model. params: uid, version, country, email, mobile of the
     * asking user and device.
     */
    @GET("api/versioning/firmware/{modelCode}")
    Observable<FirmwareUpdateResp> checkFirmwareUpdate(@Path("modelCode") String modelCode, @QueryMap Map<String, String> params);

    @GET("api/versioning/firmware/{modelCode}")
    Observable<FirmwareUpdateResp> getFirmwareUpdate(@Path("modelCode") String modelCode, @QueryMap Map<String, String> params);

    @GET("api/versioning/firmware/{modelCode}")
    Observable<FirmwareUpdateResp> checkUpdate(@Path("modelCode") String modelCode, @QueryMap Map<String, String> params);

    /** The latest release of the app with this package name. */
    @GET("api/versioning/app")
    Observable<AppUpdate> checkUpdate(@Query("appPackage") String appPackage);

    /** The latest release of the app, asked with the running version. */
    @GET("api/versioning/app")
    Observable<AppUpdate> checkAppUpdate(@Query("appVersion") String appVersion);

    /** All time zones; sign is the MD5 of "appkey=...&timestamp=..." and params holds timestamp. */
    @GET("api/timezone/list")
    Observable<TimezoneListResp> getTimezoneList(@Header("sign") String sign, @QueryMap Map<String, String> params);

    /** The country of a region code and the version of the country list. */
    @GET("api/global/info")
    Observable<BaseResult<GlobalInfo>> getGlobalInfo(@Query("countryCode") String countryCode);
}
