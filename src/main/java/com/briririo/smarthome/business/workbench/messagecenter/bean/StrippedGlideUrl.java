/*
 * GlideUrl whose cache key is the URL with its query string removed, so the same path with
 * different query parameters shares one cache entry.
 */
package com.briririo.smarthome.business.workbench.messagecenter.bean;

import com.bumptech.glide.load.model.GlideUrl;

import java.net.URL;

public class StrippedGlideUrl extends GlideUrl {
    private String url;

    public StrippedGlideUrl(URL url) {
        super(url);
        this.url = url.toString();
    }

    public String getUrlWithoutQuery(){
        if(url.contains("?")){
            return url.split("\\?")[0];
        }
        return url;
    }

    @Override
    public String getCacheKey() {
        return getUrlWithoutQuery();
    }
}
