/*
 * Carries the address and name of a Bluetooth device as an Android Parcelable; the parcel
 * constructor and writeToParcel must read and write the same fields in the same order.
 */
package com.briririo.smarthome.business.ble;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device that answered the device-info command, broadcast with the address and name of the
 * Bluetooth connection it came over.
 */
public class TbLocalDevice implements Parcelable {

    private String devAddress;
    private String devName;

    public TbLocalDevice() {
    }

    /**
     * Reads back in the order writeToParcel wrote, address first and then name; reordering only
     * one side would swap the two values.
     */
    protected TbLocalDevice(Parcel in) {
        devAddress = in.readString();
        devName = in.readString();
    }

    public static final Creator<TbLocalDevice> CREATOR = new Creator<TbLocalDevice>() {
        @Override
        public TbLocalDevice createFromParcel(Parcel in) {
            return new TbLocalDevice(in);
        }

        @Override
        public TbLocalDevice[] newArray(int size) {
            return new TbLocalDevice[size];
        }
    };

    public void setDevAddress(String devAddress) {
        this.devAddress = devAddress;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, only the two strings.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(devAddress);
        dest.writeString(devName);
    }
}
