// Replacement for XSnow's upload request (what ViseHttp.UPLOAD returns): an HTTP POST with a
// multipart body holding the added bytes as files; see BaseHttpRequest.
package com.vise.xsnow.http.request;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UploadRequest extends BaseHttpRequest<UploadRequest> {

    private final List<MultipartBody.Part> parts = new ArrayList<>();

    public UploadRequest(String path) {
        super(path);
    }

    public UploadRequest addBytes(String key, byte[] bytes, String fileName) {
        parts.add(MultipartBody.Part.createFormData(key, fileName,
                RequestBody.create(MediaType.parse("application/octet-stream"), bytes)));
        return this;
    }

    @Override
    RequestBody body() {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (MultipartBody.Part part : parts) {
            body.addPart(part);
        }
        return body.build();
    }

    @Override
    String bodyKey() {
        return String.valueOf(parts.hashCode());
    }
}
