/*
 * Connects NPrinterController to StandInPrinter objects and checks getConnectState and the
 * disconnected callback, for classic printers and the MIP201. The connect and standIn helpers and
 * the controller, printer, events and context fields come from PrinterTestBase; events records
 * each callback as a string such as disconnected, so an empty list means none fired.
 */
package com.dalrotix.nemonicsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NConnectState;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import ble.printer.BleController;
import standin.StandInPrinter;

public class ConnectionTest extends PrinterTestBase {
    static final int CONNECTED = NConnectState.CONNECTED.getValue();
    static final int DISCONNECTED = NConnectState.DISCONNECTED.getValue();

    @Test
    public void classicPrintersConnectDisconnectAndReportALinkDrop() {
        NPrinterController label = connect(standIn("LABL1234_L1", 1, false, NCartridgeType.LABEL_1));
        assertEquals(CONNECTED, label.getConnectState());
        label.disconnect();
        assertEquals(DISCONNECTED, label.getConnectState());

        StandInPrinter mini = standIn("MINI1234_m1", 2, false, NCartridgeType.M1);
        connect(mini);
        assertEquals(CONNECTED, controller.getConnectState());
        assertEquals(List.of(), events);
        mini.dropLink();
        // A classic link drop is reported through the main looper, so the callback only arrives
        // once idleMainLooper runs it; for the MIP201 below it arrives at once.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("disconnected"), events);
        assertEquals(DISCONNECTED, controller.getConnectState());
    }

    @Test
    public void mip201ConnectsOverGattOnceAndDisconnects() throws InterruptedException {
        connect(standIn("MIP20001_W", 1, true, NCartridgeType.W));
        assertEquals(CONNECTED, controller.getConnectState());
        // Calling connect again on the live connection is refused with -302.
        assertEquals(-302, controller.connection.connect(printer));
        // mtuSize is set some time after connect returns, so the test waits 1300 ms before
        // expecting 241.
        Thread.sleep(1300);
        assertEquals(241, ((BleController) controller.connection).mtuSize);
        controller.disconnect();
        assertEquals(DISCONNECTED, controller.getConnectState());
        // A requested disconnect fires no disconnected callback.
        assertEquals(List.of(), events);
    }

    @Test
    public void mip201ReportsALinkDropAndTheAdapterTurningOff() {
        StandInPrinter mip201 = standIn("MIP20001_W", 1, true, NCartridgeType.W);
        connect(mip201);
        mip201.dropLink();
        assertEquals(List.of("disconnected"), events);
        assertEquals(DISCONNECTED, controller.getConnectState());

        // The same StandInPrinter connects again after a drop; turning the adapter off and
        // broadcasting STATE_OFF then yields a second disconnected once the main looper runs.
        connect(mip201);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("disconnected", "disconnected"), events);
    }
}
