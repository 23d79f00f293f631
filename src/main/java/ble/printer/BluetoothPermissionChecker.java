package ble.printer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Bluetooth 스캔/연결 전 필수 권한과 블루투스/위치 서비스 활성화 여부를 확인한다.
 *
 * <p>API 레벨에 따라 필요한 권한 및 조건이 다르게 적용된다:</p>
 * <ul>
 *   <li>API 31+ (S): BLUETOOTH_SCAN / BLUETOOTH_CONNECT 권한</li>
 *   <li>API 29–30 (Q–R): 위치 서비스 활성화 필수</li>
 *   <li>API 23–28 (M–P): 위치 권한 부여 필수</li>
 * </ul>
 */
public final class BluetoothPermissionChecker {

    public final Context context;

    public BluetoothPermissionChecker(Context context) {
        this.context = context;
    }

    // Bluetooth 스캔 시작 전 권한 및 서비스 활성화 여부를 검사
    public int checkScanPermission() {

        int ret = 0;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                ret = -101;
            }
        } else {
            ret = -100;
        }

        if (ret == 0) {

            int sdkVer = Build.VERSION.SDK_INT;

            // API 23 이상
            if(sdkVer >= Build.VERSION_CODES.M) {

                // API 29(Q) 미만
                if(sdkVer < Build.VERSION_CODES.Q) {

                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {

                        ret = -110;
                    }
                }
                // API 31(S) 미만
                else if(sdkVer < Build.VERSION_CODES.S) {

                    LocationManager locationManager = (LocationManager)
                            context.getSystemService(Context.LOCATION_SERVICE);

                    // 위치 기능 사용여부 확인
                    if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        ret = -111;
                    }

                    // 위치 권한 확인
                    if(ret == 0) {

                        if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.ACCESS_FINE_LOCATION) !=
                                            PackageManager.PERMISSION_GRANTED) {

                            ret = -110;
                        }
                    }
                }
                // API 31 이상
                else {

                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.BLUETOOTH_SCAN) !=
                            PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(context,
                            Manifest.permission.BLUETOOTH_CONNECT) !=
                                PackageManager.PERMISSION_GRANTED) {

                        ret = -102;
                    }
                }
            }
        }

        return ret;
    }

    // Bluetooth 연결 시작 전 권한 및 서비스 활성화 여부를 검사
    public int checkConnectPermission() {

        int ret = 0;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                ret = -101;
            }
        } else {
            ret = -100;
        }

        if (ret == 0) {

            int sdkVer = Build.VERSION.SDK_INT;

            // API 23 이상
            if(sdkVer >= Build.VERSION_CODES.M) {

                // API 29(Q) 이상
                if(sdkVer >= Build.VERSION_CODES.Q) {
                    // API 31 이상
                    if(sdkVer >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.BLUETOOTH_CONNECT) !=
                                PackageManager.PERMISSION_GRANTED) {
                            ret = -102;
                        }
                    }
                }
            }
        }

        return ret;
    }
}
