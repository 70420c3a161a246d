// Replacement for XSnow's RetrofitRequest (com.vise.xsnow.http.request): builds a Retrofit
// service (Gson converter, RxJava2 call adapter, calls run on the subscribing thread) over the
// shared OkHttp client, on the configured base URL unless one is given. Observables from a tagged
// request stop calling back once ViseHttp.cancelTag(tag) runs.
package com.vise.xsnow.http.request;

import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.http.ViseHttp;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitRequest {

    private Object tag;
    private String baseUrl;
    private long connectTimeout = -1;
    private long readTimeout = -1;
    private long writeTimeout = -1;

    public RetrofitRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** A missing trailing slash is added, as Retrofit needs one. */
    public RetrofitRequest baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public RetrofitRequest connectTimeOut(long seconds) {
        this.connectTimeout = seconds;
        return this;
    }

    public RetrofitRequest readTimeOut(long seconds) {
        this.readTimeout = seconds;
        return this;
    }

    public RetrofitRequest writeTimeOut(long seconds) {
        this.writeTimeout = seconds;
        return this;
    }

    public <T> T create(Class<T> service) {
        OkHttpClient.Builder client = ViseHttp.client().newBuilder();
        if (connectTimeout > 0) {
            client.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        }
        if (readTimeout > 0) {
            client.readTimeout(readTimeout, TimeUnit.SECONDS);
        }
        if (writeTimeout > 0) {
            client.writeTimeout(writeTimeout, TimeUnit.SECONDS);
        }
        String url = baseUrl != null ? baseUrl : ViseHttp.baseUrl();
        final CallAdapter.Factory rxFactory = RxJava2CallAdapterFactory.create();
        return new Retrofit.Builder()
                .baseUrl(url.endsWith("/") ? url : url + "/")
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson()))
                .addCallAdapterFactory(new CallAdapter.Factory() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
                        final CallAdapter<Object, Object> rx = (CallAdapter<Object, Object>) rxFactory.get(returnType, annotations, retrofit);
                        return rx == null ? null : new CallAdapter<Object, Object>() {
                            @Override
                            public Type responseType() {
                                return rx.responseType();
                            }

                            @Override
                            public Object adapt(Call<Object> call) {
                                Object adapted = rx.adapt(call);
                                return adapted instanceof Observable ? ViseHttp.tagged(tag, (Observable<?>) adapted) : adapted;
                            }
                        };
                    }
                })
                .build()
                .create(service);
    }
}
