/*
 * Glide bitmap transformation that center-crops the loaded image to the requested size and then
 * paints it clipped to a rounded rectangle. The corner radius lives in a static field, so each
 * constructor call replaces the radius that every instance uses on its next transform.
 */
package com.briririo.smarthome.business.family.sceneedit.scenemode;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class RoundedCornerTransform extends BitmapTransformation {

    /**
     * Static and shared: the last constructed instance sets the radius for all; the shown callers
     * all pass the same dimension resource.
     */
    private static float radius = 0f;


    public RoundedCornerTransform(int radius) {
        RoundedCornerTransform.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundCorners(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight));
    }

    /**
     * Paints the source through a clamped BitmapShader into a same-size ARGB_4444 bitmap, taken
     * from the pool when it has one, else newly created; alpha is kept so the area outside the
     * rounded rectangle stays transparent.
     */
    private static Bitmap roundCorners(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        Bitmap output = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);
        if (output == null) {
            output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);
        }

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return output;
    }

    /**
     * Writes nothing into the digest, so the radius does not take part in Glide's disk cache key.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }
}
