/*
 * Replacement for BaseBle's PropertyType (the BLE library is not served by any registry), written
 * from its callers: the kind of GATT operation a bound channel carries.
 */
package com.vise.baseble.common;

public enum PropertyType {
    PROPERTY_READ,
    PROPERTY_WRITE,
    PROPERTY_NOTIFY,
    PROPERTY_INDICATE
}
