/*
 * Checks the result codes of BluetoothPermissionChecker under Robolectric: 0 when allowed, -102
 * for a missing permission, and -100 on a phone without Bluetooth, which is returned even though
 * no permission was granted.
 */
package ble.printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPermissionCheckerTest {

    @Test
    public void connectingNeedsOnlyTheConnectPermission() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothPermissionChecker checker = new BluetoothPermissionChecker(app);
        assertEquals(-102, checker.checkConnectPermission());
        // Granting BLUETOOTH_CONNECT alone turns the connect check to 0, while the scan check
        // stays at -102.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(0, checker.checkConnectPermission());
        assertEquals(-102, checker.checkScanPermission());
    }

    @Test
    public void aPhoneWithoutBluetoothGives100() {
        // The finally block sets Bluetooth support back to true even when an assertion fails.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            BluetoothPermissionChecker checker = new BluetoothPermissionChecker(RuntimeEnvironment.getApplication());
            assertEquals(-100, checker.checkScanPermission());
            assertEquals(-100, checker.checkConnectPermission());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }
}
