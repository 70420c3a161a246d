/*
 * Turns a date key into display text, using resource arrays for month names and day suffixes and
 * the app's language. "yyyy-MM" keys become a year and month, "MM-dd" keys become a month, day and
 * suffix, and null or empty input gives "".
 */
package com.briririo.smarthome.business.workbench.gallery.util;

import android.content.Context;

import com.briririo.smarthome.MyApplication;
import com.olympia.babyruf.R;

public class DateFormatter {

    public static String formatDate(Context context, String mFileDate){
        String ret = "";
        if(!"".equals(mFileDate) && mFileDate!=null) {
            String[] months = context.getResources().getStringArray(R.array.galleryStringMonthsJan);
            String[] days = context.getResources().getStringArray(R.array.stringDays);
            String lan = MyApplication.getLanguage();
            String[] floatDate = mFileDate.split("-");
            /** 有年份*/
            if (Integer.parseInt(floatDate[0]) > 12) {
                // A first field above 12 is read as a year, so "2017-03" uses months[2]. zh_CN
                // puts the year first with 年, and other languages put the month name first.
                if ("zh_CN".equals(lan)) {
                    ret = floatDate[0] + "年" + months[Integer.parseInt(floatDate[1]) - 1];
                } else {
                    ret = months[Integer.parseInt(floatDate[1]) - 1] + " " + floatDate[0];
                }
            }else {
                // For example, "03-22" gives day 22, last digit 2 and days[1], which is appended
                // after "22".
                int day = Integer.parseInt(floatDate[1]);
                String dayStr = "";
                // Days ending in 1 to 3 (other than 11 to 13) use days[0..2] and every other day uses
                // days[3], so the array needs at least four entries.
                int lastDigit = day % 10;
                if (lastDigit >= 1 && lastDigit < 4 && (day < 11 || day > 13)) {
                    dayStr = days[lastDigit - 1];
                } else {
                    dayStr = days[3];
                }
                if ("zh_CN".equals(lan)) {
                    ret = months[Integer.parseInt(floatDate[0]) - 1] + floatDate[1] + dayStr;
                } else {
                    ret = months[Integer.parseInt(floatDate[0]) - 1] + " " + floatDate[1] + dayStr;
                }
            }
        }
        return ret;
    }
}
