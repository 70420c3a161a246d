/*
 * Judges whether notifications use a dark background by finding the text color of a default
 * notification title and testing how far it is from black. For an AppCompatActivity the default
 * notification layout is inflated directly. For other contexts, a notification with a marker title
 * is built and applied. When no view has the standard title id, a recursive walk finds the title
 * by the marker text or by the largest text size.
 */
package com.briririo.smarthome.business.push;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NotificationColorUtil {
    private static final String TAG = "b";
    /**
     * Written only by the marker-text search and kept between calls. If a later search finds no
     * match, the earlier color is returned, or 0 if none was ever found.
     */
    private static int cachedTitleColor = 0;

    public static boolean isDarkBackground(Context context) {
        // A title color close to black means a light background. The fallback 0 becomes opaque
        // black in isColorSimilar, so it is also judged light.
        return !isColorSimilar(Color.BLACK, getTitleColor(context));
    }

    private static int getTitleColor(Context context) {
        if (context instanceof AppCompatActivity) {
            return getAppCompatTitleColor(context);
        } else {
            return getNotificationTitleColor(context);
        }
    }

    /**
     * 判断两个像素点是否相似
     *
     * @param color1 像素点1
     * @param color2 像素点2
     * @return 相似否
     */
    private static boolean isColorSimilar(int color1, int color2) {
        // Colors count as similar when their Euclidean RGB distance is below 180, and alpha is
        // forced to opaque first so it plays no part. For example, black against white gives about
        // 441.7 and black against 0x808080 about 221.7, both not similar, while black against
        // 0x606060 gives about 166.3, which is similar.
        int simi = 180;
        int W = 255;
        color1 = color1 | (W << 24);
        color2 = color2 | (W << 24);
        int diffRed = Color.red(color1) - Color.red(color2);
        int diffGreen = Color.green(color1) - Color.green(color2);
        int diffBlue = Color.blue(color1) - Color.blue(color2);
        double dist = Math.sqrt(diffRed * diffRed + diffGreen * diffGreen + diffBlue * diffBlue);
        return dist < simi;
    }


    private static int getNotificationTitleColor(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle("DUMMY_TITLE");
        Notification notification = builder.build();
        RemoteViews views = notification.contentView;
        if (views == null) {    // 如果通知不含contentView，返回0
            return 0;
        }
        // The RemoteViews are inflated into real views so the title's resolved text color can be
        // read. The FrameLayout only serves as the parent for inflation.
        ViewGroup localView = (ViewGroup) views.apply(context, new FrameLayout(context));
        TextView title = localView.findViewById(android.R.id.title);
        // Without android.R.id.title, the title is found by matching the marker text set above.
        if (title == null) {
            //尝试查找title
            traverseViews(localView, new ViewVisitor() {
                @Override
                public void visit(View view) {
                    if (view instanceof TextView) {
                        TextView t = (TextView) view;
                        if ("DUMMY_TITLE".equals(t.getText().toString())) {
                            cachedTitleColor = t.getCurrentTextColor();
                        }
                    }
                }
            });
            return cachedTitleColor;
        } else {
            return title.getCurrentTextColor();
        }
    }

    private static int getAppCompatTitleColor(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Notification notification = builder.build();
        RemoteViews views = notification.contentView;
        if (views == null) {    // 如果通知不含contentView，返回0
            return 0;
        }
        int layoutId = views.getLayoutId();
        // The layout is inflated by id with the given context, so text colors resolve against that
        // context's theme.
        ViewGroup localView = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
        TextView title = localView.findViewById(android.R.id.title);
        if (title == null) {
            final List<TextView> textViews = new ArrayList<>();
            traverseViews(localView, new ViewVisitor() {
                @Override
                public void visit(View view) {
                    if (view instanceof TextView) {
                        textViews.add((TextView) view);
                    }
                }
            });
            // 取字号最大的文本的颜色
            int maxZ = 0;
            // The title is taken to be the TextView with the largest text size. Because the
            // comparison is strict, a tie keeps the earliest view found by the walk.
            float maxZValue = Integer.MIN_VALUE;
            for (int i = 0, textViewsSize = textViews.size(); i < textViewsSize; i++) {
                TextView textView = textViews.get(i);
                float z = textView.getTextSize();
                if (z > maxZValue) {
                    maxZValue = z;
                    maxZ = i;
                }
            }
            return textViews.get(maxZ).getCurrentTextColor();
        } else {
            return title.getCurrentTextColor();
        }
    }

    /**
     * Depth-first pre-order walk: each view is visited before its children, and every descendant
     * of a ViewGroup is reached. A null root or visitor does nothing.
     */
    private static void traverseViews(View rootView, ViewVisitor visitor) {
        if (rootView == null || visitor == null) {
            return;
        }

        visitor.visit(rootView);
        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                traverseViews(viewGroup.getChildAt(i), visitor);
            }
        }
    }

    private interface ViewVisitor {
        void visit(View view);
    }

}
