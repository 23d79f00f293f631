package ble.printer;

import android.bluetooth.BluetoothGatt;

/** MTU 요청 실행 -> 일정 시간 대기 후 연결된 상태에서 호출됨  */
public final class MtuRequester implements Runnable {
    public final BleGattCallback gattCallback;

    /**
     * 콜백 생성자
     * @param callback BLE GATT 콜백 핸들러
     */
    public MtuRequester(BleGattCallback callback) { gattCallback = callback; }

    /** MTU 요청 실행 -> 1초 대기 후 GATT가 있으면 MTU 요청 */
    @Override
    public void run() {
        // An interrupt only cuts the one-second wait short; the request still follows.
        try {Thread.sleep(1000);} catch (InterruptedException e) {}

        // gatt is read after the wait, so a disconnect during the wait, which nulls gatt, skips
        // the request.
        BleController controller = gattCallback.controller;
        BluetoothGatt gatt =  controller.gatt;
        if (gatt != null) gatt.requestMtu(controller.mtuSize);  // 연결되어 있을 때만 요청한다.
    }
}
