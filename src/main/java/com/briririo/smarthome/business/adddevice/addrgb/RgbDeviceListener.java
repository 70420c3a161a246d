/*
 * Callbacks the device list rows raise: try a device, or add it.
 */
package com.briririo.smarthome.business.adddevice.addrgb;

import com.briririo.smarthome.model.DeviceDict;

public interface RgbDeviceListener {
    void testDevice(DeviceDict device);
    void addDevice(DeviceDict device);
}
