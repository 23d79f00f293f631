/*
 * Listens for ACL disconnect broadcasts and, when the disconnected device is the printer
 * BtcController holds, drops that printer, tells the controller's listener, and marks the
 * controller DISCONNECTED. ConnectThread registers it after a socket connects and closeSocket
 * unregisters it, so it only fires between those calls.
 */
package ble.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalrotix.nemonicsdk.constants.NConnectState;

public final class AclDisconnectReceiver extends BroadcastReceiver {

    public final BtcController controller;

    public AclDisconnectReceiver(BtcController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        switch (action) {
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:

                // 연결된 프린터의 ACL 연결이 끊어진 경우
                // Printer 객체 해제 후 프린터가 연결되어 있지 않다는 콜백 호출
                if(controller.printer != null && !controller.printer.isEmpty()) {

                    String mac = controller.printer.getMacAddress();
                    BluetoothDevice device;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice.class);
                    } else {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }

                    if (device != null) {
                        // The stored MAC is compared with the uppercased address, so a printer
                        // whose MAC was stored in lowercase never matches here.
                        String addr = device.getAddress().toUpperCase();
                        if (mac.equals(addr)) {

                            controller.printer = null;

                            // The callback fires only if the controller still counted itself as
                            // connected or connecting. After disconnect() the printer is already
                            // null, so this branch is not reached and no second callback is sent.
                            if (controller.listener != null && (controller.connectState ==
                                    NConnectState.CONNECTED ||
                                    controller.connectState == NConnectState.CONNECTING)) {
                                controller.listener.disconnected();
                            }

                            controller.connectState = NConnectState.DISCONNECTED;
                        }
                    }
                }

                break;
        }
    }
}
