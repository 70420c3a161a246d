/*
 * Replacement for BaseBle's HexUtil, written from its callers: bytes as lowercase hex, two digits
 * each, as BleResponseManager parses them.
 */
package com.vise.baseble.utils;

public class HexUtil {

    public static String encodeHexStr(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
