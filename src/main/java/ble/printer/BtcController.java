/*
 * Manages a Bluetooth Classic SPP link to one printer: discovery through DiscoveryReceiver, a
 * blocking connect that runs ConnectThread and then starts ReceiveThread on its socket, chunked
 * sends over that socket, and teardown. connectState, printer and the two thread references are
 * shared with the receivers and threads, which read and clear them directly. connect and
 * disconnect serialize on lock, while cancelConnecting and AclDisconnectReceiver change the same
 * fields without it. The state moves DISCONNECTED, CONNECTING, CONNECTED, then DISCONNECTING and
 * back to DISCONNECTED.
 */
package ble.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import app.error.NoPrinterException;
import app.error.PrintException;
import com.dalrotix.nemonicsdk.NPrinter;
import com.dalrotix.nemonicsdk.constants.NConnectState;
import logging.Logger;

import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth Classic 상에서 프린터 연결, 전송, 연결 끊기를 수행하는 Controller 클래스
 */
public final class BtcController implements PrinterConnection {

    static final String TAG = "BtcController";

    // SPP(Serial Port Profile) UUID
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final Context context;
    public ConnectionListener listener = null;
    // 클래식 디스커버리로 발견한 프린터를 전달받는 리스너
    public DeviceScanListener scanListener = null;

    public NPrinter printer = null;
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Gates connect, which rejects CONNECTING or CONNECTED, and send, which requires CONNECTED.
     * AclDisconnectReceiver and cancelConnecting also reset it.
     */
    public NConnectState connectState = NConnectState.DISCONNECTED;

    // 연결, 송신, 수신을 위한 스레드 클래스 객체
    public ConnectThread connectThread = null;
    public ReceiveThread receiveThread = null;

    // Thread에서 공유되는 상태를 위한 멀티스레드 제어 객체
    public final Object lock = new Object();
    // Bluetooth 연결시 Insecure 모드로 연결할 것인지 설정하는 플래그 (기본값: true)
    public boolean insecure = true;

    /**
     * These flags track whether discoveryReceiver and aclReceiver are registered, so each is
     * registered and unregistered at most once. DiscoveryReceiver and ConnectThread update these
     * flags too.
     */
    public boolean receiverRegistered = false;
    public boolean aclReceiverRegistered = false;

    public final BluetoothPermissionChecker permissionChecker;

    public final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(this);
    public final AclDisconnectReceiver aclReceiver = new AclDisconnectReceiver(this);

    /**
     * The insecure flag makes ConnectThread use createInsecureRfcommSocketToServiceRecord instead
     * of the secure variant.
     */
    public BtcController(Context context, ConnectionListener listener, boolean insecure){
        this.context = context;
        this.listener = listener;
        this.insecure = insecure;

        permissionChecker = new BluetoothPermissionChecker(context);
    }

    /**
     * Used for discovery: the scan listener is set and the connection listener is left null, with
     * insecure sockets.
     */
    public BtcController(Context context, DeviceScanListener scanListener) {
        this(context, null, true);
        this.scanListener = scanListener;
    }

    /** 클래식 디스커버리 시작: 발견한 프린터는 DiscoveryReceiver 가 scanListener 로 전달한다. */
    public int startDiscovery() {

        // Returns the checker's nonzero code unchanged, such as -101 when the adapter is off,
        // before any receiver is registered.
        int ret = permissionChecker.checkScanPermission();
        if (ret != 0) {
            Logger.error(TAG, "startDiscovery end no permission");
            return ret;
        }

        // The flag stops a second startDiscovery from registering the same receiver twice.
        // DiscoveryReceiver clears it when discovery finishes, so the next call registers again.
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(discoveryReceiver, filter);
        }
        adapter.startDiscovery();

        return ret;
    }

    /** 클래식 디스커버리 중지 */
    public void stopDiscovery() {

        // Cancelling needs the scan permission, so it is skipped when the check fails, but the
        // receiver is still unregistered.
        if (permissionChecker.checkScanPermission() == 0) {
            adapter.cancelDiscovery();
        }

        if (receiverRegistered) {
            context.unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
    }

    public static boolean isInsecure(BtcController controller) {
        return controller.insecure;
    }

    public static UUID getSppUuid() {
        return SPP_UUID;
    }

    /** @noinspection usage */
    public int connect(NPrinter printer) {

        int ret = 0;
        String mac = printer.getMacAddress();

        ret = permissionChecker.checkConnectPermission();
        if (ret != 0) {
            Logger.error(TAG,"connect end no permission");
            return ret;
        }

        // Returns -302 when a link is already up or being made; other states, including
        // DISCONNECTING, proceed.
        NConnectState state = connectState;
        if (state == NConnectState.CONNECTING || state == NConnectState.CONNECTED) {
            Logger.error(TAG,"connect end state = %d", state.getValue());
            ret = -302;
        } else {
            // Holding lock for the whole attempt makes disconnect wait until connect returns.
            synchronized (lock) {
                connectState = NConnectState.CONNECTING;
                BluetoothDevice device = adapter.getRemoteDevice(mac);

                // cancelConnecting() may close the socket and clear connectThread meanwhile
                ConnectThread thread;
                try {
                    // A socket creation failure becomes -305, with the state reset to
                    // DISCONNECTED.
                    thread = connectThread = new ConnectThread(this, device);
                } catch (NoPrinterException e) {
                    Logger.error(TAG, "connect socket error occurred.");
                    Logger.error(TAG, e.getMessage());
                    connectState = NConnectState.DISCONNECTED;
                    return -305;
                }

                try {
                    // Starting and immediately joining makes connect blocking: the caller's thread
                    // waits until socket.connect and its fallback finish.
                    thread.start();
                    thread.join();

                    // A null connectThread here means cancelConnecting ran during the join, so the
                    // attempt counts as failed (-306) even if the socket connected.
                    if (thread.connectFailed || connectThread == null) {
                        Logger.error(TAG, "Exception occurred about connect");
                        ret = -306;
                    }
                } catch (InterruptedException e) {
                    Logger.error(TAG, "Exception occurred about connect");
                    ret = -306;
                }

                if (ret == 0) {
                    try {
                        // ReceiveThread takes the socket's streams; if getting them throws, the
                        // socket is closed and -308 returned.
                        receiveThread = new ReceiveThread(this, thread.socket);
                        receiveThread.start();

                        // If the receive thread has flagged an IO error, it is stopped and joined,
                        // the socket is closed and -400 returned.
                        if(receiveThread.ioError) {
                            Logger.error(TAG, "Exception occurred about IO");
                            if(receiveThread != null) {
                                if(receiveThread.running) {
                                    receiveThread.running = false;
                                    try {
                                        receiveThread.join();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            thread.closeSocket();
                            connectState = NConnectState.DISCONNECTED;
                            return -400;
                        }

                    } catch (PrintException e) {
                        thread.closeSocket();
                        connectState = NConnectState.DISCONNECTED;
                        return -308;
                    }
                } else {
                    thread.closeSocket();
                    connectState = NConnectState.DISCONNECTED;
                    Logger.error(TAG, "connect end connect error");
                    return ret;
                }

                connectState = NConnectState.CONNECTED;
                Log.i(TAG, "connect connected.");
            }

            // 연결된 프린터 객체를 등록
            this.printer = printer;
        }

        return ret;
    }

    /**
     * Stops the receive thread by clearing running and joining it, which waits for its current
     * read or sleep to end. It then closes the socket, which also unregisters the ACL receiver,
     * and clears printer.
     */
    public void disconnect() {

        synchronized (lock) {

            connectState = NConnectState.DISCONNECTING;

            if (connectThread != null){

                if(receiveThread != null) {
                    if(receiveThread.running) {
                        receiveThread.running = false;
                        try {
                            receiveThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    receiveThread = null;
                }

                connectThread.closeSocket();
                connectThread = null;
            }

            printer = null;
            connectState = NConnectState.DISCONNECTED;
            Log.i(TAG, "disconnect disconnected.");
        }

        return;
    }

    public NConnectState getState() {
        return connectState;
    }

    /**
     * Returns the byte count on success, -501 for null or empty data, -301 when not CONNECTED,
     * -500 with no receive thread and -401 when a write throws.
     */
    public int send(byte[] data) {

        int writeLen = 0;

        if(data != null) {
            if (connectState == NConnectState.CONNECTED) {

                if(receiveThread == null) {
                    Logger.error(TAG, "send end ioThread = null");
                    return -500;
                }

                if (data.length == 0) {
                    Logger.error(TAG, "send end result = NOT_VALID_PARAMETER");
                    return -501;
                } else {
                    try {

                        int send_remain_size = data.length;
                        int send_pos = 0;
                        int send_buf_size = 1024;

                        byte[] send_buf = new byte[send_buf_size];

                        while (send_remain_size > 0) {

                            // Data goes out in 1024-byte chunks; for 2500 bytes that is 1024, 1024
                            // and 452, with a 50 ms pause after each.
                            int send_real_chunk = Math.min(send_buf_size, send_remain_size);

                            // write sends the whole array, so the last short chunk gets an array
                            // of exactly its size instead of reusing the 1024-byte one.
                            if (send_real_chunk < send_buf_size)
                                send_buf = new byte[send_real_chunk];

                            System.arraycopy(data, send_pos, send_buf, 0, send_real_chunk);

                            // Clearing the receive thread's pending length before each write
                            // discards any partial reply left from earlier data.
                            receiveThread.bufferLength = 0;
                            receiveThread.outputStream.write(send_buf);

                            send_pos += send_real_chunk;
                            send_remain_size -= send_real_chunk;

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                // skip exception and try next packet.
                            }
                        }

                        writeLen = data.length;

                    } catch (IOException e) {
                        writeLen = -401;
                    }
                }
            } else {
                Logger.error(TAG, "send end result = NOT_CONNECTED");
                return -301;
            }
        } else {
            return -501;
        }

        return writeLen;
    }

    /** @noinspection usage */
    public void reset() {

    }

    /** @noinspection usage */
    public void setExtraDelay(int extraDelay) {

    }

    /**
     * Acts only in CONNECTING and without taking lock, so it can run while connect is blocked in
     * join. It clears the same fields disconnect does.
     */
    public void cancelConnecting() {

        if(this.connectState == NConnectState.CONNECTING) {

            if (connectThread != null) {

                if(receiveThread != null) {
                    if(receiveThread.running) {
                        receiveThread.running = false;
                        try {
                            receiveThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    receiveThread = null;
                }

                connectThread.closeSocket();
                connectThread = null;
            }

            this.printer = null;
            this.connectState = NConnectState.DISCONNECTED;
        }

        return;
    }
}
