/*
 * Stand-in for the TUTK AV API (com.tutk.IOTC.AVAPIs): not the SDK, no network. It plays the
 * camera in-process over the sessions of IOTCAPIs. Each IO-control request is answered with the
 * same IO type, as every caller pairs them; a set request stores its payload for the get request
 * that reads the same setting (the layouts of each pair match), a get answers what was stored,
 * zeros where never set. It sends no video or audio. Only the members the callers use; the error
 * codes are the ones the callers test.
 */
package com.tutk.IOTC;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AVAPIs {
    public static final int AV_ER_INVALID_SID = -20010;
    public static final int AV_ER_DATA_NOREADY = -20012;
    public static final int AV_ER_INCOMPLETE_FRAME = -20013;
    public static final int AV_ER_LOSED_THIS_FRAME = -20014;
    public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
    public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;
    /** What IotcCommandChannel counts as a receive timeout. */
    private static final int AV_ER_TIMEOUT = -20019;

    /** Set request type -> get request type of the same setting, as the settings screens pair them. */
    private static final Map<Integer, Integer> SET_TO_GET = new HashMap<>();
    static {
        int[][] pairs = {{45058, 45059}, {45065, 45066}, {45067, 45068}, {45069, 45070},
                {45071, 45072}, {45073, 45103}, {45074, 45075}, {45104, 45102},
                {45106, 45107}, {45113, 45114}, {45081, 45080}};
        for (int[] p : pairs) SET_TO_GET.put(p[0], p[1]);
    }
    /** The set whose caller reads the applied value back from the reply (wide dynamic range);
     * other sets are answered with status 0. */
    private static final int ECHOING_SET = 45113;
    /** The firmware a camera runs until it installs another: its device info (45064) carries it at
     * offset 128, and the cloud stand-in keeps what the camera reports. */
    public static final String FIRMWARE_VERSION = "8.1.10.11";
    private static final int DEVICE_INFO = 45064;
    /** Firmware upgrade: the release to fetch (url, size, version at offset 288), the download
     * percent (the camera has the file at once), the install (first byte 1). */
    private static final int FIRMWARE_RELEASE = 45084, DOWNLOAD_PERCENT = 45086, INSTALL = 45087;
    /** Put in a channel's queue when it ends, to wake a reader blocked in avRecvIOCtrl. */
    private static final Reply CLOSED = new Reply(0, null);

    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    /** Settings kept per device: UID + get type -> stored payload. */
    private static final Map<String, byte[]> settings = new ConcurrentHashMap<>();

    private static class Channel {
        final int sid;
        final int iotcChannel;
        final String uid;
        final BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();

        Channel(int sid, int iotcChannel, String uid) {
            this.sid = sid;
            this.iotcChannel = iotcChannel;
            this.uid = uid;
        }
    }

    private static class Reply {
        final int ioType;
        final byte[] data;

        Reply(int ioType, byte[] data) {
            this.ioType = ioType;
            this.data = data;
        }
    }

    public static int avInitialize(int maxChannels) {
        return maxChannels;
    }

    public static int avDeInitialize() {
        for (Integer index : channels.keySet()) {
            close(index);
        }
        return 0;
    }

    public static int avClientStart2(int sid, String account, String password, int timeoutSec,
                                     int[] servType, int channel, int[] resend) {
        return open(sid, channel);
    }

    public static int avServStart3(int sid, String account, String password, int timeoutSec,
                                   int servType, int channel, int[] resend) {
        return open(sid, channel);
    }

    public static void avClientStop(int avIndex) {
        close(avIndex);
    }

    public static void avServStop(int avIndex) {
        close(avIndex);
    }

    public static void avClientSetMaxBufSize(int kiloBytes) {
    }

    // The pretend device sends no frames, so there is never anything buffered to clean.
    public static void avClientCleanBuf(int avIndex) {
    }

    public static void avClientCleanVideoBuf(int avIndex) {
    }

    public static void avClientCleanAudioBuf(int avIndex) {
    }

    public static int avSendIOCtrl(int avIndex, int ioType, byte[] data, int size) {
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        byte[] request = Arrays.copyOf(data, size);
        Integer getType = SET_TO_GET.get(ioType);
        byte[] reply;
        if (getType != null) {
            settings.put(ch.uid + ":" + getType, request);
            reply = ioType == ECHOING_SET ? request : new byte[size];
        } else if (ioType == FIRMWARE_RELEASE) {
            settings.put(ch.uid + ":" + ioType, request); // kept until installed
            reply = new byte[size];
        } else if (ioType == DOWNLOAD_PERCENT || ioType == INSTALL) {
            byte[] release = settings.get(ch.uid + ":" + FIRMWARE_RELEASE);
            reply = new byte[size];
            if (release != null && ioType == DOWNLOAD_PERCENT) {
                reply[0] = 100;
            } else if (release != null && request[0] == 1) {
                byte[] info = deviceInfo(ch.uid);
                System.arraycopy(release, 288, info, 128, 48);
                settings.put(ch.uid + ":" + DEVICE_INFO, info);
                settings.remove(ch.uid + ":" + FIRMWARE_RELEASE);
            }
        } else {
            byte[] stored = settings.get(ch.uid + ":" + ioType);
            reply = ioType == DEVICE_INFO ? deviceInfo(ch.uid) : stored != null ? stored.clone() : new byte[size];
        }
        ch.replies.add(new Reply(ioType, reply));
        return 0;
    }

    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int maxSize, int timeoutMs) {
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        Reply reply;
        try {
            reply = ch.replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The caller gave up waiting: nothing arrived.
            Thread.currentThread().interrupt();
            return AV_ER_DATA_NOREADY;
        }
        if (reply == null) return AV_ER_TIMEOUT;
        if (reply == CLOSED) return AV_ER_INVALID_SID;
        ioType[0] = reply.ioType;
        int n = Math.min(reply.data.length, maxSize);
        System.arraycopy(reply.data, 0, buf, 0, n);
        return n;
    }

    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] outBufSize,
                                       int[] outFrameSize, byte[] frameInfo, int infoSize,
                                       int[] outFrameInfoSize, int[] frameIndex) {
        return channels.containsKey(avIndex) ? AV_ER_DATA_NOREADY : AV_ER_INVALID_SID;
    }

    public static int avCheckAudioBuf(int avIndex) {
        return channels.containsKey(avIndex) ? 0 : AV_ER_INVALID_SID;
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo,
                                      int infoSize, int[] frameIndex) {
        return channels.containsKey(avIndex) ? AV_ER_DATA_NOREADY : AV_ER_INVALID_SID;
    }

    /** The pretend device takes the talk-back audio and drops it. */
    public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int infoSize) {
        return channels.containsKey(avIndex) ? 0 : AV_ER_INVALID_SID;
    }

    /** The device's side of an accessory search: a woken accessory near the gateway of this UID is
     * what it reports to each request of ioType from now on (as CloudState.deviceJoined for a bind),
     * and at once over the gateway's open channels, as to a search already running. */
    public static void deviceReports(String uid, int ioType, byte[] report) {
        settings.put(uid + ":" + ioType, report);
        for (Map.Entry<Integer, Channel> e : channels.entrySet()) {
            if (e.getValue().uid.equals(uid)) avSendIOCtrl(e.getKey(), ioType, report, 0);
        }
    }

    /** The firmware the camera of this UID runs, as its device info reports it. */
    public static String firmwareVersion(String uid) {
        return new String(deviceInfo(uid), 128, 64, java.nio.charset.StandardCharsets.US_ASCII).trim();
    }

    /** The device info of this UID: as stored, else zeros with FIRMWARE_VERSION at offset 128. */
    private static byte[] deviceInfo(String uid) {
        byte[] stored = settings.get(uid + ":" + DEVICE_INFO);
        if (stored != null) return stored.clone();
        byte[] info = new byte[192];
        byte[] version = FIRMWARE_VERSION.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, info, 128, version.length);
        return info;
    }

    private static int open(int sid, int iotcChannel) {
        String uid = IOTCAPIs.uidOf(sid);
        if (uid == null) return AV_ER_INVALID_SID;
        Channel ch = new Channel(sid, iotcChannel, uid);
        int index = 0;
        while (channels.putIfAbsent(index, ch) != null) index++; // the lowest free index, as the SDK reuses them
        return index;
    }

    private static void close(int avIndex) {
        Channel ch = channels.remove(avIndex);
        if (ch == null) return;
        IOTCAPIs.releaseChannel(ch.sid, ch.iotcChannel);
        ch.replies.add(CLOSED);
    }

    /** A closed session ends every channel opened over it. */
    static void closeSession(int sid) {
        for (Map.Entry<Integer, Channel> e : channels.entrySet()) {
            if (e.getValue().sid == sid) close(e.getKey());
        }
    }
}
