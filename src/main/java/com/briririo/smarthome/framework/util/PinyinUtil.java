package com.briririo.smarthome.framework.util;

import android.icu.text.Transliterator;

public class PinyinUtil {

    /** Chinese text spelled in upper-case pinyin without tone marks, e.g. "中国" gives "ZHONG GUO". */
    public static String toPinyin(String text) {
        return Transliterator.getInstance("Han-Latin; Latin-ASCII; Any-Upper").transliterate(text);
    }
}
