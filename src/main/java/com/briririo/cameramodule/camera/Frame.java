/*
 * Plain holder for one frame's type, name, size, data, optional command callback and timestamp,
 * ordered by timestamp so that frames can be sorted or queued by time.
 */
package com.briririo.cameramodule.camera;

import com.briririo.cameramodule.callback.CommandCallback;

public class Frame implements Comparable
{
    private int frameType;
    private String name;
    private int width;
    private int height;

    /**
     * setData and getData pass the array itself, so callers share it.
     */
    private byte[] data;
    private CommandCallback callback;
    // 时间戳
    private long timestamp;

    public int getFrameType()
    {
        return frameType;
    }

    public void setFrameType(int avoffset)
    {
        this.frameType = avoffset;
    }



    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public CommandCallback getCallback()
    {
        return callback;
    }

    public void setCallback(CommandCallback callback)
    {
        this.callback = callback;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Raw Comparable, so a non-Frame argument throws ClassCastException and null throws
     * NullPointerException. The earlier timestamp sorts first; for example, 100 against 200 gives
     * -1. Explicit comparisons avoid overflow from narrowing a long difference.
     */
    @Override
    public int compareTo(Object f)
    {
        Frame other = (Frame) f;
        long otherTimestamp = other.getTimestamp();

        if (this.timestamp == otherTimestamp)
        {
            return 0;
        }
        else if (this.timestamp > other.timestamp)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }
}
