/*
 * Static helpers for session data: the signed-in user's info, read from the memory cache or stored
 * preferences, a random key that depends on a user being present, and a terminal list held in
 * memory.
 */
package com.briririo.smarthome;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.framework.util.PasswordEncryptor;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.model.TerminalInfo;
import com.vise.utils.assist.RandomUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;

import java.util.List;

public class UserSession {

    //提供静态资源统一管理(获取用户信息，获取设备信息之类的
    private static List<TerminalInfo> terminalList;

    /**
     * Returns a fixed fallback string when no user info exists or any step throws. Otherwise, 16
     * random letters and digits are passed through PasswordEncryptor.encrypt, and the first 16
     * characters of the result are returned lowercased.
     */
    public static String generateRandomKey() {//生成加密用的key
        try {
            if (UserSession.getUserInfo() == null) {
                return "acme";
            }
            // 生成16位的随机字符序列
            String s = RandomUtil.getRandomNumbersAndLetters(16);
            // 截取前16位，并转小写
            return PasswordEncryptor.encrypt(s).substring(0, 16).toLowerCase();
        } catch (Exception e) {
            AppLogger.log(e.getMessage());
        }
        return "acme";
    }


    /**
     * The memory cache is checked first; only on a miss is the stored sp_userinfo preference read,
     * and the result is null if neither holds a value. The stored value is not written back to the
     * memory cache.
     */
    public static UserInfoResult getUserInfo() {
        UserInfoResult mSession = MemoryCache.getInstance().get("mcache_userinfo", UserInfoResult.class);
        if (mSession == null) {
            Object session = new SpCache(MyApplication.getInstance(), "sp_userinfo").get("sp_value_userinfo");
            if (session != null) {
                mSession = (UserInfoResult) session;
            }
        }
        return mSession;
    }

    /**
     * Null until setTerminalList is called; the list reference is kept as given, so changes to it
     * are seen by every caller.
     */
    public static List<TerminalInfo> getTerminalList() {
        return terminalList;
    }

    public static void setTerminalList(List<TerminalInfo> terminalInfos) {
        terminalList = terminalInfos;
    }


}
