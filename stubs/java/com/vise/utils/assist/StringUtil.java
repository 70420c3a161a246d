// Replacement for ViseUtils' StringUtil (com.vise.utils.assist), with the two checks the app calls.
package com.vise.utils.assist;

import android.util.Patterns;

public class StringUtil {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmail(CharSequence text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
