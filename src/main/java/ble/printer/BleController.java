package ble.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.dalrotix.nemonicsdk.NPrinter;
import com.dalrotix.nemonicsdk.constants.NConnectState;

import java.util.Arrays;

import logging.Logger;
import timer.TimeoutTimer;

/** BLE printer controller: scanning, connecting and sending data. */
public final class BleController implements PrinterConnection {
    public final Context context;
    public final BluetoothAdapter adapter;
    public final BluetoothPermissionChecker permissions;

    public DeviceScanListener listener = null;  // 초기 상태 리스너 등록
    public ConnectionListener callback = null;

    public NConnectState state = NConnectState.DISCONNECTED;
    public BluetoothGatt gatt = null;
    public final Object lock = new Object();	// lock to prevent double call of connect / disconnect

    public boolean scanning = false;
    public BluetoothLeScanner scanner;
    public final BleGattConfig profile = new BleGattConfig();

    public BluetoothGattCharacteristic writeCharacteristic = null;
    public int mtuSize = 244;	// default mtu size 244 byte (247 - 3 for the ATT header)
    public int extraDelay = 0;	// extra wait added to the retry delay (in milliseconds)
    public final int retryLimit = 200;	// maximum retries when writeCharacteristic has failed
    public final byte[] receiveBuffer = new byte[1024];
    public int receiveLength = 0;
    public int connectStage = 0;  // none=0, connecting=1, adding services=2

    public boolean sendAborted = false;
    public boolean adapterReceiverRegistered = false;
    public boolean fastMode = false;

    /**
     * These callbacks are built during field initialization, before the constructor body sets
     * context and adapter.
     */
    public final BleScanCallback scanCallback = new BleScanCallback(this);
    public final BleGattCallback gattCallback = new BleGattCallback(this);
    public final AdapterStateReceiver adapterReceiver = new AdapterStateReceiver(this);

    /** Create new BleController
     * @param ctx context
     * @param listener device scan listener
     */
    public BleController(Context ctx, DeviceScanListener listener) {
        context = ctx;
        this.listener = listener;
        adapter = BluetoothAdapter.getDefaultAdapter();
        permissions = new BluetoothPermissionChecker(ctx);
        int level = BluetoothCapabilities.getSupportLevel(ctx);
        // Level 1 selects fastMode, which fixes the send() retry wait at 10 ms.
        fastMode = level == 1;
    }

    /** Create new BleController
     *
     * @param ctx context
     * @param callback connection listener
     */
    public BleController(Context ctx, ConnectionListener callback) {
        context = ctx;
        this.callback = callback;
        adapter = BluetoothAdapter.getDefaultAdapter();
        permissions = new BluetoothPermissionChecker(ctx);
        int level = BluetoothCapabilities.getSupportLevel(ctx);

        fastMode = level == 1;

    }

    /** Starts searching device
     *
     * @return 0 if start is successful or one of negative values if has error
     */
    public int startScan() {
        // A nonzero permission result is returned unchanged. -503 comes only after permission
        // passed but with no scan listener set.
        int result = permissions.checkScanPermission();

        if (result == 0) {
            if (listener == null) {
                result = -503;	// listener is required
            } else {
                // A running scan is stopped first, then started again with the same callback.
                if (scanning) stopScan();    // stop scanning when it's already started

                // Synchronized on this, like stopScan and onScanFailed, so the scanning flag stays
                // in step with the scanner calls.
                synchronized (this) {
                    scanning = true;
                    // The scanner is fetched once and reused for later scans.
                    if (scanner == null) scanner = adapter.getBluetoothLeScanner();
                    scanner.startScan(scanCallback);
                }
            }
        }

        return result;
    }

    /** Stops searching device
     *
     */
    public void stopScan() {
        synchronized (this) {
            // Without scan permission, or before any scan, the scanner is not called, but scanning
            // is still cleared.
            if (scanner != null && permissions.checkScanPermission() == 0) {
                scanner.stopScan(scanCallback);
            }
            scanning = false;
        }
    }

    /** Connect to device.
     * Blocks until the connection is established or has failed.
     *
     * @param device The printer object to connect to.
     * @return 0 if connected, else a negative error code
    */
    @Override
    public int connect(NPrinter device) {
        int result = permissions.checkConnectPermission();

        if (result != 0) {
            Logger.error("BleController", "connect end no permission");
        } else {
            if ((state == NConnectState.CONNECTING) || (state == NConnectState.CONNECTED)) {
                // Returns without touching the existing link.
                result = -302;	// already connecting or connected
                Logger.error("BleController", "connect end state = %d", state.getValue());
            } else {
                synchronized (lock) {
                    state = NConnectState.CONNECTING;
                    connectStage = 1;  // connecting
                    // getRemoteDevice needs the upper-case, colon-separated MAC form, which
                    // BleAdvertisingData produces.
                    BluetoothDevice nativeDevice = adapter.getRemoteDevice(device.getMacAddress());

                    // register gatt listener callback
                    gatt = (Build.VERSION.SDK_INT < 23) ? nativeDevice.connectGatt(context, false, gattCallback)
                            : nativeDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

                    // Polls every 500 ms for up to about 3000 ms. The GATT callbacks set CONNECTED
                    // after a printer service is found, or DISCONNECTED on a drop.
                    TimeoutTimer timer = new TimeoutTimer();
                    timer.startTimeout(3000);
                    while (state == NConnectState.CONNECTING && !timer.timedOut) { try { Thread.sleep(500); } catch (InterruptedException e) {} }
                    // The code reflects progress: -307 while still at stage 1, -309 at stage 2,
                    // then -64 on timeout or -500.
                    if (state != NConnectState.CONNECTED) {
                        if ((gatt != null)) gatt.disconnect();
                        receiveLength = 0;

                        if (connectStage == 1) { result = -307; }
                        else if (connectStage == 2) { result = -309; }
                        else if (timer.timedOut) { result = -64; }
                        else { result = -500; }

                        // Forcing DISCONNECTED lets a later connect() pass the -302 check.
                        state = NConnectState.DISCONNECTED;
                    }
                }

                // The adapter-off receiver is registered only after a successful connect on API 30
                // or later. The flag prevents a second registration.
                if (result == 0 && Build.VERSION.SDK_INT >= 30 && !adapterReceiverRegistered) {
                    adapterReceiverRegistered = true;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    context.registerReceiver(adapterReceiver, filter);
                }
            }
        }

        return result;
    }

    /** Disconnect BLE device */
    @Override
    public void disconnect() {
        int result = permissions.checkConnectPermission();
        if (result != 0) return;

        // Only a CONNECTED link is torn down. In any other state, only the receiver is
        // unregistered.
        if (state == NConnectState.CONNECTED) {
            synchronized (lock) {
                state = NConnectState.DISCONNECTING;
                if (gatt != null) gatt.disconnect();
                receiveLength = 0;
                // Blocks, with no time limit, until a GATT callback moves the state off
                // DISCONNECTING.
                while (state == NConnectState.DISCONNECTING) {
                    try { Thread.sleep(500); } catch (InterruptedException e) {}
                }
                gatt = null;
            }
        }

        // Runs even when no link was torn down, keeping the registration flag in step with
        // connect().
        if (Build.VERSION.SDK_INT >= 30 && adapterReceiverRegistered) {
            context.unregisterReceiver(adapterReceiver);
            adapterReceiverRegistered = false;
        }
    }

    @Override
    public NConnectState getState() {
        return state;
    }

    /** Sends binary data in chunks of the MTU size.
     * Blocks until all data is sent, sending is aborted or has failed.
     *
     * @param data List of values be sent, from 0 to 255
     * @return number of bytes sent, or a negative error code
	 */
    @Override
	public int send(byte[] data) {
        int result;

        if (state != NConnectState.CONNECTED) {
            result = -301;
            Logger.error("BleController", "send end result = NOT_CONNECTED");
        } else if (writeCharacteristic == null) {
            result = -500;
            Logger.error("BleController", "send end sendCharacteristic = null");
        } else if ((data == null) || (data.length == 0)) {
            result = -501;
            Logger.error("BleController", "send end result = NOT_VALID_PARAMETER");
        } else {
            // Each send starts with a clear abort flag and an empty receive buffer, so earlier
            // unprocessed input is discarded.
            sendAborted = false;  // 전송 플래그 초기화
            receiveLength = 0;  // 수신 버퍼 초기화

            int sentLength = 0;
            int failedCount = 0;		// consecutive writeCharacteristic failures
            long startTime = System.currentTimeMillis();

            try {
                // The loop also ends on a dropped link or when cancelConnecting() sets the abort
                // flag. The result is then the bytes written so far.
                while ((state == NConnectState.CONNECTED) && (sentLength < data.length) && !sendAborted) {
                    // Chunks are at most mtuSize bytes. For example, 1000 bytes at 244 go as 244,
                    // 244, 244, 244, 24.
                    int realSendLen = Math.min(mtuSize, data.length - sentLength);

                    // Checked for every chunk because the GATT callbacks can clear it mid-send.
                    if (writeCharacteristic == null) break;
                    byte[] partData = Arrays.copyOfRange(data, sentLength, sentLength + realSendLen);
                    writeCharacteristic.setValue(partData);

                    // A refused write resends the same chunk after a wait. sentLength advances
                    // only on success.
                    if (gatt.writeCharacteristic(writeCharacteristic)) {
                        failedCount = 0;
                        sentLength += realSendLen;
                    } else {
                        if (retryLimit == 0) {
                            try { Thread.sleep(10); } catch (InterruptedException e) {}  // fixed time when retry limit is 0
                            break;
                        }
                        // Gives up after retryLimit consecutive refusals and returns the partial
                        // count.
                        if (failedCount >= retryLimit) {
                            Log.i("BleController", String.format("sendMtu failedCount = %d",failedCount));
                            break;
                        }
                        // Outside fast mode the wait grows with failures: 2 ms for the first 20,
                        // then failedCount / 20 + 1, e.g. 3 ms at 40 and 10 ms at 199. Fast mode
                        // always waits 10 ms.
                        int sleepTime = 0;
                        if (fastMode) {
                            sleepTime = 10;
                        } else {
                            if (failedCount < 20) sleepTime = 2;
                            else sleepTime = failedCount / 20 + 1;
                        }
                        // extraDelay from setExtraDelay() is added, and the total is kept at 1 ms
                        // or more.
                        sleepTime += extraDelay;
                        if (sleepTime < 1) sleepTime = 1;

                        if (sleepTime > 0) { try { Thread.sleep(sleepTime); } catch (InterruptedException e) {} }
                        ++failedCount;
                    }
                }
            } catch (Exception e) {
                // Any exception discards the partial count and returns -401.
                sentLength = -401;
            }

            long sendTime = System.currentTimeMillis() - startTime;
            Log.i("BleController", String.format("Send time = %d",sendTime));

            result = sentLength;
        }

        return result;
    }

    /** Set extra delay added to the retry wait when a write has failed
     *
     * @param extra delay in milliseconds
     */
    @Override
    public void setExtraDelay(int extra) { extraDelay = extra; }

    /** Clears the abort flag for sending */
    @Override
    public void reset() { sendAborted = false; }

    /** Aborts an ongoing send */
    @Override
    public void cancelConnecting() { sendAborted = true; }
}
