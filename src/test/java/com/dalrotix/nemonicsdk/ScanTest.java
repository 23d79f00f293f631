/*
 * Runs NPrinterScanController against StandInPrinter devices and checks which ones are reported,
 * once each and with what type. It also checks the errors startScan returns without a callback,
 * without the scan permission or with the adapter off.
 */
package com.dalrotix.nemonicsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NPrinterType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInPrinter;

public class ScanTest extends PrinterTestBase {
    /**
     * Every printer the scan callback reports, in the order reported.
     */
    final List<NPrinter> found = new ArrayList<>();

    @Test
    public void reportsEachValidPrinterOnceFromBleAndClassicDiscovery() {
        // Each constructor registers its printer for BLE scan results and classic discovery, so
        // the returned objects are not needed.
        standIn("MEMO1234_W", 1, false, NCartridgeType.W);
        standIn("MIP20001_L1", 2, true, NCartridgeType.LABEL_1);
        // A name with no suffix and a MAC outside 74:F0:7D are both expected to be left out of the
        // report.
        standIn("MEMO", 3, false, NCartridgeType.W);
        new StandInPrinter("MEMO5678_W", "00:11:22:33:44:55", false, NCartridgeType.W);
        NPrinterScanController scan = new NPrinterScanController(context, found::add);
        // stopScan before any scan has started must not fail.
        scan.stopScan();

        assertEquals(0, scan.startScan());
        assertTrue(scan.isInScan());
        // switched on while the scan runs: only classic discovery finds it
        standIn("MINI1234_m1", 4, false, NCartridgeType.M1);
        // Runs the main looper's pending tasks, so queued scan and discovery results are delivered
        // before the scan stops.
        ShadowLooper.idleMainLooper();
        scan.stopScan();

        assertFalse(scan.isInScan());
        // Sorting makes the check independent of report order. One entry per MAC shows that a
        // printer seen by both BLE and classic discovery is reported once.
        assertEquals("[74:F0:7D:00:00:01 NONE, 74:F0:7D:00:00:02 NEMONIC_MIP201, 74:F0:7D:00:00:04 NONE]",
                found.stream().map(p -> p.getMacAddress() + " " + p.type).sorted().collect(Collectors.toList()).toString());
        // The MINI's type field is NONE in the list above, yet getType must report NEMONIC_MINI.
        assertEquals(NPrinterType.NEMONIC_MINI, found.stream().filter(p -> p.getName().equals("MINI1234_m1")).findFirst().get().getType());
    }

    @Test
    public void refusesWithoutCallbackPermissionOrBluetooth() {
        // With everything else in place, a null callback gives -503.
        assertEquals(-503, new NPrinterScanController(context, null).startScan());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(-102, new NPrinterScanController(context, found::add).startScan());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // -101 comes back although the permission is still denied, so the adapter check runs
        // before the permission check.
        assertEquals(-101, new NPrinterScanController(context, found::add).startScan());
    }
}
