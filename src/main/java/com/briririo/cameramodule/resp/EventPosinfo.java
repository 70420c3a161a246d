/*
 * Holds one event's two long times, its start and end minute values, an offset, a one-byte
 * property and a payload byte array, and moves them across Android Parcels. writeToParcel and the
 * Parcel constructor, reached through CREATOR, must handle the fields in the same order. compareTo
 * sorts events by start minute alone.
 */
package com.briririo.cameramodule.resp;

import android.os.Parcel;
import android.os.Parcelable;

public class EventPosinfo implements Parcelable, Comparable {

    long startTime;

    long endTime;

    byte eventProperty;

    /**
     * Starts as three zero bytes. A copy rebuilt from a parcel takes whatever array the parcel
     * holds instead, with the length the writer used.
     */
    byte[] payload = new byte[3];

    int startMinute;

    int endMinute;

    int eventOffset;

    /**
     * The framework uses this to rebuild instances. createFromParcel delegates to the Parcel
     * constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<EventPosinfo> CREATOR = new Parcelable.Creator<EventPosinfo>() {
        public EventPosinfo createFromParcel(Parcel parcel) {
            return new EventPosinfo(parcel);
        }

        public EventPosinfo[] newArray(int i) {
            return new EventPosinfo[i];
        }
    };

    public EventPosinfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * would shift every later value.
     */
    protected EventPosinfo(Parcel parcel) {
        this.startTime = parcel.readLong();
        this.endTime = parcel.readLong();
        this.eventProperty = parcel.readByte();
        this.startMinute = parcel.readInt();
        this.endMinute = parcel.readInt();
        this.eventOffset = parcel.readInt();
        this.payload = parcel.createByteArray();
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public byte getEventProperty() {
        return this.eventProperty;
    }

    public void setEventProperty(byte property) {
        this.eventProperty = property;
    }

    public int getStartMinute() {
        return this.startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndMinute() {
        return this.endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public int getEventOffset() {
        return this.eventOffset;
    }

    public void setEventOffset(int offset) {
        this.eventOffset = offset;
    }

    /**
     * Orders events by their start minute.
     */
    @Override
    public int compareTo(Object obj) {
        // An argument that is not an EventPosinfo throws ClassCastException here. Equal start
        // minutes give 0 even when the end times differ, so only a stable sort such as
        // Collections.sort keeps such events in their input order.
        EventPosinfo temp = (EventPosinfo) obj;
        int objMinute = temp.getStartMinute();
        if (this.startMinute == objMinute) {
            return 0;
        }
        return this.startMinute > temp.startMinute ? 1 : -1;
    }

    /**
     * eventProperty is widened to int, so a property byte with the high bit set prints as a
     * negative number, for example 0xFF as -1. The payload is not printed.
     */
    public String toString() {
        return "EventPosinfo{" +
                "ststarttime=" + this.startTime +
                ", stendtime=" + this.endTime +
                ", eventproperty=" + ((int) this.eventProperty) +
                ", startTimeInMinute=" + this.startMinute +
                ", endTimeInMinute=" + this.endMinute +
                ", mEventOffest=" + this.eventOffset +
                '}';
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.startTime);
        parcel.writeLong(this.endTime);
        parcel.writeByte(this.eventProperty);
        parcel.writeInt(this.startMinute);
        parcel.writeInt(this.endMinute);
        parcel.writeInt(this.eventOffset);
        // writeByteArray records the length before the bytes, which lets createByteArray restore
        // an array of the same size.
        parcel.writeByteArray(this.payload);
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }
}
