/*
 * Polls the socket's input stream on its own thread and feeds each read into an accumulation
 * buffer. That buffer goes to the connection listener, which returns how many bytes it consumed.
 * It also exposes the output stream that BtcController.send writes to. running stops the loop, and
 * ioError reports stream failures to connect.
 */
package ble.printer;

import android.bluetooth.BluetoothSocket;

import app.error.PrintException;
import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ReceiveThread extends Thread {

    public final BtcController controller;
    public final InputStream inputStream;
    public final OutputStream outputStream;
    /**
     * Set true by run and cleared by disconnect or cancelConnecting to end the loop.
     */
    public boolean running = false;
    public static int ioSequence;
    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0;
    public boolean ioError = false;

    public ReceiveThread(BtcController controller, BluetoothSocket socket) throws PrintException {
        this.controller = controller;

        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
        } catch (IOException e) {
            ioError = true;
            throw new PrintException();
        }
        inputStream = inStream;
        outputStream = outStream;
    }

    public void run() {

        ioError = false;
        running = true;

        bufferLength = 0;
        // This local array shadows the field: reads land here and handleReceived copies them into
        // the field buffer.
        byte[] buffer = new byte[1024];
        int length = 0;

        while (running) {
            try {
                // Reading only when bytes are available keeps read from blocking, so the loop
                // checks running at least every 500 ms while idle.
                if (inputStream.available() > 0) {

                    length = inputStream.read(buffer);

                    handleReceived(buffer, length);
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // 인터럽트는 무시하고 수신 대기를 계속함
                    }
                }
            } catch (IOException e) {
                ioError = true;
                Logger.error(BtcController.TAG, "startReceive error occurred");
                Logger.error(BtcController.TAG, e.getMessage());
                e.printStackTrace();
                break;
            }
        }

        running = false;
    }

    public void handleReceived(byte[] data, int length) {

        if(data.length < length || length <= 0) {
            Logger.error(BtcController.TAG, "receiveData data.length = 0");
            return;
        }

        // 지정한 콜백 메서드 호출
        if(controller.listener != null) {

            if(length > buffer.length) {
                Logger.error(BtcController.TAG, "receiveData length exceeds buffer size");
                return;
            }

            // Pending bytes that would overflow are discarded rather than the new read.
            if(bufferLength < 0 || bufferLength > buffer.length - length) {
                Logger.error(BtcController.TAG, "receiveData buffer full, discarding pending data");
                bufferLength = 0;
            }

            System.arraycopy(data, 0, buffer, bufferLength, length);
            bufferLength += length;

            // For example, with 10 bytes pending and 5 new, the listener sees 15; if it returns
            // 12, bufferLength becomes 3 and bytes 12 to 14 move to the front. A return of 0 or
            // less keeps all 15 for the next read.
            int process = controller.listener.receiveData(buffer, bufferLength);

            if(process > 0) {

                bufferLength -= process;
                bufferLength = Math.max(0, bufferLength);

                if(bufferLength > 0) {
                    System.arraycopy(buffer, process, buffer, 0, bufferLength);
                }
            }
        }
    }
}
