/*
 * Replacement for BaseBle's BleException, written from its callers: why a BLE connection or
 * operation failed.
 */
package com.vise.baseble.exception;

public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
