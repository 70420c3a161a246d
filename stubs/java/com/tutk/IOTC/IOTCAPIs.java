/*
 * Stand-in for the TUTK IOTC session API (com.tutk.IOTC.IOTCAPIs): not the SDK, no network. It
 * plays the camera in-process: a session to any UID connects at once, unless the UID is listed in
 * the system property standin.offlineCameras (comma-separated), which makes the camera unreachable;
 * AVAPIs answers the IO-control requests sent over it. Only the calls the camera module makes.
 */
package com.tutk.IOTC;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IOTCAPIs {
    // Error codes of this stand-in; the callers only test for a negative result.
    private static final int ER_NOT_INITIALIZED = -1;
    private static final int ER_TOO_MANY_SESSIONS = -2;
    private static final int ER_INVALID_SID = -3;
    private static final int ER_NO_FREE_CHANNEL = -4;
    private static final int ER_DEVICE_OFFLINE = -90;
    private static final int MAX_CHANNELS = 32;

    private static boolean initialized;
    private static int maxSessions = 32;
    private static int nextSessionId;
    /** Open sessions: id -> UID it is connected to ("" until connected). */
    private static final Map<Integer, String> sessions = new HashMap<>();
    /** IOTC channels in use per session; channel 0 carries the AV client. */
    private static final Map<Integer, Set<Integer>> usedChannels = new HashMap<>();

    public static synchronized void IOTC_Set_Max_Session_Number(int max) {
        maxSessions = max;
    }

    /** The pretend device never goes silent, so there is no alive timeout to keep. */
    public static void IOTC_Setup_Session_Alive_Timeout(int seconds) {
    }

    public static synchronized int IOTC_Initialize2(int udpPort) {
        initialized = true;
        return 0;
    }

    public static synchronized int IOTC_DeInitialize() {
        for (Integer sid : new HashSet<>(sessions.keySet())) {
            IOTC_Session_Close(sid);
        }
        initialized = false;
        return 0;
    }

    public static synchronized int IOTC_Get_SessionID() {
        if (!initialized) return ER_NOT_INITIALIZED;
        if (sessions.size() >= maxSessions) return ER_TOO_MANY_SESSIONS;
        int sid = nextSessionId++;
        sessions.put(sid, "");
        usedChannels.put(sid, new HashSet<>(Collections.singleton(0)));
        return sid;
    }

    public static synchronized int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        if (!sessions.containsKey(sid)) return ER_INVALID_SID;
        if (isOffline(uid)) return ER_DEVICE_OFFLINE;
        sessions.put(sid, uid);
        return sid;
    }

    /** Connecting never waits here, so there is nothing to stop. */
    public static int IOTC_Connect_Stop_BySID(int sid) {
        return 0;
    }

    public static synchronized int IOTC_Session_Close(int sid) {
        if (sessions.remove(sid) == null) return ER_INVALID_SID;
        usedChannels.remove(sid);
        AVAPIs.closeSession(sid);
        return 0;
    }

    public static synchronized int IOTC_Session_Get_Free_Channel(int sid) {
        Set<Integer> used = usedChannels.get(sid);
        if (used == null) return ER_INVALID_SID;
        for (int ch = 1; ch < MAX_CHANNELS; ch++) {
            if (used.add(ch)) return ch;
        }
        return ER_NO_FREE_CHANNEL;
    }

    /** Whether the camera of this UID is unreachable (listed in standin.offlineCameras); the cloud
     * stand-in reports it offline too. */
    public static boolean isOffline(String uid) {
        return Arrays.asList(System.getProperty("standin.offlineCameras", "").split(",")).contains(uid);
    }

    /** UID a session is connected to, or null when it is not open or not connected. */
    static synchronized String uidOf(int sid) {
        String uid = sessions.get(sid);
        return uid == null || uid.isEmpty() ? null : uid;
    }

    static synchronized void releaseChannel(int sid, int channel) {
        Set<Integer> used = usedChannels.get(sid);
        if (used != null && channel != 0) used.remove(channel);
    }
}
