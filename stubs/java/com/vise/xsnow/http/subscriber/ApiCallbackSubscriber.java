// Replacement for XSnow's ApiCallbackSubscriber (com.vise.xsnow.http.subscriber): an RxJava
// Observer handing each result to ACallback.onSuccess and a failure to ACallback.onFail.
// Failures become the keys the app's dialogs know (TIMEOUT_ERROR, SSL_ERROR, NETWORK_ERROR,
// PARSE_ERROR, UNKNOWN for no message); an ApiException gives its own code and message, any other
// error its message.
package com.vise.xsnow.http.subscriber;

import com.google.gson.JsonParseException;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.exception.ApiException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import retrofit2.HttpException;

public class ApiCallbackSubscriber<T> implements Observer<T> {

    private final ACallback<T> callback;

    public ApiCallbackSubscriber(ACallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        callback.onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        int code = -1;
        String message = e.getMessage();
        if (e instanceof ApiException) {
            code = ((ApiException) e).getCode();
        } else if (e instanceof SocketTimeoutException) {
            message = "TIMEOUT_ERROR";
        } else if (e instanceof SSLException) {
            message = "SSL_ERROR";
        } else if (e instanceof IOException || e instanceof HttpException) {
            code = e instanceof HttpException ? ((HttpException) e).code() : code;
            message = "NETWORK_ERROR";
        } else if (e instanceof JsonParseException) {
            message = "PARSE_ERROR";
        }
        callback.onFail(code, message == null ? "UNKNOWN" : message);
    }

    @Override
    public void onComplete() {
    }
}
