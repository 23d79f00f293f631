/*
 * Handles classic discovery broadcasts for BtcController. Each found device with a non-empty name
 * and address goes to the scan listener as a new NPrinter, and the end of discovery unregisters
 * this receiver.
 */
package ble.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotix.nemonicsdk.NPrinter;

public final class DiscoveryReceiver extends BroadcastReceiver {

    public final BtcController controller;

    public DiscoveryReceiver(BtcController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        switch (action) {
            case BluetoothDevice.ACTION_FOUND: {

                // Unnamed devices are dropped by the check below; controller.scanListener must be
                // non-null, which the scanning constructor arranges.
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String device_name = device.getName();
                String device_mac = device.getAddress();

                if(device_name != null && !device_name.isEmpty() &&
                        device_mac != null && !device_mac.isEmpty()) {

                    controller.scanListener.deviceFound(new NPrinter(device_name, device_mac));
                }
                break;
            }

            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {

                // 프린터 스캔 종료
                if(controller.receiverRegistered) {

                    controller.context.unregisterReceiver(controller.discoveryReceiver);
                    controller.receiverRegistered = false;
                }
                break;
            }
        }

    }
}
