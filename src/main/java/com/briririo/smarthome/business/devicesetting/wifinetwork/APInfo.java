package com.briririo.smarthome.business.devicesetting.wifinetwork;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A Wi-Fi network seen by a device: its name, security (authType 1 is open), signal in percent and
 * status (1 is the network the device is on). Parcelable for a single pick, Serializable inside
 * the lists passed between screens.
 */
public class APInfo implements Parcelable, Serializable {

    private String ssid;
    private int authType;
    private int signal;
    private int status;

    /**
     * @param mode the radio mode the device reports; not kept
     */
    public APInfo(String ssid, int mode, int authType, int signal, int status) {
        this.ssid = ssid;
        this.authType = authType;
        this.signal = signal;
        this.status = status;
    }

    protected APInfo(Parcel in) {
        ssid = in.readString();
        authType = in.readInt();
        signal = in.readInt();
        status = in.readInt();
    }

    public static final Creator<APInfo> CREATOR = new Creator<APInfo>() {
        @Override
        public APInfo createFromParcel(Parcel in) {
            return new APInfo(in);
        }

        @Override
        public APInfo[] newArray(int size) {
            return new APInfo[size];
        }
    };

    public String getSsid() {
        return ssid;
    }

    public int getAuthType() {
        return authType;
    }

    public int getSignal() {
        return signal;
    }

    public int getSignalStrength() {
        return signal;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeInt(authType);
        dest.writeInt(signal);
        dest.writeInt(status);
    }
}
