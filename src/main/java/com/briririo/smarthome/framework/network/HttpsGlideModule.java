package com.briririo.smarthome.framework.network;

import android.content.Context;

import com.briririo.common.log.AppLogger;
import com.bumptech.glide.Registry;
import com.bumptech.glide.c_2;
import com.bumptech.glide.d_2;
import com.bumptech.glide.load.b.g;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class HttpsGlideModule implements com.bumptech.glide.c.c {
    @Override
    public void a(Context context, c_2 glide, Registry registry) {

        OkHttpClient mHttpClient = new OkHttpClient().newBuilder()
                .build();

        registry.b(g.class, InputStream.class,
                new com.bumptech.glide.integration.okhttp3.b.a(mHttpClient));

        AppLogger.log("=========register Custom HttpClientComponents===========");
    }


    @Override
    public void a(Context context, d_2 builder) {

    }
}
