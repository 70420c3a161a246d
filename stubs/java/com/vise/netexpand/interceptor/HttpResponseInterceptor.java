// Replacement for netexpand's HttpResponseInterceptor (com.vise.netexpand.interceptor): an OkHttp
// interceptor that reads the "code" of a JSON response body and hands the codes below to the
// process* hook a subclass overrides (any other code but "0" to processOtherError). A hook's
// non-null Response replaces the original one, which is then closed.
package com.vise.netexpand.interceptor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public abstract class HttpResponseInterceptor implements Interceptor {

    public static final String SIGN_ERROR = "1001";
    public static final String TIMESTAMP_ERROR = "1002";
    public static final String NO_ACCESS_TOKEN = "1003";
    public static final String ACCESS_TOKEN_EXPIRED = "1004";
    public static final String REFRESH_TOKEN_EXPIRED = "1005";
    /** The body's "msg" goes to processOtherPhoneLogin. */
    public static final String OTHER_PHONE_LOGIN = "1006";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        String code;
        String message;
        try {
            JsonObject body = JsonParser.parseString(response.peekBody(1024 * 1024).string()).getAsJsonObject();
            code = text(body.get("code"));
            message = text(body.get("msg"));
        } catch (Exception notJson) {
            return response;
        }
        if (code == null || "0".equals(code)) {
            return response;
        }
        Response result;
        switch (code) {
            case SIGN_ERROR:
                result = processSignError(chain, request);
                break;
            case TIMESTAMP_ERROR:
                result = processTimestampError(chain, request);
                break;
            case NO_ACCESS_TOKEN:
                result = processNoAccessToken(chain, request);
                break;
            case ACCESS_TOKEN_EXPIRED:
                result = processAccessTokenExpired(chain, request, response);
                break;
            case REFRESH_TOKEN_EXPIRED:
                result = processRefreshTokenExpired(chain, request);
                break;
            case OTHER_PHONE_LOGIN:
                result = processOtherPhoneLogin(chain, request, response, message);
                break;
            default:
                result = code.matches("-?\\d{1,9}") ? processOtherError(Integer.parseInt(code), chain, request) : null;
        }
        if (result == null || result == response) {
            return response;
        }
        response.close();
        return result;
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    protected abstract Response processSignError(Chain chain, Request request) throws IOException;

    protected abstract Response processTimestampError(Chain chain, Request request) throws IOException;

    protected abstract Response processNoAccessToken(Chain chain, Request request) throws IOException;

    protected abstract Response processAccessTokenExpired(Chain chain, Request request, Response response) throws IOException;

    protected abstract Response processRefreshTokenExpired(Chain chain, Request request) throws IOException;

    protected abstract Response processOtherPhoneLogin(Chain chain, Request request, Response response, String message) throws IOException;

    protected abstract Response processOtherError(int code, Chain chain, Request request) throws IOException;
}
