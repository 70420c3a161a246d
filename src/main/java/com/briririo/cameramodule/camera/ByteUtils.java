/*
 * Static helpers that convert between Java integers and byte arrays, all little-endian except
 * intToBeBytes.
 */
package com.briririo.cameramodule.camera;

public class ByteUtils
{


    public static final short readShort(byte[] b, int pos)
    {
        // b[pos] is the low byte; for example, {0x34, 0x12} gives 0x1234. Needs pos + 1 inside the
        // array.
        return (short) ((b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8);
    }

    public static final int readInt(byte[] b, int pos)
    {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }

    /**
     * Only lengths 1, 2 and 4 are decoded, little-endian and unsigned for 1 and 2; any other
     * length, empty included, returns 0.
     */
    public static final int bytesToInt(byte[] bytes)
    {
        int num = 0;
        if (bytes.length == 1)
        {
            num = bytes[0] & 0xFF;
        }
        else if (bytes.length == 2)
        {
            num = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
        } // end if
        else if (bytes.length == 4)
        {
            num = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
        } // end else if
        return num;
    } // end bytesToInt

    public static final byte[] intToLeBytes(int value)
    {

        return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24), };
    }

    /**
     * Big-endian: 0x01020304 gives {1, 2, 3, 4}.
     */
    public static final byte[] intToBeBytes(int a)
    {
        return new byte[] { (byte) ((a >>> 24)), (byte) (a >>> 16), (byte) (a >>> 8), (byte) a };
    }

    public static final byte[] shortToBytes(short value)
    {
        return new byte[] { (byte) value, (byte) (value >>> 8) };
    }
}
