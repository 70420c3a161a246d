/*
 * Abstract Handler base bound to a caller-supplied Looper.
 */
package com.briririo.smarthome.framework.ble.common;

import android.os.Handler;
import android.os.Looper;

public abstract class BleHandler extends Handler {

    public BleHandler(Looper looper) {
        super(looper);
    }
}
