/*
 * Glide module that replaces Glide's URL-to-stream loader with one backed by OkHttp, so image
 * downloads use an OkHttpClient. It leaves Glide's builder options unchanged.
 */
package com.briririo.smarthome.framework.network;

import android.content.Context;

import com.briririo.common.log.AppLogger;
import com.bumptech.glide.Registry;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class HttpsGlideModule implements com.bumptech.glide.module.GlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

        // A default client: no timeouts, SSL settings or interceptors are set here.
        OkHttpClient mHttpClient = new OkHttpClient().newBuilder()
                .build();

        registry.replace(GlideUrl.class, InputStream.class,
                new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(mHttpClient));

        AppLogger.log("=========register Custom HttpClientComponents===========");
    }


    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }
}
