/*
 * Builds a cancelable dialog that shows a given view full-width along the bottom of the screen
 * with a slide-up window animation. The static factory sets the content first and then adjusts the
 * window, and it returns the dialog without showing it, so the caller must call show().
 */
package com.briririo.smarthome.business.liveview;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.olympia.babyruf.R;

public class BottomDialog extends Dialog {

	private final static String LOG_TAG = "b";
	private Context context;

	public BottomDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	static public BottomDialog showBottomDialog(Context mActivity, View view) {
		BottomDialog dialog = new BottomDialog(mActivity, R.style.CustomDialog);
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCancelable(true);
		try {
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			// The second gravity call replaces the first, which leaves the window anchored at the
			// bottom.
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.comm_dialog_bottomup_anima);

			DisplayMetrics d = mActivity.getResources().getDisplayMetrics();
			int width = d.widthPixels;
			int height = d.heightPixels;

			// The window width becomes the full display width in pixels, while the height stays at
			// the content's wrap_content. A failure here is only logged, and the dialog is still
			// returned.
			WindowManager.LayoutParams p = window.getAttributes();
			p.width = width;
			window.setAttributes(p);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
		return dialog;
	}

}
