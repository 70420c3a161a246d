/*
 * Tracks a running average of RSSI samples for one BluetoothDevice and orders devices by the size
 * of that average. Each addSample call updates the sum, the sample list and the stored average
 * together.
 */
package com.briririo.smarthome.framework.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceRssi implements Comparable {

    private BluetoothDevice device;
    private List<Integer> rssiSamples = new ArrayList<>();
    private int sumRssi;
    private int averageRssi;

    public List<Integer> getRssiSamples() {
        return rssiSamples;
    }

    /**
     * The average uses integer division, which truncates toward zero: samples -60 and -63 sum to
     * -123 and give -61.
     */
    public void addSample(int rssi) {
        this.sumRssi += rssi;
        getRssiSamples().add(rssi);
        setAverageRssi(sumRssi/getRssiSamples().size());
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getAverageRssi() {
        return averageRssi;
    }

    public void setAverageRssi(int averageRssi) {
        this.averageRssi = averageRssi;
    }

    /**
     * Compares absolute averages, so a device nearer 0 dBm, the stronger signal, sorts first. The
     * argument must be a BleDeviceRssi or a ClassCastException follows.
     */
    @Override
    public int compareTo(Object o) {
        int targetAbs = Math.abs(((BleDeviceRssi) o).getAverageRssi());
        return new Integer(Math.abs(getAverageRssi())).compareTo(targetAbs);
    }
}
