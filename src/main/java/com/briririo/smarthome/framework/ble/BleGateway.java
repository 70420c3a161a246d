/*
 * Contract for a gateway addressed by MAC: connect, bind and unbind through a given
 * characteristic, and disconnect, each returning a boolean result.
 */
package com.briririo.smarthome.framework.ble;

public interface BleGateway {
    boolean connectGateway(String mac, BleCharacteristic characteristic);

    boolean bind(String mac, BleCharacteristic characteristic);

    boolean unbind(String mac, BleCharacteristic characteristic);

    boolean disconnect(String mac);
}
