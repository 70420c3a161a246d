// Replacement for XSnow's ApiException (com.vise.xsnow.http.exception): a failure with a code,
// which ApiCallbackSubscriber passes to ACallback.onFail with the cause's message.
package com.vise.xsnow.http.exception;

public class ApiException extends Exception {

    private final int code;

    public ApiException(Throwable cause, int code) {
        super(cause.getMessage(), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
