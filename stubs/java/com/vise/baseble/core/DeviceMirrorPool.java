/*
 * Replacement for BaseBle's DeviceMirrorPool, written from its callers: the mirrors of the
 * devices being connected or connected, by address. Past the configured maximum, the oldest is
 * disconnected.
 */
package com.vise.baseble.core;

import com.vise.baseble.ViseBle;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceMirrorPool {
    private final Map<String, DeviceMirror> mirrors = new LinkedHashMap<>();

    public synchronized DeviceMirror getDeviceMirror(BluetoothLeDevice device) {
        return device == null ? null : mirrors.get(device.getAddress());
    }

    public void addDeviceMirror(DeviceMirror mirror) {
        DeviceMirror oldest = null;
        synchronized (this) {
            mirrors.put(mirror.getBluetoothLeDevice().getAddress(), mirror);
            if (mirrors.size() > ViseBle.config().getMaxConnectCount()) {
                oldest = mirrors.values().iterator().next();
            }
        }
        if (oldest != null) oldest.disconnect();
    }

    synchronized void removeDeviceMirror(DeviceMirror mirror) {
        mirrors.values().remove(mirror);
    }

    public synchronized List<DeviceMirror> getDeviceMirrorList() {
        return new ArrayList<>(mirrors.values());
    }
}
