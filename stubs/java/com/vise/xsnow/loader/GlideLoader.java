// Replacement for XSnow's Glide image loader (com.vise.xsnow.loader): loads files and resources
// into ImageViews with Glide and the options built by CustonOptions.
package com.vise.xsnow.loader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GlideLoader {

    public static RequestOptions CustonOptions(int placeholderId, int errorId) {
        return new RequestOptions().placeholder(placeholderId).error(errorId);
    }

    public void loadFile(Context context, ImageView view, File file, RequestOptions options) {
        Glide.with(context).load(file).apply(options).into(view);
    }

    public void loadResource(Context context, ImageView view, int resId, RequestOptions options) {
        Glide.with(context).load(resId).apply(options).into(view);
    }
}
