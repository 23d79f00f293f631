/*
 * Creates an RFCOMM socket to the printer's SPP service and, when run, connects it. If that first
 * attempt fails it falls back to a directly created socket, and once a connection succeeds it
 * registers the controller's ACL disconnect receiver. BtcController.connect starts and joins it,
 * then reads socket and connectFailed. closeSocket is the shared teardown and also unregisters
 * that receiver.
 */
package ble.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;

import app.error.NoPrinterException;
import logging.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ConnectThread extends Thread {

    public final BtcController controller;
    public BluetoothSocket socket;
    // 연결이 실패되었음을 알려주는 플래그
    public boolean connectFailed = false;

    /**
     * Throws NoPrinterException if socket creation throws or yields null, so a constructed thread
     * always has a socket.
     */
    public ConnectThread(BtcController controller, BluetoothDevice device) throws NoPrinterException {
        this.controller = controller;

        try {
            BluetoothSocket temp;

            if (BtcController.isInsecure(controller)) {
                temp = device.createInsecureRfcommSocketToServiceRecord(BtcController.getSppUuid());
            } else {
                temp = device.createRfcommSocketToServiceRecord(BtcController.getSppUuid());
            }
            if (temp != null) socket = temp;
            else throw new NoPrinterException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new NoPrinterException();
        }
    }

    public void run() {
        try {
            socket.connect();

            // BT 연결이 끊어졌을 때를 캐치하기 위한 Receiver 등록 (ACL Disconnect)
            if(!controller.aclReceiverRegistered) {

                // The flag is set before registering, so later connects reuse the existing
                // registration until closeSocket clears it.
                controller.aclReceiverRegistered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                controller.context.registerReceiver(controller.aclReceiver, filter);
            }
        } catch (IOException e) {

            Logger.error(BtcController.TAG, e.getMessage());
            e.printStackTrace();

            try {
                socket.close();
                // The fallback closes the failed socket, calls the device's createRfcommSocket
                // method by reflection with the argument 1, and replaces socket with the result.
                Method m = socket.getRemoteDevice().getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                socket = (BluetoothSocket) m.invoke(socket.getRemoteDevice(), 1);
                if (socket != null) {
                    socket.connect();
                }

                // BT 연결이 끊어졌을 때를 캐치하기 위한 Receiver 등록 (ACL Disconnect)
                if(!controller.aclReceiverRegistered) {

                    controller.aclReceiverRegistered = true;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    controller.context.registerReceiver(controller.aclReceiver, filter);
                }
            } catch (IOException | NoSuchMethodException
                     | InvocationTargetException | IllegalAccessException e2) {

                // Any failure in the fallback closes the socket, unregistering the receiver if it
                // was registered, and sets connectFailed, which connect turns into -306.
                e2.printStackTrace();
                closeSocket();
                connectFailed = true;
            }
        }
    }

    /**
     * The ACL receiver is unregistered first, so disconnect broadcasts arriving after this point
     * no longer reach AclDisconnectReceiver; a close failure is only logged.
     */
    public void closeSocket() {
        try {

            if(controller.aclReceiverRegistered) {
                controller.context.unregisterReceiver(controller.aclReceiver);
                controller.aclReceiverRegistered = false;
            }

            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Logger.error(BtcController.TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
