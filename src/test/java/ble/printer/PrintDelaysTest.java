/*
 * Checks PrintDelays.throttle, which blocks the caller until a delay that depends on the printer
 * type and row count has passed since its last recorded time. The test sets the static lastTime
 * and delayOffset directly and measures how long throttle blocks.
 */
package ble.printer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.dalrotix.nemonicsdk.constants.NPrinterType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintDelaysTest {

    /**
     * lastTime and delayOffset are static, so they are cleared after each test to keep one test's
     * timing out of the next.
     */
    @After
    public void reset() {
        PrintDelays.lastTime = 0;
        PrintDelays.delayOffset = 0;
    }

    /** Throttles with the last connect sinceLast ms ago and asserts the wait, in ms. */
    static void assertWaits(long expected, NPrinterType type, int size, long sinceLast, long offset) {
        PrintDelays.delayOffset = offset;
        PrintDelays.lastTime = System.currentTimeMillis() - sinceLast;
        long start = System.currentTimeMillis();
        PrintDelays.throttle(RuntimeEnvironment.getApplication(), type, size);
        long waited = System.currentTimeMillis() - start;
        // The window allows 20 ms early and up to 250 ms late, for timer and scheduling slack.
        assertTrue("waited " + waited + " for " + expected, waited >= expected - 20 && waited < expected + 250);
    }

    @Test
    public void onlyAnMip201WaitsTheRestOfItsDelay() {
        assertWaits(0, NPrinterType.NEMONIC, 100, 0, 0);
        // LE 2M PHY (support level 2): 1200 ms for up to 800 rows, 4000 ms above
        assertWaits(200, NPrinterType.NEMONIC_MIP201, 800, 1000, 0);
        assertWaits(500, NPrinterType.NEMONIC_MIP201, 800, 1000, 300);
        assertWaits(200, NPrinterType.NEMONIC_MIP201, 801, 3800, 0);
        // plain LE on API 34 and up: 200 ms
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsLe2MPhySupported(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsLeCodedPhySupported(false);
        // With lastTime just set, the whole 200 ms is waited.
        assertWaits(200, NPrinterType.NEMONIC_MIP201, 800, 0, 0);
    }
}
