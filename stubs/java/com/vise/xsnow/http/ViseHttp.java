// Replacement for XSnow's HTTP entry point (com.vise.xsnow.http.ViseHttp) on OkHttp, Retrofit,
// Gson and RxJava. CONFIG() and getOkHttpBuilder() set up the one shared OkHttp client (init
// starts that setup afresh); GET/POST/UPLOAD build requests on it, RETROFIT() builds Retrofit
// services on it. A request's URL is the base URL, then mPath, then the path, joined by single
// slashes. Requests made with a tag stop calling back once cancelTag(tag) runs.
package com.vise.xsnow.http;

import android.content.Context;

import com.vise.xsnow.http.request.GetRequest;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.request.RetrofitRequest;
import com.vise.xsnow.http.request.UploadRequest;

import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ViseHttp {

    /** Path put between the base URL and each GET/POST/UPLOAD path. */
    public static String mPath = "";

    private static final Map<Object, CompositeDisposable> TAGGED = new ConcurrentHashMap<>();
    private static OkHttpClient.Builder okHttpBuilder;
    private static OkHttpClient client;
    private static Config config;

    static {
        init(null);
    }

    /**
     * Starts the client setup afresh: no base URL, no headers, no interceptors but the one adding
     * the global headers.
     */
    public static synchronized void init(Context context) {
        final Config fresh = new Config();
        okHttpBuilder = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder request = chain.request().newBuilder();
                for (Map.Entry<String, String> header : fresh.headers.entrySet()) {
                    request.header(header.getKey(), header.getValue());
                }
                return chain.proceed(request.build());
            }
        });
        config = fresh;
        client = null;
    }

    public static synchronized Config CONFIG() {
        client = null;
        return config;
    }

    public static synchronized OkHttpClient.Builder getOkHttpBuilder() {
        client = null;
        return okHttpBuilder;
    }

    public static GetRequest GET(String path) {
        return new GetRequest(path);
    }

    public static PostRequest POST(String path) {
        return new PostRequest(path);
    }

    public static UploadRequest UPLOAD(String path) {
        return new UploadRequest(path);
    }

    public static RetrofitRequest RETROFIT() {
        return new RetrofitRequest();
    }

    public static void cancelTag(Object tag) {
        CompositeDisposable requests = tag == null ? null : TAGGED.remove(tag);
        if (requests != null) {
            requests.dispose();
        }
    }

    /** The client as set up so far. */
    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = okHttpBuilder.build();
        }
        return client;
    }

    public static String baseUrl() {
        return config.baseUrl;
    }

    /** The URL of a GET/POST/UPLOAD path. */
    public static String url(String path) {
        String url = "";
        for (String part : new String[]{config.baseUrl, mPath, path}) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            url = url.isEmpty() ? part : url.replaceAll("/+$", "") + "/" + part.replaceAll("^/+", "");
        }
        return url;
    }

    /** Makes cancelTag(tag) stop the given observable's deliveries. */
    public static <T> Observable<T> tagged(Object tag, Observable<T> observable) {
        if (tag == null) {
            return observable;
        }
        final CompositeDisposable requests = new CompositeDisposable();
        CompositeDisposable existing = TAGGED.putIfAbsent(tag, requests);
        final CompositeDisposable target = existing != null ? existing : requests;
        return observable.doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) {
                target.add(disposable);
            }
        });
    }

    public static class Config {
        private final Map<String, String> headers = new HashMap<>();
        private String baseUrl;

        public Config baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Config globalHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        /** Keeps cookies in memory, per host, for the life of the process. */
        public Config setCookie(boolean enabled) {
            okHttpBuilder.cookieJar(!enabled ? CookieJar.NO_COOKIES : new CookieJar() {
                private final Map<String, Map<String, Cookie>> cookies = new ConcurrentHashMap<>();

                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                    Map<String, Cookie> byName = new ConcurrentHashMap<>();
                    Map<String, Cookie> old = cookies.putIfAbsent(url.host(), byName);
                    for (Cookie cookie : list) {
                        (old != null ? old : byName).put(cookie.name(), cookie);
                    }
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    Map<String, Cookie> byName = cookies.get(url.host());
                    return byName != null ? new ArrayList<>(byName.values()) : new ArrayList<Cookie>();
                }
            });
            return this;
        }

        public Config hostnameVerifier(HostnameVerifier verifier) {
            okHttpBuilder.hostnameVerifier(verifier);
            return this;
        }

        /**
         * A null factory (no certificates could be read) leaves the system default. The trust
         * manager OkHttp asks for beside the factory is the system's.
         */
        public Config SSLSocketFactory(SSLSocketFactory factory) {
            if (factory != null) {
                okHttpBuilder.sslSocketFactory(factory, systemTrustManager());
            }
            return this;
        }

        public Config writeTimeout(long seconds) {
            okHttpBuilder.writeTimeout(seconds, TimeUnit.SECONDS);
            return this;
        }

        public Config readTimeout(long seconds) {
            okHttpBuilder.readTimeout(seconds, TimeUnit.SECONDS);
            return this;
        }

        public Config interceptor(Interceptor interceptor) {
            okHttpBuilder.addInterceptor(interceptor);
            return this;
        }

        private static X509TrustManager systemTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("no X509TrustManager");
        }
    }
}
