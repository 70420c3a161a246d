// Replacement for ViseUtils' DateUtil (com.vise.utils.assist): the date-time text the app puts
// into screenshot file names.
package com.vise.utils.assist;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getYmdhms(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }
}
