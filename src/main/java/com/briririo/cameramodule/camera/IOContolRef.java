/*
 * Builds the byte payloads for device control requests and parses device replies into small value
 * classes. Each build method returns a fresh zero-filled array with its arguments written at fixed
 * offsets, so any byte not set stays 0. Each parser reads fixed offsets from the reply and widens
 * each single byte with sign extension, so a byte of 0xFF reads as -1. The notification and
 * schedule value classes define equals so that two replies can be compared. The only state outside
 * single calls is the static fields of SdInformationResp.
 */
package com.briririo.cameramodule.camera;

import com.briririo.common.log.AppLogger;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class IOContolRef {

    public static class SingleBytePacket {
        /**
         * Returns 12 bytes, with i1 at offset 0 and the other eleven bytes zero.
         */
        public static byte[] build(byte i1) {
            byte[] b = new byte[12];
            b[0] = i1;
            return b;
        }
    }

    public static class IntBytePacket {
        /**
         * value goes to offset 0 of a 12-byte zeroed array.
         */
        public static byte[] build(int param1, byte value) {
            byte[] b = new byte[12];
            b[0] = value;
            return b;
        }
    }

    public static class ThreeBytePacket {
        /**
         * Unlike the other short packets this one is 13 bytes long: three bytes at offsets 0-2 and
         * ten zero bytes after them.
         */
        public static byte[] build(byte i1, byte i2, byte i3) {
            byte[] buff = new byte[13];// 根据命令适配
            buff[0] = i1;
            buff[1] = i2;
            buff[2] = i3;

            return buff;
        }
    }

    public static class TimeBytePacket {
        /**
         * The cast to int keeps only the low 32 bits of timestamp, and ByteUtils.intToLeBytes
         * produces the bytes for offsets 0-3. The flag byte goes at offset 4, and bytes 5-11 stay
         * zero.
         */
        public static byte[] build(long timestamp, byte i) {
            byte[] buff = new byte[12];// 根据命令适配

            System.arraycopy(ByteUtils.intToLeBytes((int) timestamp), 0, buff, 0, 4);
            buff[4] = i;

            return buff;
        }
    }

    public static class TimeRangePacket {
        /**
         * A null timeZone falls back to the default zone. The zone only shapes the log lines; the
         * bytes come straight from the millisecond arguments.
         */
        public static byte[] build(long startutctime, long endutctime, TimeZone timeZone) {
            Calendar startcalendar = null;
            Calendar endcalendar = null;
            if (timeZone != null) {
                startcalendar = Calendar.getInstance(timeZone);
                endcalendar = Calendar.getInstance(timeZone);
            } else {
                timeZone = TimeZone.getDefault();
                startcalendar = Calendar.getInstance(timeZone);
                endcalendar = Calendar.getInstance(timeZone);
            }
            AppLogger.debug("startutctime = " + startutctime + ",endutctime = " + endutctime);
            startcalendar.setTimeInMillis(startutctime);
            endcalendar.setTimeInMillis(endutctime);

            // One is added to MONTH because Calendar numbers months from 0.
            AppLogger.info("search from " + startcalendar.get(Calendar.YEAR) + "/" + (startcalendar.get(Calendar.MONTH) + 1) + "/" + startcalendar.get(Calendar.DAY_OF_MONTH) + " "
                    + startcalendar.get(Calendar.HOUR_OF_DAY) + ":" + startcalendar.get(Calendar.MINUTE) + ":" + startcalendar.get(Calendar.SECOND));
            AppLogger.info("       to   " + endcalendar.get(Calendar.YEAR) + "/" + (endcalendar.get(Calendar.MONTH) + 1) + "/" + endcalendar.get(Calendar.DAY_OF_MONTH) + " "
                    + endcalendar.get(Calendar.HOUR_OF_DAY) + ":" + endcalendar.get(Calendar.MINUTE) + ":" + endcalendar.get(Calendar.SECOND));

            byte[] buff = new byte[12];// 根据命令适配

            // Milliseconds become whole seconds by integer division, which drops the remainder, so
            // 1999 becomes 1. The start goes at offsets 0-3, the end at 4-7, and 8-11 stay zero.
            System.arraycopy(ByteUtils.intToLeBytes((int) (startutctime / 1000)), 0, buff, 0, 4);
            System.arraycopy(ByteUtils.intToLeBytes((int) (endutctime / 1000)), 0, buff, 4, 4);

            return buff;
        }
    }

    public static class BytePairPacket {
        /**
         * Returns 12 bytes, with i1 and i2 at offsets 0 and 1.
         */
        public static byte[] build(byte i1, byte i2) {
            byte[] buff = new byte[12];// 根据命令适配
            buff[0] = i1;
            buff[1] = i2;
            return buff;
        }
    }

    public static class ShortQuadPacket {
        /**
         * The four shorts go at offsets 0, 2, 4 and 6, each converted by ByteUtils.shortToBytes.
         * Bytes 8-15 of the 16 stay zero.
         */
        public static byte[] build(short i1, short i2, short i3, short i4) {
            byte[] b = new byte[16];

            System.arraycopy(ByteUtils.shortToBytes(i1), 0, b, 0, 2);
            System.arraycopy(ByteUtils.shortToBytes(i2), 0, b, 2, 2);
            System.arraycopy(ByteUtils.shortToBytes(i3), 0, b, 4, 2);
            System.arraycopy(ByteUtils.shortToBytes(i4), 0, b, 6, 2);
            return b;
        }
    }

    public static class StringPacket {
        /**
         * Builds a 76-byte array. name fills offsets 0-31, and at most 32 of its bytes are copied.
         * pass starts at offset 32 and may use up to the remaining 44 bytes. Both strings are
         * encoded with the platform default charset, and a null argument throws
         * NullPointerException.
         */
        public static byte[] build(String name, String pass) {
            int name_length = 32;
            int user_length = 32;
            byte[] nameBytes = name.getBytes();
            byte[] passBytes = pass.getBytes();
            byte[] b = new byte[name_length + user_length + 12];
            System.arraycopy(nameBytes, 0, b, 0, Math.min(nameBytes.length, name_length));
            System.arraycopy(passBytes, 0, b, name_length, Math.min(passBytes.length, b.length - name_length));
            return b;
        }
    }

    public static class CommandPacket {
        /**
         * Layout: command at 0-1, channel at 2, stream at 3, i1 at 4-7, i2 at 8-11 and log at 12.
         * Bytes 13-15 stay zero.
         */
        public static byte[] build(short command, byte channel, byte stream, int i1, int i2, byte log) {
            byte[] b = new byte[16];
            System.arraycopy(ByteUtils.shortToBytes(command), 0, b, 0, 2);

            b[2] = channel;
            b[3] = stream;
            System.arraycopy(ByteUtils.intToLeBytes(i1), 0, b, 4, 4);
            System.arraycopy(ByteUtils.intToLeBytes(i2), 0, b, 8, 4);
            b[12] = log;

            return b;
        }
    }

    public static class NotificationParser {
        /**
         * interval is read by ByteUtils.readInt from offset 0, sensitivity from byte 4 and count
         * from byte 5. Event entries are 4 bytes each, starting at offset 16, with enable at 16+4i
         * and type at 17+4i. The reply must hold at least 6 bytes, or the header reads throw.
         */
        public static APP_NOTIFICATION_RESP parse(byte[] data) {
            APP_NOTIFICATION_RESP result = new APP_NOTIFICATION_RESP();
            int interval = ByteUtils.readInt(data, 0);
            int sensitivity = (int) data[4];
            int count = (int) data[5];
            result.setCount(count);
            result.setInterval(interval);
            result.setSensitivity(sensitivity);
            List<APP_NOTIFICATION_RESP.NOTIFICATION_EVENT> event_list_data = new ArrayList<>();
            // The loop stops at the declared count or when the entry's type byte would fall
            // outside the data, whichever comes first. So the list can be shorter than the stored
            // count. For example, count 3 with 24 bytes gives entries for i=0 and i=1, since the
            // index for i=2 is 25.
            for (int i = 0; i < count && 17 + i * 4 < data.length; i++) {
                APP_NOTIFICATION_RESP.NOTIFICATION_EVENT event = new APP_NOTIFICATION_RESP.NOTIFICATION_EVENT();
                int enable = (int) data[16 + i * 4];
                int type = (int) data[17 + i * 4];
                event.setEnable(enable);
                event.setType(type);
                event_list_data.add(event);
            }
            result.setEventinfos(event_list_data);

            return result;
        }
    }

    public static class ByteRangeParser {
        /**
         * Returns bytes 0 and 1, sign-extended, in a ByteRangeInfo; the reply needs at least 2
         * bytes.
         */
        public static ByteRangeInfo parse(byte[] data) {
            int first = (int) data[0];
            int second = (int) data[1];
            ByteRangeInfo info = new ByteRangeInfo();
            info.setFirst(first);
            info.setSecond(second);
            return info;
        }
    }

    public static class TimeScheduleParser {
        /**
         * Byte 0 sets how many entries are read and is stored through setUcount; byte 1 is stored
         * through setEnable. Each entry takes 20 bytes: start at 4+20i, end at 8+20i, seven day
         * bytes at 12+20i to 18+20i and effect at 19+20i.
         */
        public static IOContolRef.APP_TIME_HOUR_SCOPE parse(byte[] data) {
            IOContolRef.APP_TIME_HOUR_SCOPE result = new IOContolRef.APP_TIME_HOUR_SCOPE();
            byte day = data[0];
            int ucount = data[1];
            result.setEnable(ucount);
            result.setUcount(day);
            List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> list = new ArrayList<>();
            // The check on 20+20i guards the highest index each pass reads. For example, 41 bytes
            // with a count of 3 yields two entries, because i=2 would need index 60. A negative
            // count byte yields no entries.
            for (int i = 0; i < day && 20 + 20 * i < data.length; i++) {
                IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE item = new IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE();

                int start = ByteUtils.readInt(data, 4 + 20 * i);
                int end = ByteUtils.readInt(data, 8 + 20 * i);

                List<Integer> wday = new ArrayList<Integer>();
                wday.add((int) data[12 + 20 * i]);
                wday.add((int) data[13 + 20 * i]);
                wday.add((int) data[14 + 20 * i]);
                wday.add((int) data[15 + 20 * i]);
                wday.add((int) data[16 + 20 * i]);
                wday.add((int) data[17 + 20 * i]);
                wday.add((int) data[18 + 20 * i]);
                int effect = data[19 + 20 * i];
                byte type = data[20 + 20 * i];
                item.setUstarttime(start);
                item.setUendtime(end);
                item.setUdayscope(wday);
                item.setUeffect(effect);
                list.add(item);
            }
            result.setAppHourScope(list);

            return result;
        }
    }

    public static class ByteValueParser {
        /**
         * Returns byte 0 sign-extended, so 0x80 comes back as -128. ByteLevelParser and
         * ByteFlagParser below do the same.
         */
        public static int parse(byte[] data) {
            int val = (int) data[0];
            return val;
        }
    }


    public static class ByteLevelParser {
        public static int parse(byte[] data) {
            int state = (int) data[0];
            return state;
        }
    }

    public static class ByteFlagParser {
        public static int parse(byte[] data) {
            int state = (int) data[0];
            return state;
        }
    }

    public static class ByteStatusParser {
        /**
         * mode comes from byte 0 and level from byte 1, both sign-extended.
         */
        public static ByteStatusInfo parse(byte[] data) {
            int mode = (int) data[0];
            int level = (int) data[1];
            ByteStatusInfo info = new ByteStatusInfo();
            info.setMode(mode);
            info.setLevel(level);
            return info;
        }
    }

    public static class SdInformationParser {
        /**
         * total comes from bytes 0-3 and free from 4-7, with byte order set by
         * ByteUtils.bytesToInt. exitflag comes from byte 8, so the reply must hold at least 9
         * bytes.
         */
        public static SdInformationResp parse(byte[] data) {

            byte[] total_byte = new byte[4];
            System.arraycopy(data, 0, total_byte, 0, total_byte.length);
            int total = ByteUtils.bytesToInt(total_byte);

            byte[] free_byte = new byte[4];
            System.arraycopy(data, 4, free_byte, 0, free_byte.length);
            int free = ByteUtils.bytesToInt(free_byte);

            if (free < 0) free = 0; //负值按0处理
            int exitflag = (int) data[8];
            SdInformationResp info = new SdInformationResp();
            info.setTotal(total);
            info.setFree(free);
            info.setExitflag(exitflag);
            return info;
        }
    }


    /**
     * Decodes as UTF-8 up to the first zero byte, or the whole array if it has none. For example,
     * {0x41, 0x42, 0x00, 0x43} gives "AB". The checked exception is declared only because the
     * charset is named by a string.
     */
    public static String bytesToString(byte[] bArray) throws UnsupportedEncodingException {

        int zeroIndex = indexOfByte(bArray, (byte) 0x00);
        if (zeroIndex < 0)
            return new String(bArray, 0, bArray.length, "utf-8");
        return new String(bArray, 0, zeroIndex, "utf-8");
    }

    /**
     * A linear scan that returns the first matching index, or -1 when there is no match.
     */
    private static int indexOfByte(byte[] arr, byte b) {
        final int N = arr.length;
        for (int i = 0; i < N; i++) {
            if (arr[i] == b)
                return i;
        }
        return -1;
    }

    public static class ByteRangeInfo {
        private int first;
        private int second;

        public int getFirst() {
            return first;
        }

        public void setFirst(int first) {
            this.first = first;
        }

        public int getSecond() {
            return second;
        }

        public void setSecond(int second) {
            this.second = second;
        }
    }

    /**
     * lastState and DEFAULT_STATE are static, so one value is shared by every instance, and the
     * parser sets neither.
     */
    public static class SdInformationResp {
        private int total;
        private int free;
        private int exitflag;
        public static int lastState;
        public static int DEFAULT_STATE = 1;


        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getFree() {
            return free;
        }

        public void setFree(int free) {
            this.free = free;
        }

        public int getExitflag() {
            return exitflag;
        }

        public void setExitflag(int exitflag) {
            this.exitflag = exitflag;
        }

        @Override
        public String toString() {
            return "APP_SD_INFORMATION_RESP{" +
                    "total=" + total +
                    ", free=" + free +
                    ", exitflag=" + exitflag +
                    '}';
        }
    }

    public static class ByteStatusInfo {
        private int mode;
        private int level;

        public int getMode() {
            return mode;
        }

        public void setMode(int val) {
            mode = val;
        }

        public void setLevel(int val) {
            level = val;
        }

        public int getLevel() {
            return level;
        }
    }


    public static class APP_NOTIFICATION_RESP implements Serializable {

        private int interval;
        private int sensitivity;
        private int count;
        private List<NOTIFICATION_EVENT> eventinfos;

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public int getSensitivity() {
            return sensitivity;
        }

        public void setSensitivity(int sensitivity) {
            this.sensitivity = sensitivity;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<NOTIFICATION_EVENT> getEventinfos() {
            return eventinfos;
        }

        public void setEventinfos(List<NOTIFICATION_EVENT> eventinfos) {
            this.eventinfos = eventinfos;
        }


        @Override
        public boolean equals(Object event) {
            boolean result = true;
            if (!(event instanceof APP_NOTIFICATION_RESP)) {
                return false;//不是同一个类型的
            }
            APP_NOTIFICATION_RESP target = (APP_NOTIFICATION_RESP) event;
            if (count != target.getCount()) {
                return false;
            }
            if (interval != target.getInterval()) {
                return false;
            }
            if (sensitivity != target.getSensitivity()) {
                return false;
            }
            if (eventinfos != null) {//最后需要比较列表
                if (target.getEventinfos() == null) {
                    return false;
                }
                if (eventinfos.size() != target.getEventinfos().size()) {
                    return false;
                }
                //开始比较列表
                for (int i = 0; i < eventinfos.size(); i++) {
                    NOTIFICATION_EVENT e1_item = eventinfos.get(i);
                    boolean found = false;
                    for (int j = 0; j < target.getEventinfos().size(); j++) {
                        NOTIFICATION_EVENT e2_item = target.getEventinfos().get(j);
                        if ((e1_item.getType() == e2_item.getType()) && (e1_item.getEnable() != e2_item.getEnable())) {
                            return false;
                        }
                        if (e1_item.getType() == e2_item.getType()) {
                            found = true;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }


            } else {
                if (target.getEventinfos() != null) {
                    return false;
                }
            }
            return result;
        }


        @Override
        public int hashCode() {
            int h = interval;
            h = 31 * h + sensitivity;
            h = 31 * h + count;
            return h;
        }

        @Override
        public String toString() {
            return "APP_NOTIFICATION_RESP{" +
                    "interval=" + interval +
                    ", sensitivity=" + sensitivity +
                    ", count=" + count +
                    ", eventinfos=" + eventinfos +
                    '}';
        }

        public static int EVENT_PROPERTY_MOTIOM = 0;
        public static int EVENT_PROPERTY_PIR = 1;
        public static int EVENT_PROPERTY_SOUND = 2;
        public static int EVENT_PROPERTY_DOOR = 3;
        public static int EVENT_PROPERTY_FULL = 4;

        public static class NOTIFICATION_EVENT implements Serializable {

            private int enable;
            private int type;

            public int getEnable() {
                return enable;
            }

            public void setEnable(int enable) {
                this.enable = enable;
            }

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            @Override
            public boolean equals(Object event) {
                boolean result = true;
                if (!(event instanceof NOTIFICATION_EVENT)) {
                    return false;//不是同一个类型的
                }
                NOTIFICATION_EVENT target = (NOTIFICATION_EVENT) event;
                if (enable != target.enable) {
                    return false;
                }
                if (type != target.type) {
                    return false;
                }
                return result;
            }

            @Override
            public String toString() {
                return "NOTIFICATION_EVENT{" +
                        "enable=" + enable +
                        ", type=" + type +
                        '}';
            }
        }
    }


    public static class APP_TIME_HOUR_SCOPE implements Serializable {

        private int ucount;
        private int enable;
        private List<APP_HOUR_SCOPE> appHourScope;

        public int getUcount() {
            return ucount;
        }

        public void setUcount(int ucount) {
            this.ucount = ucount;
        }

        public int getEnable() {
            return enable;
        }

        public void setEnable(int enable) {
            this.enable = enable;
        }


        public List<APP_HOUR_SCOPE> getAppHourScope() {
            return appHourScope;
        }

        public void setAppHourScope(List<APP_HOUR_SCOPE> appHourScope) {
            this.appHourScope = appHourScope;
        }

        @Override
        public String toString() {
            return "APP_TIME_HOUR_SCOPE{" +
                    "ucount=" + ucount +
                    ", enable=" + enable +
                    ", appHourScope=" + appHourScope +
                    '}';
        }

        public static class APP_HOUR_SCOPE implements Serializable {
            private int ustarttime;
            private int uendtime;
            private List<Integer> udayscope;
            private int ueffect;

            public int getUstarttime() {
                return ustarttime;
            }

            public void setUstarttime(int ustarttime) {
                this.ustarttime = ustarttime;
            }

            public int getUendtime() {
                return uendtime;
            }

            public void setUendtime(int uendtime) {
                this.uendtime = uendtime;
            }

            public List<Integer> getUdayscope() {
                return udayscope;
            }

            public void setUdayscope(List<Integer> udayscope) {
                this.udayscope = udayscope;
            }

            public int getUeffect() {
                return ueffect;
            }

            public void setUeffect(int ueffect) {
                this.ueffect = ueffect;
            }

            @Override
            public String toString() {
                return "APP_HOUR_SCOPE{" +
                        "ustarttime=" + ustarttime +
                        ", uendtime=" + uendtime +
                        ", udayscope=" + udayscope +
                        ", ueffect=" + ueffect +
                        '}';
            }

            @Override
            public boolean equals(Object event) {
                boolean result = true;
                if (!(event instanceof APP_HOUR_SCOPE)) {
                    return false;//不是同一个类型的
                }
                APP_HOUR_SCOPE target = (APP_HOUR_SCOPE) event;
                if (ustarttime != target.getUstarttime()) {
                    return false;
                }
                if (uendtime != target.getUendtime()) {
                    return false;
                }
                if (ueffect != target.getUeffect()) {
                    return false;
                }
                //最后需要判断列表元素
                if (udayscope != null) {
                    if (target.getUdayscope() == null) {
                        return false;
                    }
                    if (udayscope.size() != target.getUdayscope().size()) {
                        return false;
                    }
                    for (int i = 0; i < udayscope.size(); i++) {
                        // intValue compares numbers. Comparing the Integer objects directly would
                        // compare references, which can differ for values outside the small cached
                        // range.
                        if (udayscope.get(i).intValue() != target.getUdayscope().get(i).intValue()) {
                            return false;
                        }
                    }
                } else {
                    if (target.getUdayscope() != null) {
                        return false;
                    }
                }
                return result;
            }
        }


    }
}
