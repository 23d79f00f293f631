package ble.printer;

import com.dalrotix.nemonicsdk.NPrinter;

/**
 * Bluetooth 장치 스캔 결과를 수신하기 위한 콜백 인터페이스.
 */
public interface DeviceScanListener {

    /**
     * 새로운 프린터 장치가 발견되었을 때 호출됩니다.
     *
     * @param printer 발견된 프린터 객체
     */
    public void deviceFound(NPrinter printer);
}
