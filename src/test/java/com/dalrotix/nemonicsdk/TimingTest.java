/*
 * Checks the timing settings of NPrinterController on a connected MIP201. It covers the print
 * timeout against the printer's fixed print time, the extra wait before printing, and the extra
 * delay after each refused BLE write. It also checks that TimeoutTimer restarts cleanly after a
 * cancelled timeout.
 */
package com.dalrotix.nemonicsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;

import org.junit.Test;

import java.util.List;

import standin.StandInPrinter;
import timer.TimeoutTimer;

public class TimingTest extends PrinterTestBase {

    @Test
    public void printTimeoutBoundsTheWaitForAPrintedPage() {
        StandInPrinter mip201 = standIn("MIP20001_W", 1, true, NCartridgeType.W);
        connect(mip201);
        NPrintInfo info = new NPrintInfo(printer, page(576, 40, 4));

        controller.setPrintTimeout(false, 100);
        // 100 ms is shorter than the printer's 300 ms PRINT_MILLIS, so the wait ends with -64;
        // 1500 ms lets the page complete.
        assertEquals(-64, controller.print(info));
        controller.setPrintTimeout(false, 1500);
        assertEquals(0, controller.print(info));
    }

    @Test
    public void bleConnectDelayOffsetLengthensTheWaitBeforePrinting() {
        StandInPrinter mip201 = standIn("MIP20001_W", 1, true, NCartridgeType.W);
        connect(mip201);
        controller.setBleConnectDelayOffset(4000);
        try {
            long start = System.currentTimeMillis();
            assertEquals(0, controller.print(new NPrintInfo(printer, page(576, 40, 4))));
            // The assertion expects at least 5000 ms, 1000 ms more than the offset alone.
            assertTrue(System.currentTimeMillis() - start >= 5000);
        } finally {
            controller.setBleConnectDelayOffset(0);
        }
    }

    @Test
    public void bleSendRetryDelayOffsetIsWaitedAfterEachRefusedWrite() {
        StandInPrinter mip201 = standIn("MIP20001_W", 1, true, NCartridgeType.W);
        connect(mip201);
        controller.setBleSendRetryDelayOffset(10);
        List<BluetoothGatt> gatts = shadowOf(mip201.device).getBluetoothGatts();
        // Every write on the latest GATT link is now refused.
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(1);

        long start = System.currentTimeMillis();
        // two tries of 200 refused writes, each followed by at least 2 + 10 ms
        assertEquals(-402, controller.getPrinterStatus());
        assertTrue(System.currentTimeMillis() - start >= 2 * 200 * 12);
    }

    @Test
    public void aTimeoutCancelledAndStartedAgainRunsFromTheNewStart() throws InterruptedException {
        TimeoutTimer timer = new TimeoutTimer();
        timer.startTimeout(100);
        // The first timeout is cancelled through its flag before the restart. At 400 ms the old
        // 100 ms timeout must not have marked the new run as timed out.
        timer.cancelled = true;
        timer.startTimeout(1000);
        Thread.sleep(400);
        assertFalse(timer.timedOut);
    }
}
