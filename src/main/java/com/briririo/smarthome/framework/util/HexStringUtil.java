package com.briririo.smarthome.framework.util;

import com.briririo.smarthome.framework.ble.HexUtil2;

import java.nio.charset.Charset;

public class HexStringUtil {

    /** The text's ASCII bytes as lowercase hex, e.g. "US" gives "5553". */
    public static String toHexString(String text) {
        return HexUtil2.toHexString(text.getBytes(Charset.forName("US-ASCII")));
    }

    /** A hex string in lowercase and padded to whole bytes, e.g. "A" gives "0a". */
    public static String formatHex(String hex) {
        String lower = hex.toLowerCase();
        return lower.length() % 2 == 0 ? lower : "0" + lower;
    }
}
