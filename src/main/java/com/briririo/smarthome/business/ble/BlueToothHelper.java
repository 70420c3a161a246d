package com.briririo.smarthome.business.ble;

import java.nio.charset.Charset;

/**
 * Builds and reads the frames of the Bluetooth setup link, all as lower-case hex strings.
 * A frame is: head "a5", command byte, length byte L, payload of L - 2 bytes, 16-bit sum of the
 * command, length and payload bytes, tail "5aa5" (L + 5 bytes in all). A reply carries the
 * request's command less 0x80 ("8b" is answered by "0b").
 */
public class BlueToothHelper {

    private static final String HEAD = "a5";
    private static final String TAIL = "5aa5";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * One received frame: its command, its length byte, and the frame itself, so the payload
     * starts at hex char 6.
     */
    public static class BlueToothBean {

        private String cmd;
        private int length;
        private String dataVaule;

        public String getCmd() {
            return cmd;
        }

        public int getLength() {
            return length;
        }

        public String getDataVaule() {
            return dataVaule;
        }

        @Override
        public String toString() {
            return "BlueToothBean{cmd=" + cmd + ", length=" + length + ", data=" + dataVaule + "}";
        }
    }

    public static String buildCommand(String cmd, String data) {
        String body = cmd + String.format("%02x", data.length() / 2 + 2) + data;
        int sum = 0;
        for (int i = 0; i + 2 <= body.length(); i += 2) {
            sum += hexToInt(body.substring(i, i + 2));
        }
        return HEAD + body + String.format("%04x", sum & 0xffff) + TAIL;
    }

    /**
     * Returns null for anything that is not the start of a frame.
     */
    public static BlueToothBean parseResponse(String frame) {
        if (shouldIgnore(frame) || frame.length() < 6) {
            return null;
        }
        BlueToothBean bean = new BlueToothBean();
        bean.dataVaule = frame.toLowerCase();
        bean.cmd = bean.dataVaule.substring(2, 4);
        bean.length = hexToInt(bean.dataVaule.substring(4, 6));
        return bean;
    }

    /**
     * True for a notification that does not start a frame.
     */
    public static boolean shouldIgnore(String data) {
        return data == null || !data.toLowerCase().startsWith(HEAD);
    }

    /**
     * The first payload byte: "00" when the device accepted the command.
     */
    public static String getStatus(BlueToothBean bean) {
        String data = bean.getDataVaule();
        return data.length() < 8 ? null : data.substring(6, 8);
    }

    /**
     * The device-info reply, or null when it carries no payload.
     */
    public static TbLocalDevice parseDevice(BlueToothBean bean) {
        return bean.getLength() > 2 ? new TbLocalDevice() : null;
    }

    public static String encodeString(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(UTF8)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static String hexToString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) hexToInt(hex.substring(i * 2, i * 2 + 2));
        }
        return new String(bytes, UTF8);
    }

    /**
     * The byte count of a hex string, as one hex byte.
     */
    public static String encodeLength(String hexData) {
        return String.format("%02x", hexData.length() / 2);
    }

    public static String getDataLength(String hexData) {
        return encodeLength(hexData);
    }

    public static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static int parseHexInt(String hex) {
        return hexToInt(hex);
    }
}
