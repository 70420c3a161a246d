/*
 * Callback contract that returns whether a received byte array passes a check.
 */
package com.briririo.smarthome.framework.ble.common;

public interface DataChecker {
    boolean check(byte[] bytes);
}
