package ble.printer;

import com.dalrotix.nemonicsdk.NPrinter;
import com.dalrotix.nemonicsdk.constants.NConnectState;

/**
 * 프린터와의 Bluetooth 연결, 데이터 송수신 및 연결 해제 등
 * 기기 간 통신 과정에서 수행되는 기능을 정의하는 인터페이스.
 */
public interface PrinterConnection {

    public abstract int connect(NPrinter printer);

    public abstract void disconnect();

    public abstract NConnectState getState();

    public abstract int send(byte[] data);

    public abstract void setExtraDelay(int extraDelay);

    public abstract void reset();

    public abstract void cancelConnecting();

}
