/*
 * Builds the dialog and its views once in the private constructor, reached only through create.
 * Each setter changes that dialog and returns the same object, so calls chain and end with show.
 * The label line stays hidden until a non-null label is set, and show and dismiss act only when
 * the dialog is off or on screen, so calling either twice does nothing more.
 */
package com.briririo.smarthome.base.wiget.progressloading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A loading dialog: a spinning wheel with an optional label over a dimmed screen.
 */
public class KProgressHUD {

    public enum Style {
        BRIRIRIO_LOADING, SPIN_INDETERMINATE
    }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView labelView;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        // 16 dp in pixels, e.g. 32 px at a density of 2.
        int padding = (int) (context.getResources().getDisplayMetrics().density * 16);
        container.setPadding(padding, padding, padding, padding);
        container.setBackgroundColor(Color.parseColor("#B0000000"));
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        container.addView(progressBar);
        labelView = new TextView(context);
        labelView.setTextColor(Color.WHITE);
        labelView.setVisibility(TextView.GONE);
        container.addView(labelView);
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves the container's own colour as the only box
            // drawn around the wheel.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Darkens the screen under the dialog; setDimAmount sets by how much.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * Both styles show the same indeterminate wheel.
     */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        // One flag rules both the back key and a touch outside the box.
        dialog.setCanceledOnTouchOutside(cancellable);
        return this;
    }

    /**
     * The wheel turns at the platform's own speed.
     */
    public KProgressHUD setAnimationSpeed(int scale) {
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(dimAmount);
        }
        return this;
    }

    public KProgressHUD setLabel(String label) {
        labelView.setText(label);
        // An empty string still shows the line; only null hides it.
        labelView.setVisibility(label == null ? TextView.GONE : TextView.VISIBLE);
        return this;
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
