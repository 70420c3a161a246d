/*
 * Stand-in for the TUTK AV API (com.tutk.IOTC.AVAPIs): not the SDK, no network. It plays the
 * camera in-process over the sessions of IOTCAPIs. Each IO-control request is answered with the
 * same IO type, as every caller pairs them; a set request stores its payload for the get request
 * that reads the same setting (the layouts of each pair match), a get answers what was stored,
 * zeros where never set. Some requests act on the device's own state: start-live (45091), stop-live
 * (45092) and playback (45089) set what the channel streams, listen (45061) its audio; the SD card
 * (45076, format 45077), the Wi-Fi network (45078, list 45079, networks in range from
 * stubs/iotc/wifi-networks.txt), the accessories' status (45109, the event notice set by 45110)
 * and the firmware in the device info (45064, replaced by a release sent with 45084 once 45087
 * installs it) are kept per device; its Bluetooth address is made from its UID. While a
 * stream runs, avRecvFrameData2 gives frames made by the clock at 15 a second: a 16-byte header
 * (codec, key-frame flag, time in seconds, the device's zone offset, resolution, stream tag 0 live
 * or 1 playback) and a small H.264 access unit whose picture does not decode; avRecvAudioData
 * gives G.711 u-law silence in 40 ms frames while the app listens or plays back. Only the members
 * the callers use; the error codes are the ones the callers test.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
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
    private static final int LISTEN = 45061, SD_INFO = 45076, SD_FORMAT = 45077, WIFI_SET = 45078,
            WIFI_LIST = 45079, PLAYBACK = 45089, START_LIVE = 45091, STOP_LIVE = 45092,
            ACCESSORY_SEARCH = 45101, ACCESSORY_STATUS = 45109, EVENT_NOTICE = 45110;
    private static final int VIDEO_FRAME_MS = 1000 / 15, AUDIO_FRAME_MS = 40, AUDIO_FRAME_BYTES = 320;
    private static final int CODEC_H264 = 0x4E, CODEC_G711U = 0x89, RESOLUTION_720P = 1;
    /** A new card: 15000 MB, of which 12000 MB are used by recordings. */
    private static final int CARD_TOTAL_MB = 15000, CARD_USED_MB = 12000;
    private static final byte FULL_BATTERY = 100;
    /** The model code bytes of a doorbell in an accessory search report (010402). */
    private static final byte[] DOORBELL = {1, 4, 2};
    /** Wi-Fi network each device is on: UID -> SSID. */
    private static final Map<String, String> networks = new ConcurrentHashMap<>();

    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    /** Settings kept per device: UID + get type -> stored payload. */
    private static final Map<String, byte[]> settings = new ConcurrentHashMap<>();

    private static class Channel {
        final int sid;
        final int iotcChannel;
        final String uid;
        final BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
        /** What the device streams here: -1 nothing, else the frame tag (0 live, 1 playback). */
        volatile int stream = -1;
        /** Clock time the stream started, device time (s) of its first frame, frames handed out. */
        volatile long streamStart, streamFrom;
        volatile int videoSent;
        volatile boolean listening;
        volatile long audioStart;
        volatile int audioSent;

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

    /** Cleaning drops the frames made and not yet read. */
    public static void avClientCleanBuf(int avIndex) {
        avClientCleanVideoBuf(avIndex);
        avClientCleanAudioBuf(avIndex);
    }

    public static void avClientCleanVideoBuf(int avIndex) {
        Channel ch = channels.get(avIndex);
        if (ch != null) ch.videoSent = framesMade(ch.streamStart, VIDEO_FRAME_MS);
    }

    public static void avClientCleanAudioBuf(int avIndex) {
        Channel ch = channels.get(avIndex);
        if (ch != null) ch.audioSent = framesMade(ch.audioStart, AUDIO_FRAME_MS);
    }

    public static int avSendIOCtrl(int avIndex, int ioType, byte[] data, int size) {
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        byte[] request = Arrays.copyOf(data, size);
        Integer getType = SET_TO_GET.get(ioType);
        byte[] reply = deviceAnswer(ch, ioType, request);
        if (reply == null && getType != null) {
            settings.put(ch.uid + ":" + getType, request);
            reply = ioType == ECHOING_SET ? request : new byte[size];
        } else if (reply == null) {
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
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        int tag = ch.stream;
        if (tag < 0 || ch.videoSent >= framesMade(ch.streamStart, VIDEO_FRAME_MS)) return AV_ER_DATA_NOREADY;
        int n = ch.videoSent++;
        boolean key = n % 15 == 0;
        // SPS and PPS before a key (IDR) slice, a non-IDR slice otherwise; the slice length
        // follows the frame number, as coded frames differ in size.
        byte[] unit = key ? new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1F, (byte) 0xE9, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38, (byte) 0x80,
                0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21} : new byte[]{0, 0, 0, 1, 0x41, (byte) 0x9A, 0x21, 0x10};
        unit = Arrays.copyOf(unit, unit.length + n % 2);
        long time = ch.streamFrom + (long) n * VIDEO_FRAME_MS / 1000;
        writeHeader(frameInfo, CODEC_H264, key ? 1 : 0, time);
        System.arraycopy(le(TimeZone.getDefault().getOffset(time * 1000) / 1000), 0, frameInfo, 8, 4);
        frameInfo[13] = RESOLUTION_720P;
        frameInfo[14] = (byte) tag;
        System.arraycopy(unit, 0, buf, 0, unit.length);
        outBufSize[0] = outFrameSize[0] = unit.length;
        outFrameInfoSize[0] = 16;
        frameIndex[0] = n;
        return unit.length;
    }

    /** Audio frames made and not yet read; none unless the app listens or plays back. */
    public static int avCheckAudioBuf(int avIndex) {
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        return ch.listening || ch.stream == 1 ? framesMade(ch.audioStart, AUDIO_FRAME_MS) - ch.audioSent : 0;
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo,
                                      int infoSize, int[] frameIndex) {
        Channel ch = channels.get(avIndex);
        if (ch == null) return AV_ER_INVALID_SID;
        if (avCheckAudioBuf(avIndex) <= 0) return AV_ER_DATA_NOREADY;
        int n = ch.audioSent++;
        // Flags 2: 8 kHz, 16-bit, mono, as the app marks its own talk-back frames.
        writeHeader(frameInfo, CODEC_G711U, 2, (ch.audioStart + (long) n * AUDIO_FRAME_MS) / 1000);
        int size = Math.min(AUDIO_FRAME_BYTES, bufSize);
        Arrays.fill(buf, 0, size, (byte) 0xFF);
        frameIndex[0] = n;
        return size;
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

    /** The answer to a request that acts on the device's own state, or null for a plain setting. */
    private static byte[] deviceAnswer(Channel ch, int ioType, byte[] request) {
        long now = System.currentTimeMillis();
        switch (ioType) {
            case START_LIVE:
                startStream(ch, 0, now / 1000);
                return new byte[request.length];
            case STOP_LIVE:
                ch.stream = -1;
                return new byte[request.length];
            case PLAYBACK:
                // Byte 4 is 2 to play back from the time in bytes 0-3, 1 to leave playback; the
                // reply echoes it, with status 0 in byte 5.
                startStream(ch, request[4] == 2 ? 1 : -1, ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
                request[5] = 0;
                return request;
            case LISTEN:
                ch.listening = request[0] == 1;
                ch.audioStart = now;
                ch.audioSent = 0;
                return new byte[request.length];
            case SD_INFO:
                return card(ch.uid).clone();
            case SD_FORMAT:
                byte[] card = card(ch.uid);
                System.arraycopy(card, 0, card, 4, 4);
                return new byte[request.length];
            case WIFI_SET:
                networks.put(ch.uid, new String(request, 0, 32, StandardCharsets.UTF_8).trim());
                return new byte[request.length];
            case WIFI_LIST:
                return networkList(ch.uid);
            case ACCESSORY_STATUS:
                // The request names the accessory by its id and 6-digit model code.
                return accessoryStatus(ch.uid, new String(request, 0, request.length - 6, StandardCharsets.UTF_8)).clone();
            case EVENT_NOTICE:
                // The accessory's id, then its event notice setting (1 on, 0 off), kept in its status.
                int idLength = 0;
                while (request[idLength] > 1) idLength++;
                accessoryStatus(ch.uid, new String(request, 0, idLength, StandardCharsets.UTF_8))[18] = request[idLength];
                return new byte[request.length];
            case ACCESSORY_SEARCH:
                byte[] report = settings.get(ch.uid + ":" + ioType);
                return report != null && report.length >= 11 && Arrays.equals(Arrays.copyOfRange(report, 8, 11), DOORBELL)
                        ? doorbellReport(report) : null;
            case FIRMWARE_RELEASE:
                settings.put(ch.uid + ":" + ioType, request); // kept until installed
                return new byte[request.length];
            case DOWNLOAD_PERCENT:
                byte[] percent = new byte[request.length];
                percent[0] = (byte) (settings.containsKey(ch.uid + ":" + FIRMWARE_RELEASE) ? 100 : 0);
                return percent;
            case INSTALL:
                byte[] release = settings.get(ch.uid + ":" + FIRMWARE_RELEASE);
                if (release != null && request[0] == 1) {
                    byte[] info = deviceInfo(ch.uid);
                    System.arraycopy(release, 288, info, 128, 48);
                    settings.put(ch.uid + ":" + DEVICE_INFO, info);
                    settings.remove(ch.uid + ":" + FIRMWARE_RELEASE);
                }
                return new byte[request.length];
            default:
                return null;
        }
    }

    private static void startStream(Channel ch, int tag, long from) {
        ch.streamStart = ch.audioStart = System.currentTimeMillis();
        ch.streamFrom = from;
        ch.videoSent = ch.audioSent = 0;
        ch.stream = tag;
    }

    /** Frames due by the clock since start, the first at once. */
    private static int framesMade(long start, int frameMs) {
        return (int) ((System.currentTimeMillis() - start) / frameMs) + 1;
    }

    private static void writeHeader(byte[] frameInfo, int codec, int flags, long seconds) {
        Arrays.fill(frameInfo, (byte) 0);
        frameInfo[0] = (byte) codec;
        frameInfo[2] = (byte) flags;
        System.arraycopy(le((int) seconds), 0, frameInfo, 4, 4);
    }

    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** An accessory's status, made on first use: byte 16 its battery level, 17 the door state, 18
     * and 19 its notice settings. */
    private static byte[] accessoryStatus(String uid, String id) {
        return settings.computeIfAbsent(uid + ":" + ACCESSORY_STATUS + ":" + id, k -> {
            byte[] status = new byte[20];
            status[16] = FULL_BATTERY;
            return status;
        });
    }

    /** The device's SD card (total MB, free MB, 1 for present), made new on first use. */
    private static byte[] card(String uid) {
        return settings.computeIfAbsent(uid + ":" + SD_INFO, k -> ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(CARD_TOTAL_MB).putInt(CARD_TOTAL_MB - CARD_USED_MB).put((byte) 1).array());
    }

    /** One page (end 1) of the networks in range: 40-byte records from byte 8, SSID, mode,
     * security, signal, status 1 for the one the device is on (the first until moved). */
    private static byte[] networkList(String uid) {
        List<String[]> inRange = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/iotc/wifi-networks.txt"))) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) inRange.add(line.split(","));
            }
        } catch (IOException e) {
            // no networks in range
        }
        String current = networks.computeIfAbsent(uid, k -> inRange.isEmpty() ? "" : inRange.get(0)[0]);
        byte[] list = new byte[8 + 40 * inRange.size()];
        list[1] = 1;
        list[2] = (byte) inRange.size();
        for (int i = 0; i < inRange.size(); i++) {
            String[] n = inRange.get(i);
            byte[] ssid = n[0].getBytes(StandardCharsets.UTF_8);
            System.arraycopy(ssid, 0, list, 8 + 40 * i, Math.min(32, ssid.length));
            list[8 + 40 * i + 33] = Byte.parseByte(n[1].trim());
            list[8 + 40 * i + 34] = Byte.parseByte(n[2].trim());
            list[8 + 40 * i + 35] = (byte) (n[0].equals(current) ? 1 : 0);
        }
        return list;
    }

    /** A doorbell sends its id as text, read after reversing the 8 bytes: the 8 hex digits of its
     * low 4 bytes (the door sensor's raw 8 bytes are read as 16 hex digits). */
    private static byte[] doorbellReport(byte[] report) {
        byte[] reply = report.clone();
        for (int i = 0; i < 4; i++) {
            String hex = String.format("%02X", report[i]);
            reply[i * 2] = (byte) hex.charAt(1);
            reply[i * 2 + 1] = (byte) hex.charAt(0);
        }
        return reply;
    }

    /** The firmware the camera of this UID runs, as its device info reports it. */
    public static String firmwareVersion(String uid) {
        return new String(deviceInfo(uid), 128, 64, StandardCharsets.US_ASCII).trim();
    }

    /** The Bluetooth address of the camera of this UID, one per device, as it reports it to the cloud. */
    public static String bluetoothAddress(String uid) {
        int id = uid.hashCode();
        return String.format("02:00:%02X:%02X:%02X:%02X", id >>> 24, id >>> 16 & 255, id >>> 8 & 255, id & 255);
    }

    /** The device info of this UID: as stored, else zeros with FIRMWARE_VERSION at offset 128. */
    private static byte[] deviceInfo(String uid) {
        byte[] stored = settings.get(uid + ":" + DEVICE_INFO);
        if (stored != null) return stored.clone();
        byte[] info = new byte[192];
        byte[] version = FIRMWARE_VERSION.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, info, 128, version.length);
        return info;
    }

    /** As in the SDK, an AV index is the lowest free slot, so a reconnect gets its old index back. */
    private static synchronized int open(int sid, int iotcChannel) {
        String uid = IOTCAPIs.uidOf(sid);
        if (uid == null) return AV_ER_INVALID_SID;
        int index = 0;
        while (channels.containsKey(index)) index++;
        channels.put(index, new Channel(sid, iotcChannel, uid));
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
