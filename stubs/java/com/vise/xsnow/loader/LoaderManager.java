// Replacement for XSnow's LoaderManager (com.vise.xsnow.loader): hands out the one GlideLoader.
package com.vise.xsnow.loader;

public class LoaderManager {

    private static final GlideLoader LOADER = new GlideLoader();

    public static GlideLoader getLoader() {
        return LOADER;
    }
}
