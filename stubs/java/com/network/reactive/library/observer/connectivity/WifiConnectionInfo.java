/*
 * Replacement for the network monitor library's WifiConnectionInfo, written from its caller: the
 * state of the active network, its type name and, on Wi-Fi, the SSID as WifiManager gives it
 * (quoted).
 */
package com.network.reactive.library.observer.connectivity;

import android.net.NetworkInfo;

public class WifiConnectionInfo {
    private final NetworkInfo.State state;
    private final String typeName;
    private final String ssid;

    public WifiConnectionInfo(NetworkInfo.State state, String typeName, String ssid) {
        this.state = state;
        this.typeName = typeName;
        this.ssid = ssid;
    }

    public NetworkInfo.State getState() {
        return state;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WifiConnectionInfo && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "WifiConnectionInfo{state=" + state + ", typeName=" + typeName + ", ssid=" + ssid + "}";
    }
}
