/*
 * Checks ByteUtils against hand-written byte arrays: little-endian writes read back through
 * readInt and readShort, big-endian output, and which input lengths bytesToInt decodes.
 */
package com.briririo.cameramodule.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void readsLittleEndianAndWritesBothOrders() {
        byte[] le = ByteUtils.intToLeBytes(0x12345678);
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, le);
        assertEquals(0x12345678, ByteUtils.readInt(le, 0));
        // readShort takes only the two bytes at the offset, 0x78 and 0x56, so the same array
        // yields 0x5678.
        assertEquals((short) 0x5678, ByteUtils.readShort(le, 0));
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, ByteUtils.intToBeBytes(0x12345678));
        assertEquals((short) -2, ByteUtils.readShort(ByteUtils.shortToBytes((short) -2), 0));
    }

    @Test
    public void bytesToIntReadsOnlyLengthsOneTwoAndFour() {
        assertEquals(0xff, ByteUtils.bytesToInt(new byte[]{(byte) 0xff}));
        assertEquals(0x1234, ByteUtils.bytesToInt(new byte[]{0x34, 0x12}));
        assertEquals(-1, ByteUtils.bytesToInt(new byte[]{-1, -1, -1, -1}));
        // A three-byte array is not one of the lengths it decodes, so it gives 0 rather than a
        // partial value, just as the empty array does.
        assertEquals(0, ByteUtils.bytesToInt(new byte[]{1, 2, 3}));
        assertEquals(0, ByteUtils.bytesToInt(new byte[0]));
    }
}
