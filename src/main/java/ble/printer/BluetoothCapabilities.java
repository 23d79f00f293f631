/*
 * Ranks the device's Bluetooth LE support as an integer from 0 to 3, probing the strongest
 * capability first and falling back: 3 for LE Audio, 2 for LE 2M or Coded PHY, 1 for plain LE, 0
 * for none.
 */
package ble.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Bluetooth 하드웨어 지원 레벨을 조회하는 유틸리티 클래스.
 *
 * <p>LE Audio → LE 2M/Coded PHY → 일반 LE 순으로 지원 여부를 확인.</p>
 */
public abstract class BluetoothCapabilities {

    // PackageManager 에 없는 기능 이름 (FEATURE_BLUETOOTH_LE 의 이름 규칙을 따름)
    static final String FEATURE_BLUETOOTH_LE_AUDIO = "android.hardware.bluetooth_le.audio";

    /**
     * For example, an API 30 phone without the LE Audio feature but with 2M PHY skips the API 33
     * adapter query, finds no audio feature flag, and returns 2.
     */
    public static int getSupportLevel(Context context) {
        int sdkVer = Build.VERSION.SDK_INT;
        boolean le_audio = false;
        boolean le_2m_coded = false;

        // API 33 이상에서는 BluetoothAdapter.isLeAudioSupported() 로 LE Audio 지원 여부를 확인
        if(sdkVer >= Build.VERSION_CODES.TIRAMISU) {

            BluetoothManager btMan = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if(btMan != null) {
                if(btMan.getAdapter().isLeAudioSupported() ==
                        BluetoothStatusCodes.FEATURE_SUPPORTED) {
                    le_audio = true;
                }
            }
        }

        // The feature-flag check is a second source for LE Audio, used when the adapter query is
        // unavailable below API 33 or reported the feature as unsupported.
        if(!le_audio) {
            if(sdkVer >= Build.VERSION_CODES.S) {
                le_audio = context.getPackageManager().hasSystemFeature(
                        FEATURE_BLUETOOTH_LE_AUDIO);
            }
        }

        if(le_audio) {
            return 3;
        } else {

            // PHY queries exist only from API 26, so older devices go straight to the plain LE
            // feature check.
            if(sdkVer >= Build.VERSION_CODES.O) {

                BluetoothManager btMan =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

                if(btMan != null) {
                    BluetoothAdapter adapter = btMan.getAdapter();
                    boolean le_2m = adapter.isLe2MPhySupported();
                    boolean le_coded = adapter.isLeCodedPhySupported();
                    le_2m_coded = le_2m || le_coded;
                }
            }

            if(le_2m_coded) {
                return 2;
            } else {
                boolean le_basic = context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_BLUETOOTH_LE);

                if (le_basic) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
}
