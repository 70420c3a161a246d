/*
 * Pins the wire layout of IOContolRef's request builders and reply parsers, byte by byte. Builders
 * are checked for their total lengths, little-endian field offsets and zero padding. Parsers are
 * fed hand-filled arrays to show which offsets they read, how they clamp values and that they stop
 * where the data ends.
 */
package com.briririo.cameramodule.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.TimeZone;

public class IOContolRefTest {

    @Test
    public void requestPacketsPutTheirFieldsAtFixedLittleEndianOffsets() {
        // Every single-value packet is padded with zeros to 12 bytes.
        assertArrayEquals(new byte[]{5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, IOContolRef.SingleBytePacket.build((byte) 5));
        // The channel argument is not carried; only the value goes to byte 0.
        assertArrayEquals(IOContolRef.SingleBytePacket.build((byte) 2), IOContolRef.IntBytePacket.build(7, (byte) 2));
        assertArrayEquals(new byte[]{1, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, IOContolRef.BytePairPacket.build((byte) 1, (byte) 9));
        assertArrayEquals(new byte[]{1, 1, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, IOContolRef.ThreeBytePacket.build((byte) 1, (byte) 1, (byte) 9));
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12, 2, 0, 0, 0, 0, 0, 0, 0}, IOContolRef.TimeBytePacket.build(0x12345678L, (byte) 2));
        // 1000000 and 2000000 come out as 1000 (0x03e8) and 2000 (0x07d0), so the range is written
        // divided by 1000, and the UTC zone adds no shift.
        assertArrayEquals(new byte[]{(byte) 0xe8, 3, 0, 0, (byte) 0xd0, 7, 0, 0, 0, 0, 0, 0},
                IOContolRef.TimeRangePacket.build(1000000L, 2000000L, TimeZone.getTimeZone("UTC")));
        // Four shorts fill eight bytes and then pad to 16; the -1 is written as 0xff 0xff.
        assertArrayEquals(new byte[]{1, 0, 2, 0, (byte) 0xff, (byte) 0xff, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                IOContolRef.ShortQuadPacket.build((short) 1, (short) 2, (short) -1, (short) 4));
        byte[] login = IOContolRef.StringPacket.build("admin", "pw");
        // The name starts at byte 0 and the password at byte 32, in a fixed 76-byte packet.
        assertEquals(76, login.length);
        assertEquals("admin", new String(login, 0, 5));
        assertEquals("pw", new String(login, 32, 2));
        // Layout: short 137 (0x89) at bytes 0-1, then the bytes 2 and 0, the ints 5 and 6 at bytes
        // 4 and 8, and the byte 1 at 12, padded to 16.
        assertArrayEquals(new byte[]{(byte) 137, 0, 2, 0, 5, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0, 0},
                IOContolRef.CommandPacket.build((short) 137, (byte) 2, (byte) 0, 5, 6, (byte) 1));
    }

    @Test
    public void repliesAreReadFromTheirOffsetsAndStopAtTheData() throws Exception {
        byte[] notification = new byte[24];
        System.arraycopy(ByteUtils.intToLeBytes(300), 0, notification, 0, 4);
        notification[4] = 2;
        notification[5] = 3; // three events announced, but the data holds only two
        notification[16] = 1;
        notification[17] = (byte) IOContolRef.APP_NOTIFICATION_RESP.EVENT_PROPERTY_PIR;
        notification[21] = 3;
        // Interval is a LE int at byte 0, sensitivity is byte 4 and count is byte 5; events are
        // read as 4-byte entries (enable, type) from byte 16, so 24 bytes hold only two of them.
        IOContolRef.APP_NOTIFICATION_RESP resp = IOContolRef.NotificationParser.parse(notification);
        assertEquals(300, resp.getInterval());
        assertEquals(2, resp.getSensitivity());
        assertEquals(3, resp.getCount());
        assertEquals("[NOTIFICATION_EVENT{enable=1, type=1}, NOTIFICATION_EVENT{enable=0, type=3}]", resp.getEventinfos().toString());

        byte[] sd = new byte[9];
        System.arraycopy(ByteUtils.intToLeBytes(4096), 0, sd, 0, 4);
        System.arraycopy(ByteUtils.intToLeBytes(-5), 0, sd, 4, 4);
        sd[8] = 1;
        // Total is read at byte 0, free at byte 4 and the flag at byte 8; the negative free value
        // is shown as 0.
        assertEquals("APP_SD_INFORMATION_RESP{total=4096, free=0, exitflag=1}", IOContolRef.SdInformationParser.parse(sd).toString());

        byte[] schedule = new byte[24];
        schedule[0] = 1;
        schedule[1] = 1;
        System.arraycopy(ByteUtils.intToLeBytes(3600), 0, schedule, 4, 4);
        System.arraycopy(ByteUtils.intToLeBytes(7200), 0, schedule, 8, 4);
        schedule[12] = 1;
        schedule[18] = 1;
        schedule[19] = 1;
        IOContolRef.APP_TIME_HOUR_SCOPE scope = IOContolRef.TimeScheduleParser.parse(schedule);
        // One entry is read: start and end seconds at bytes 4 and 8, seven day flags from bytes
        // 12-18, and the effect flag at byte 19.
        assertEquals("[APP_HOUR_SCOPE{ustarttime=3600, uendtime=7200, udayscope=[1, 0, 0, 0, 0, 0, 1], ueffect=1}]", scope.getAppHourScope().toString());

        // Reading stops at the first zero byte, so the 'x' after it is dropped.
        assertEquals("cam", IOContolRef.bytesToString(new byte[]{'c', 'a', 'm', 0, 'x'}));
    }
}
