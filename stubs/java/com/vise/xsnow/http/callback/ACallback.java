// Replacement for XSnow's ACallback (com.vise.xsnow.http.callback): the result or the failure of a
// request. A request parses the response into the type argument of the callback's subclass.
package com.vise.xsnow.http.callback;

public abstract class ACallback<T> {

    public abstract void onSuccess(T data);

    public abstract void onFail(int errCode, String errMsg);
}
