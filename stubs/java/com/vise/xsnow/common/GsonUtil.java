// Replacement for XSnow's GsonUtil (com.vise.xsnow.common): the one shared Gson instance.
package com.vise.xsnow.common;

import com.google.gson.Gson;

public class GsonUtil {

    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }
}
