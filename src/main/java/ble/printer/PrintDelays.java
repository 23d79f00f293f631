/*
 * Spaces out sends to a printer by sleeping until a desired interval has passed since lastTime,
 * less delayOffset. Only NEMONIC_MIP201 gets an interval, chosen from the BluetoothCapabilities
 * support level, the API level and the data size.
 */
package ble.printer;

import android.content.Context;
import android.os.Build;

import com.dalrotix.nemonicsdk.constants.NPrinterType;

/** 프린터 속도가 문맥에 따라 달라지기에 이를 구현한 인프라 */
public abstract class PrintDelays {
    /**
     * Static, so one timestamp and offset are shared by every caller in the process.
     */
    public static long lastTime = 0;
    public static long delayOffset = 0;

    /**
     * 프린터 종류와 데이터 크기에 따라 전송 전 대기
     * @param ctx Context
     * @param printerType NPrinterType
     * @param dataSize 프린팅 데이터 크기
     */
    public static void throttle(Context ctx, NPrinterType printerType, int dataSize) {
        long desired = 0;
        switch (printerType) {
            case NEMONIC_MIP201: {
                int supportLevel = BluetoothCapabilities.getSupportLevel(ctx);
                // Level 1 always waits 4000 ms; above API 33 with a level other than 2, jobs up to
                // 800 bytes wait 200 ms, otherwise 1200 ms, and larger jobs wait 4000 ms.
                if (supportLevel != 1) {
                    if (Build.VERSION.SDK_INT > 33 && supportLevel != 2) {
                        if (dataSize <= 800) {
                            desired = 200;
                        } else {
                            desired = 4000;
                        }

                    } else {
                        if (dataSize <= 800) {
                            desired = 1200;
                        } else {
                            desired = 4000;
                        }
                    }
                } else {
                    desired = 4000;
                }
                break;
            }
            default:
                break;
        }
        // Other printer types return without sleeping.
        if (desired == 0)
            return;

        long timePassed = System.currentTimeMillis() - lastTime - delayOffset;
        long left = desired - timePassed;
        // E.g. desired 1200, 500 ms since lastTime and offset 0 sleeps 700 ms.
        if (left > 0) { try { Thread.sleep(left); } catch (InterruptedException ignored) {} }
    }
}
