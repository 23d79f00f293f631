/*
 * The SDK's example: what an app does with it, against the stand-in printers in stubs/ under
 * Robolectric (its Android host here). Run it with the command in README.md.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalrotix.nemonicsdk.INPrinterControllerCallback;
import com.dalrotix.nemonicsdk.NPrintInfo;
import com.dalrotix.nemonicsdk.NPrinter;
import com.dalrotix.nemonicsdk.NPrinterController;
import com.dalrotix.nemonicsdk.NPrinterScanController;
import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NResultString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

    @Test
    public void run() {
        // The user's part: Bluetooth on, permissions granted, an MIP201 switched on.
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric shadows stand for the user: the adapter is enabled and both permissions
        // granted; BluetoothPermissionCheckerTest shows the checks return -102 when a permission
        // is missing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The MIP201 exists before the scan starts, so it can answer the BLE scan; the true
        // argument marks it as the BLE printer, false below as classic.
        StandInPrinter mip201 = new StandInPrinter("MIP20001_W", "74:F0:7D:00:00:02", true, NCartridgeType.W);

        // The app's part: scan (the MIP201 answers over BLE), then use each printer found.
        List<NPrinter> found = new ArrayList<>();
        NPrinterScanController scan = new NPrinterScanController(app, printer -> {
            System.out.println("deviceFound: " + printer);
            found.add(printer);
        });
        System.out.println("startScan = " + scan.startScan() + ", isInScan = " + scan.isInScan());
        // The user switches a classic printer on while the scan runs: it answers discovery.
        StandInPrinter memo = new StandInPrinter("MEMO1234_W", "74:F0:7D:00:00:01", false, NCartridgeType.W);
        // Runs the main looper's pending tasks, so discovery results posted there reach the
        // callback before stopScan.
        ShadowLooper.idleMainLooper();
        scan.stopScan();
        System.out.println("stopScan, isInScan = " + scan.isInScan());

        for (NPrinter printer : found) {
            // Each printer found is matched to its StandInPrinter by MAC address: the memo's
            // address picks memo, anything else the MIP201.
            use(app, printer, printer.getMacAddress().equals(memo.mac) ? memo : mip201);
        }
    }

    /**
     * Runs one printer through the whole session in order: connect, the name, status and cartridge
     * queries, battery where supported, a two-page print, the template calls, then disconnect.
     */
    static void use(Context context, NPrinter printer, StandInPrinter standIn) {
        NPrinterController controller = new NPrinterController(context, new INPrinterControllerCallback() {
            public void disconnected() {
                System.out.println("  callback disconnected");
            }

            public void printProgress(int index, int total, int result) {
                System.out.println("  callback printProgress " + index + "/" + total + " = " + result);
            }

            public void printComplete(int result) {
                System.out.println("  callback printComplete = " + result);
            }
        });
        // The stand-ins print at once; with a real printer, leave the SDK's own wait on.
        controller.setPrintTimeout(false, 1000);

        System.out.println(printer.getName() + ": connect = " + controller.connect(printer)
                + ", state = " + controller.getConnectState());
        NResultString name = controller.getPrinterName();
        System.out.println("  getPrinterName = " + name.getResult() + " " + name.getValue());
        System.out.println("  getPrinterStatus = " + controller.getPrinterStatus());
        System.out.println("  getCartridgeType = " + controller.getCartridgeType());
        // Battery queries are only made when the printer reports battery support.
        if (printer.isSupportedBattery()) {
            System.out.println("  getBatteryLevel = " + controller.getBatteryLevel());
            System.out.println("  getBatteryStatus = " + controller.getBatteryStatus());
        }
        // The second page is half width; NPrintInfo scales it to 576 wide, doubling its height to
        // 200 and its band to 40 rows.
        List<Bitmap> pages = new ArrayList<>(Arrays.asList(page(576, 300, 40), page(288, 100, 20)));
        // With two copies, print returns the job's result, while printProgress logs each page and
        // printComplete the end.
        System.out.println("  print = " + controller.print(new NPrintInfo(printer, pages).setCopies(2)));
        // The second argument false asks for the normal template, not the black one, which
        // StandInPrinter's templateBlack shows.
        System.out.println("  setTemplate = " + controller.setTemplate(page(576, 200, 60), false, true)
                + ", stand-in holds " + standIn.template + (standIn.templateBlack ? " black" : ""));
        System.out.println("  printTemplate = " + controller.printTemplate());
        System.out.println("  clearTemplate = " + controller.clearTemplate());
        controller.disconnect();
        System.out.println("  disconnect, state = " + controller.getConnectState());
        // Shows what StandInPrinter recorded, as a check against the results printed above.
        System.out.println("  stand-in printed " + standIn.pages + ", template " + standIn.template);
    }

    /** A white page with a black band across its top. */
    static Bitmap page(int width, int height, int band) {
        // ARGB_8888 holds each pixel as one int, matching the int array that setPixels writes.
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // One int per pixel of the band: page(576, 300, 40) fills 576 x 40 = 23,040 pixels. band
        // must not exceed height, since setPixels rejects a rectangle outside the bitmap.
        int[] black = new int[width * band];
        Arrays.fill(black, Color.BLACK);
        // Stride is width, so each row of the array lands on one row of the page, starting at the
        // top left.
        page.setPixels(black, 0, width, 0, 0, width, band);
        return page;
    }
}
