// Replacement for XSnow's GetRequest (com.vise.xsnow.http.request): an HTTP GET (see BaseHttpRequest).
package com.vise.xsnow.http.request;

import okhttp3.RequestBody;

public class GetRequest extends BaseHttpRequest<GetRequest> {

    public GetRequest(String path) {
        super(path);
    }

    @Override
    RequestBody body() {
        return null;
    }

    @Override
    String bodyKey() {
        return "";
    }
}
