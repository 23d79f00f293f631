package ble.printer;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/** BLE 스캔 결과 처리 */
public final class BleScanCallback extends ScanCallback {
    public final BleController controller;

    /***
     * 스캔 콜백 생성자 (BleController 이벤트 핸들러)
     * @param connectionController BLE 컨트롤러 클래스
     */
    public BleScanCallback(BleController connectionController) {
        controller = connectionController;
    }

    /** 스캔 콜백 함수 */
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        // With no scan listener, results are dropped without being parsed.
        if (controller.listener != null) {
            // Every result is reported, including devices whose record carries no printer data.
            byte[] data = result.getScanRecord().getBytes();
            BleAdvertisingData adData = new BleAdvertisingData(data);

            controller.listener.deviceFound(adData.printer);
        }
    }

    /** 스캔 실패 시 호출됨 */
    @Override public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);

        // Uses the same monitor as startScan and stopScan, so clearing the flag cannot interleave
        // with a start.
        synchronized(controller) {
            controller.scanning = false;
        }
    }
}
