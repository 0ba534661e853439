// Stands in for the Polar BLE SDK: the Device Information Service client's characteristic ids.
package com.polar.androidcommunications.api.ble.model.gatt.client;

import java.util.UUID;

public class BleDisClient {
    /** The Bluetooth SIG's Software Revision String characteristic (0x2A28). */
    public static final UUID SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
}
