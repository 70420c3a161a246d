package com.briririo.smarthome.framework.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.briririo.smarthome.framework.ble.HexUtil2;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.net.URI;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Versions of the app and of device firmware (dotted numbers such as "8.1.10.11"), the phone's
 * identity, and the byte and text conversions the device replies need.
 */
public class VersionUtil {

    private static final int[] SHORT_DAY_NAMES = {
            R.string.deviceSettingVideoScheduleShotSunday, R.string.deviceSettingVideoScheduleShotMonday,
            R.string.deviceSettingVideoScheduleShotTuesday, R.string.deviceSettingVideoScheduleShotWednesday,
            R.string.deviceSettingVideoScheduleShotThursday, R.string.deviceSettingVideoScheduleShotFriday,
            R.string.deviceSettingVideoScheduleShotSaturday};

    // ---------------------------------------------------------------- app and phone

    /** The app's version name, or "" when the package cannot be read. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /** The phone's Android id, which the server takes as the device identity; "" when unknown. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getImei(Context context) {
        return getDeviceId(context);
    }

    /** 6 to 20 characters holding at least one letter and one digit. */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches("(?=.*[A-Za-z])(?=.*[0-9]).{6,20}");
    }

    public static boolean isValid(String password) {
        return isValidPassword(password);
    }

    // ---------------------------------------------------------------- server urls

    /** The bare host of a url, e.g. "https://a.example:8443/api/" gives "a.example". */
    public static String getHostFromUrl(String url) {
        return toUri(url).getHost();
    }

    /** The path of a url without its slashes, e.g. "https://a.example/api/" gives "api". */
    public static String getPathFromUrl(String url) {
        String path = toUri(url).getPath();
        if (path == null) {
            return "";
        }
        return path.replaceAll("^/+|/+$", "");
    }

    public static String toApiPath(String url) {
        return getPathFromUrl(url);
    }

    private static URI toUri(String url) {
        return URI.create(url.contains("://") ? url.trim() : "https://" + url.trim());
    }

    // ---------------------------------------------------------------- versions

    /**
     * The plain dotted form of a version: text after a NUL and surrounding blanks are dropped, a
     * leading "V" or "v" too, and each numeric part loses its leading zeros, so "V08.01.10.11"
     * gives "8.1.10.11". Null gives "".
     */
    public static String formatVersion(String version) {
        if (version == null) {
            return "";
        }
        int nul = version.indexOf('\0');
        String text = (nul >= 0 ? version.substring(0, nul) : version).trim();
        if (text.startsWith("V") || text.startsWith("v")) {
            text = text.substring(1);
        }
        String[] parts = text.split("\\.");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].matches("\\d+") ? String.valueOf(Long.parseLong(parts[i])) : parts[i];
            result.append(i == 0 ? "" : ".").append(part);
        }
        return result.toString();
    }

    public static String normalizeVersion(String version) {
        return formatVersion(version);
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0 and a part
     * that is not a number as 0. Returns a negative number, 0 or a positive number.
     */
    private static int compare(String a, String b) {
        String[] left = formatVersion(a).split("\\.");
        String[] right = formatVersion(b).split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long diff = partValue(left, i) - partValue(right, i);
            if (diff != 0) {
                return diff > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    private static long partValue(String[] parts, int index) {
        return index < parts.length && parts[index].matches("\\d+") ? Long.parseLong(parts[index]) : 0;
    }

    /** True when version is later than other. */
    public static boolean isNewer(String version, String other) {
        return compare(version, other) > 0;
    }

    public static boolean isNewerVersion(String version, String other) {
        return isNewer(version, other);
    }

    public static boolean isVersionHigher(String version, String other) {
        return isNewer(version, other);
    }

    public static boolean isHigherVersion(String version, String other) {
        return isNewer(version, other);
    }

    /** True when the required version is later than the device's firmware. */
    public static boolean isFirmwareVersionLimited(String required, String firmware) {
        return isNewer(required, firmware);
    }

    public static boolean isVersionUnsupported(String required, String firmware) {
        return isNewer(required, firmware);
    }

    /** True when version is the minimum or later. */
    public static boolean isVersionAtLeast(String version, String minimum) {
        return compare(version, minimum) >= 0;
    }

    public static boolean isAtLeast(String version, String minimum) {
        return isVersionAtLeast(version, minimum);
    }

    public static boolean isSupported(String version, String minimum) {
        return isVersionAtLeast(version, minimum);
    }

    public static boolean isFeatureSupported(String version, String minimum) {
        return isVersionAtLeast(version, minimum);
    }

    /** True when this app's version is older than the required one. */
    public static boolean isAppVersionUnsupported(Context context, String required) {
        return isNewer(required, getVersionName(context));
    }

    public static boolean isAndroidVersionLimited(Context context, String required) {
        return isAppVersionUnsupported(context, required);
    }

    public static boolean isVersionLimited(Context context, String required) {
        return isAppVersionUnsupported(context, required);
    }

    // ---------------------------------------------------------------- bytes

    /** Reverses the first length bytes in place. */
    public static void reverseBytes(byte[] bytes, int length) {
        for (int i = 0, j = length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    public static String toHexString(byte[] bytes) {
        return HexUtil2.toHexString(bytes);
    }

    public static String bytesToHexString(byte[] bytes) {
        return toHexString(bytes);
    }

    /** The ASCII text of a fixed-size field, ending at the first NUL byte. */
    public static String bytesToString(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, Charset.forName("US-ASCII"));
    }

    public static String fromBytes(byte[] bytes) {
        return bytesToString(bytes);
    }

    /** Logs the first count bytes of a device reply as hex (fewer if it is shorter). */
    public static void logBytes(byte[] bytes, int count) {
        if (bytes == null) {
            ViseLog.i("null");
            return;
        }
        ViseLog.i(HexUtil2.toHexString(Arrays.copyOf(bytes, Math.min(count, bytes.length))));
    }

    public static void ensureMessageLength(byte[] bytes, int length) {
        logBytes(bytes, length);
    }

    /** The hex of the text's ASCII bytes, as the gateway takes a country code. */
    public static String formatCountryCode(String countryCode) {
        return HexStringUtil.toHexString(countryCode);
    }

    public static String formatSuffix(String hex) {
        return HexStringUtil.formatHex(hex);
    }

    // ---------------------------------------------------------------- text

    /**
     * The short names of the chosen days, each followed by a comma, e.g. flags [0,1,0,0,0,1,0]
     * give "Mon,Fri,". Index 0 is Sunday; a flag of 1 chooses the day. No chosen day gives "".
     */
    public static String weekdaysToString(Context context, List<Integer> flags) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < flags.size() && i < 7; i++) {
            if (flags.get(i) == 1) {
                text.append(context.getString(SHORT_DAY_NAMES[i])).append(',');
            }
        }
        return text.toString();
    }

    public static String formatWeekDays(Context context, List<Integer> flags) {
        return weekdaysToString(context, flags);
    }

    public static String formatDayScope(Context context, List<Integer> flags) {
        return weekdaysToString(context, flags);
    }

    /** An epoch-millis text as e.g. "Feb 29, 2024 08:05:09 AM"; empty or unreadable text gives "". */
    public static String formatDate(String millis) {
        try {
            return new SimpleDateFormat("MMM d, yyyy hh:mm:ss aa", Locale.ENGLISH).format(new Date(Long.parseLong(millis)));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * A file name made from the text: spaces and colons become "-", so a time "yyyy-MM-dd HH:mm:ss"
     * plus ".jpg" gives the "yyyy-MM-dd-HH-mm-ss.jpg" the gallery screens read.
     */
    public static String toFileName(String name) {
        return name.replace(' ', '-').replace(':', '-');
    }
}
