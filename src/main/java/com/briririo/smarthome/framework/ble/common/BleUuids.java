/*
 * Fixed GATT UUIDs: a UART-style service with its receive and transmit characteristics, and the
 * standard Client Characteristic Configuration descriptor. The service code writes to uartRx and
 * enables notifications on uartTx.
 */
package com.briririo.smarthome.framework.ble.common;

import java.util.UUID;

public class BleUuids {

    public static class GattUuids {

        public static final UUID uartService = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        public static final UUID uartRx = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
        public static final UUID uartTx = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
        public static final UUID clientConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // Client Characteristic Configuration

    }
}
