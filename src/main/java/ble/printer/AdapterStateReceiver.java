/*
 * Tears down a BleController's connection when the Bluetooth adapter is switched off. On a
 * state-change broadcast that finds the adapter not enabled, it ends any pending or live
 * connection under the controller's lock and notifies the connection listener. On API 30 and above
 * it then unregisters itself. BleController.connect registers it only after a successful connect
 * on API 30 and above.
 */
package ble.printer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalrotix.nemonicsdk.constants.NConnectState;

/** Android 버전 11 이상에서 블루투스 비활성화 됐을 때 대응하는 함수 */
public final class AdapterStateReceiver extends BroadcastReceiver {
    /**
     * Controller whose public fields (state, gatt, receiveLength, callback,
     * adapterReceiverRegistered) are read and written directly here.
     */
    public final BleController controller;

    /** BLE 컨트롤러 소속 */
    public AdapterStateReceiver(BleController connectionController) { controller = connectionController; }

    /** 연결된 상태에서 블루투스가 비활성화됐을 때 BLE 컨트롤러 disconnect 호출 */
    @Override
    public void onReceive(Context ctx, Intent i) {
        String action = i.getAction();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            if (!controller.adapter.isEnabled()) {
                // disconnect
                if (controller.state == NConnectState.CONNECTED || controller.state == NConnectState.CONNECTING) {
                    // Takes the same lock as BleController.connect and disconnect, so this
                    // teardown cannot interleave with them.
                    synchronized (controller.lock) {
                        controller.state = NConnectState.DISCONNECTING;
                        if (controller.gatt != null) controller.gatt.disconnect();
                        // Discards any partly received bytes still held in receiveBuffer.
                        controller.receiveLength = 0;

                        if (controller.callback != null) {
                            controller.callback.disconnected();
                        }

                    // DISCONNECTED is set directly here; unlike disconnect(), this does not wait
                    // for a GATT callback.
                    controller.state = NConnectState.DISCONNECTED;
                    controller.gatt = null;
                    }
                }

                // unregister adapterReceiver
                if (Build.VERSION.SDK_INT >= 30 && controller.adapterReceiverRegistered) {
                    controller.context.unregisterReceiver(controller.adapterReceiver);
                    // Clearing the flag keeps disconnect() from unregistering the same receiver a
                    // second time.
                    controller.adapterReceiverRegistered = false;
                }
            }
        }
    }
}
