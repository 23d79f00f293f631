/*
 * Holds the GATT UUIDs for two printer generations, plus the printer type and characteristic
 * chosen for the current link. The legacy service has separate read and write characteristics, and
 * the newer service has write and notify characteristics.
 */
package ble.printer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalrotix.nemonicsdk.constants.NPrinterType;

import java.util.UUID;

public final class BleGattConfig {

    public final UUID   legacyServiceUuid   = UUID.fromString("00005000-d102-11e1-9b23-74f07d000000");
    public final UUID   legacyReadUuid      = UUID.fromString("00005001-d102-11e1-9b23-74f07d000000");
    public final UUID   legacyWriteUuid     = UUID.fromString("00005002-d102-11e1-9b23-74f07d000000");

    public final UUID   serviceUuid         = UUID.fromString("3b790000-923e-4f69-b794-74f07d000000");
    public final UUID   writeUuid           = UUID.fromString("3b790002-923e-4f69-b794-74f07d000000");
    public final UUID   notifyUuid          = UUID.fromString("3b790001-923e-4f69-b794-74f07d000000");

    /**
     * Starts as NONE with no characteristic until a connection selects one.
     */
    public NPrinterType                   printerType    = NPrinterType.NONE;
    public BluetoothGattCharacteristic    characteristic = null;
}
