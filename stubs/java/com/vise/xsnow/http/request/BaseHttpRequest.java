// Part of the replacement for XSnow's HTTP requests (com.vise.xsnow.http.request): what GET, POST
// and UPLOAD share. Params go into the URL's query, headers onto the request; the response body
// is parsed with Gson into the wanted type and delivered on the main thread. The cache modes
// use an in-memory cache of response bodies keyed by URL and form.
package com.vise.xsnow.http.request;

import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseHttpRequest<R extends BaseHttpRequest<R>> {

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    private final String path;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object tag;
    private CacheMode cacheMode = CacheMode.ONLY_REMOTE;
    private long cacheTime = -1;

    BaseHttpRequest(String path) {
        this.path = path;
    }

    /** The request body; null for a GET. */
    abstract RequestBody body();

    /** What besides the URL tells two requests apart for the cache. */
    abstract String bodyKey();

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public R addParam(String key, String value) {
        params.put(key, value);
        return self();
    }

    public R addParams(Map<String, String> params) {
        this.params.putAll(params);
        return self();
    }

    public R addHeader(String key, String value) {
        headers.put(key, value);
        return self();
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return self();
    }

    /** How long a cached response stays usable, in milliseconds; unlimited by default. */
    public R cacheTime(long millis) {
        this.cacheTime = millis;
        return self();
    }

    /**
     * Sends the request and parses the response into the type argument the callback's class
     * gives ACallback (Object for a raw ACallback).
     */
    @SuppressWarnings("unchecked")
    public <T> void request(ACallback<T> callback) {
        Type superclass = callback.getClass().getGenericSuperclass();
        Type type = superclass instanceof ParameterizedType
                ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : Object.class;
        request(type).subscribe(new ApiCallbackSubscriber<>(callback));
    }

    /**
     * The parsed response as an Observable that runs on an IO thread and delivers on the main
     * thread.
     */
    @SuppressWarnings("rawtypes")
    public Observable request(final Type type) {
        HttpUrl.Builder url = HttpUrl.get(ViseHttp.url(path)).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        RequestBody body = body();
        Request.Builder builder = new Request.Builder().url(url.build()).method(body == null ? "GET" : "POST", body);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        final Request request = builder.build();
        final String cacheKey = request.url() + "#" + bodyKey();

        Observable<String> remote = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                final Call call = ViseHttp.client().newCall(request);
                emitter.setCancellable(call::cancel);
                try (Response response = call.execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    emitter.onNext(body.string());
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.tryOnError(e);
                }
            }
        });
        Object[] cached = CACHE.get(cacheKey);
        boolean fresh = cached != null && (cacheTime < 0 || System.currentTimeMillis() - (Long) cached[0] <= cacheTime);
        if (cacheMode != CacheMode.ONLY_REMOTE) {
            remote = remote.doOnNext(new Consumer<String>() {
                @Override
                public void accept(String body) {
                    CACHE.put(cacheKey, new Object[]{System.currentTimeMillis(), body});
                }
            });
            if (fresh && cacheMode == CacheMode.FIRST_CACHE) {
                remote = Observable.just((String) cached[1]);
            } else if (fresh) {
                remote = Observable.concat(Observable.just((String) cached[1]), remote);
            }
        }
        return ViseHttp.tagged(tag, remote
                .map(new Function<String, Object>() {
                    @Override
                    public Object apply(String body) {
                        return GsonUtil.gson().fromJson(body, type);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }
}
