package com.briririo.smarthome.base.wiget;

import android.widget.Toast;

import com.briririo.smarthome.MyApplication;

public class ToastUtil {
    /**
     * Show the view for the specified duration.
     * @param text
     */
    public static void showShort(CharSequence  text) {
        // Uses the application instance as the context, so callers need no Context. The
        // application must already be created.
        Toast toast = Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT);
        toast.show();
    }


    /**
     * Show the view for the specified duration.
     * @param text
     */
    public static void showLong(CharSequence text) {
        Toast toast = Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_LONG);
        toast.show();
    }
}
