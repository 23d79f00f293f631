/*
 * Stand-in for the printer device's classic radio, for the SDK's tests and example under
 * Robolectric: a BluetoothDevice shadow that opens a new RFCOMM socket for each connection (secure
 * or not alike) and hands it to the stand-in printer at that address.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class RadioDevice extends ShadowBluetoothDevice {
    volatile StandInPrinter printer;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (printer != null && !printer.mip201) {
            printer.linkSocket(socket);
        }
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
