/*
 * Replacement for BaseBle's RegularFilterScanCallback, written from its caller: a scan that
 * reports only devices whose name matches a regular expression and whose signal is at least a
 * given strength.
 */
package com.vise.baseble.callback.scan;

import com.vise.baseble.model.BluetoothLeDevice;

import java.util.regex.Pattern;

public class RegularFilterScanCallback extends ScanCallback {
    private Pattern namePattern;
    private int minRssi = Integer.MIN_VALUE;

    public RegularFilterScanCallback(IScanCallback scanCallback) {
        super(scanCallback);
    }

    public RegularFilterScanCallback setRegularDeviceName(String regex) {
        namePattern = Pattern.compile(regex);
        return this;
    }

    public RegularFilterScanCallback setDeviceRssi(int minRssi) {
        this.minRssi = minRssi;
        return this;
    }

    @Override
    protected boolean accept(BluetoothLeDevice device) {
        String name = device.getName();
        return device.getRunningAverageRssi() >= minRssi
                && (namePattern == null || name != null && namePattern.matcher(name).matches());
    }
}
