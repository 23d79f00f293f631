package ble.printer;

/**
 * 블루투스 연결 상태 및 데이터 수신을 처리하기 위한 콜백 인터페이스.
 *
 * <p>이 인터페이스를 구현하여 블루투스 연결이 끊어졌을 때 또는
 * 데이터를 수신했을 때의 이벤트를 처리할 수 있습니다.</p>
 */
public interface ConnectionListener {

    public void disconnected();

    public int receiveData(byte[] data, int length);
}
