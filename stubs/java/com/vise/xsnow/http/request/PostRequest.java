// Replacement for XSnow's PostRequest (com.vise.xsnow.http.request): an HTTP POST whose forms make
// a url-encoded body (empty without forms); see BaseHttpRequest.
package com.vise.xsnow.http.request;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class PostRequest extends BaseHttpRequest<PostRequest> {

    private final Map<String, Object> forms = new LinkedHashMap<>();

    public PostRequest(String path) {
        super(path);
    }

    /** The value is sent as its String.valueOf text; a null value is left out. */
    public PostRequest addForm(String key, Object value) {
        if (value != null) {
            forms.put(key, value);
        }
        return this;
    }

    @Override
    RequestBody body() {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, Object> form : forms.entrySet()) {
            body.add(form.getKey(), String.valueOf(form.getValue()));
        }
        return body.build();
    }

    @Override
    String bodyKey() {
        return forms.toString();
    }
}
