package com.briririo.smarthome.framework.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardHelper {

    /**
     * A touch on the input's screen outside any control that takes it hides the soft keyboard
     * opened for the input and takes the focus from it.
     */
    public static void attach(final Context context, final View input) {
        input.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                input.clearFocus();
                return false;
            }
        });
    }
}
