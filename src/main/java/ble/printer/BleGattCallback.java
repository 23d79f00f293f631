/*
 * Handles GATT events for the owning BleController and finishes the work started by
 * BleController.connect. Once the link is up, it starts service discovery and finds the printer
 * service. It then stores the write characteristic, enables notifications and sets
 * controller.state to CONNECTED, which ends connect's polling loop. connectStage moves from 1 to 2
 * on link-up, so connect can report which step timed out. Disconnect events close the GATT and
 * reset the shared state. Incoming notification and read data is buffered in receiveBuffer and
 * passed to ConnectionListener.receiveData. MtuRequester later asks for a larger MTU, and
 * onMtuChanged sets the chunk size that send uses.
 */
package ble.printer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.dalrotix.nemonicsdk.constants.NConnectState;
import com.dalrotix.nemonicsdk.constants.NPrinterType;

import java.util.UUID;

import logging.Logger;

/** BLE GATT 서비스 이벤트 수행 함수 */
public final class BleGattCallback extends BluetoothGattCallback {
    /** BLE 컨트롤러 */
    public final BleController controller;

    /**
     * BLE GATT 서비스 이벤트 수행 생성자
     * @param connectionController BLE 컨트롤러
     */
    public BleGattCallback(BleController connectionController) { controller = connectionController; }


    /** GATT 연결 상태가 바뀌면 설정값 기초 업데이트, 연결 상태가 바뀔 때에 호출. */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // If connect's timeout expires from here on, it returns -309 instead of -307.
            controller.connectStage = 2;  // adding services
            // Discovery runs on the controller's stored gatt, the one connect created, not on the
            // parameter.
            controller.gatt.discoverServices();
        }
        // Status 133 is handled whatever newState is: it cleans up without calling
        // callback.disconnected and returns before the switch.
        if (status == 133) {
            controller.writeCharacteristic = null;

            try {
                // Read once into a local because disconnect() and AdapterStateReceiver can set
                // controller.gatt to null from other threads.
                BluetoothGatt tempGatt = controller.gatt;
                if (tempGatt != null) tempGatt.close();
            } catch (Exception e) { e.printStackTrace(); }

            if (controller.state == NConnectState.CONNECTED || controller.state == NConnectState.CONNECTING) {
                BluetoothGatt tempGatt = controller.gatt;
                if (tempGatt != null) tempGatt.disconnect();
                controller.receiveLength = 0;
            }

            controller.gatt = null;
            // Setting DISCONNECTED ends connect's wait loop; connectStage is left as is, so
            // connect returns -307 or -309.
            controller.state = NConnectState.DISCONNECTED;
            return;
        }

        switch(newState) {
            // This transition also ends disconnect()'s loop, which waits while state is
            // DISCONNECTING.
            case BluetoothProfile.STATE_DISCONNECTED:
                controller.writeCharacteristic = null;

                try {
                    BluetoothGatt tempGatt = controller.gatt;
                    if (tempGatt != null) tempGatt.close();
                } catch (Exception e) { e.printStackTrace(); }

                if (controller.state == NConnectState.CONNECTED || controller.state == NConnectState.CONNECTING) {
                    BluetoothGatt tempGatt = controller.gatt;
                    if (tempGatt != null) tempGatt.disconnect();
                    controller.receiveLength = 0;
                    // The listener hears only of drops that were not requested; a disconnect()
                    // call has already set DISCONNECTING, so no callback fires for it.
                    if (controller.callback != null) controller.callback.disconnected();
                }

                controller.gatt = null;
                controller.state = NConnectState.DISCONNECTED;
                break;
            case BluetoothProfile.STATE_CONNECTED:
            case BluetoothProfile.STATE_CONNECTING:
            case BluetoothProfile.STATE_DISCONNECTING:
            default:
                break;
        }
    }


    /** GATT 서비스를 발견하면 Nemonic / MIP201 서비스 여부를 확인한 뒤 쓰기 특성 값과 알림을 세팅한다. */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        BleGattConfig profile = controller.profile;
        BluetoothGatt controllerGatt = controller.gatt;

        // Reset first, so a printer type or characteristic from an earlier connection cannot carry
        // over.
        profile.printerType = NPrinterType.NONE;
        profile.characteristic = null;
        for (BluetoothGattService service : controllerGatt.getServices()) {
            UUID serviceUuid = service.getUuid();
            UUID writeUuid = null;
            UUID notifyUuid = null;
            // The legacy service maps to NEMONIC with its own write and read UUIDs; the newer
            // service maps to NEMONIC_MIP201.
            if (serviceUuid.equals(profile.legacyServiceUuid)) {
                profile.printerType = NPrinterType.NEMONIC;
                writeUuid = profile.legacyWriteUuid;
                notifyUuid = profile.legacyReadUuid;
            } else if (serviceUuid.equals(profile.serviceUuid)) {
                profile.printerType = NPrinterType.NEMONIC_MIP201;
                writeUuid = profile.writeUuid;
                notifyUuid = profile.notifyUuid;
            }

            if (profile.printerType != NPrinterType.NONE) {
                boolean writeFound = false;
                boolean notifyFound = false;
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    // Either write property is accepted, but the write type is always set to
                    // no-response.
                    if (((properties & BluetoothGattCharacteristic.PROPERTY_WRITE)
                            | (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0
                            && characteristic.getUuid().equals(writeUuid)) {
                        profile.characteristic = characteristic;
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        writeFound = true;
                    }
                    BluetoothGattDescriptor descriptor;
                    // The properties must equal PROPERTY_NOTIFY exactly, so a characteristic that
                    // also has other properties is not matched; the first descriptor is the one
                    // written.
                    if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY && characteristic.getUuid().equals(notifyUuid)
                            && (descriptor = characteristic.getDescriptors().get(0)) != null) {
                        controllerGatt.setCharacteristicNotification(characteristic, true);
                        if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                                && controllerGatt.writeDescriptor(descriptor)) {
                            notifyFound = true;
                        }
                    }
                    // Stops scanning characteristics once both the write and the notify
                    // characteristic are set up.
                    if (writeFound && notifyFound) break;
                }
                // 첫 번째로 인식된 프린터 서비스만 사용한다.
                break;
            }
        }

        // CONNECTED is set whenever a known service was found, even if no write characteristic
        // matched; send then returns -500 because writeCharacteristic is null.
        if (profile.printerType != NPrinterType.NONE) {
            controller.writeCharacteristic = controller.profile.characteristic;
            controller.state = NConnectState.CONNECTED;

            // MTU 요청은 별도 스레드에서 실행
            new Thread(new MtuRequester(this)).start();
        }
    }

    /** 문자열 특성 값 변경 시 호출되는 함수, 수신 데이터를 receiveData()로 반환한다. */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        byte[] receivedData = characteristic.getValue();
        receiveData(receivedData);
    }

    /** 문자열 특성 값 요청 시 호출되는 함수, 수신 데이터를 receiveData()로 반환한다. */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        byte[] receivedData = characteristic.getValue();
        receiveData(receivedData);
    }

    /** MTU 변경 결과를 체크한다. 성공 시 mtu 값을 업데이트한다. */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Subtracting the 3-byte ATT header gives the payload per write, e.g. MTU 247 gives
            // 244-byte chunks in send.
            int newMtu = mtu - 3;  // substract 3 for the BLE header
            controller.mtuSize = newMtu;
        }
    }

    /** 문자열 수신 데이터를 등록된 콜백 핸들러의 receiveData() 함수를 호출해 처리한다. */
    public final void receiveData(byte[] data) {
        if (data == null) { Logger.error("BleController", "receiveData data = null"); return; }
        if (data.length == 0) { Logger.error("BleController", "receiveData data.length = 0"); return; }

        // With no callback registered, received data is neither buffered nor delivered.
        if (controller.callback != null) {
            // Clamps the copy to the free space in the 1024-byte buffer, e.g. receiveLength 1000
            // and 40 incoming bytes copies 24 and drops 16.
            int copyLength = Math.min(data.length, controller.receiveBuffer.length - controller.receiveLength);
            if (copyLength < data.length) {
                Logger.error("BleController", "receiveData receiveBuffer full, dropped " + (data.length - Math.max(0, copyLength)) + " bytes");
            }
            if (copyLength > 0) {
                System.arraycopy(data, 0, controller.receiveBuffer, controller.receiveLength, copyLength);
                controller.receiveLength += copyLength;
            }
            // The callback gets the whole buffer and the count of valid bytes, and returns how
            // many bytes it consumed from the front.
            int processedLen = controller.callback.receiveData(controller.receiveBuffer, controller.receiveLength);

            if (processedLen > 0) {
                controller.receiveLength -= processedLen;
                // Guards against a callback reporting more bytes than were buffered.
                controller.receiveLength = Math.max(0, controller.receiveLength);

                if (controller.receiveLength > 0) {
                    // Moves the unconsumed tail to the front, e.g. 30 buffered and 12 processed
                    // moves 18 bytes from index 12 to index 0.
                    System.arraycopy(controller.receiveBuffer, processedLen, controller.receiveBuffer, 0, controller.receiveLength);
                }
            }
        }
    }
}
