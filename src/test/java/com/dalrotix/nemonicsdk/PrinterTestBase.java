/*
 * Sets up each Robolectric test with the default Bluetooth adapter enabled and the scan and
 * connect permissions granted. It also gives subclasses helpers to create StandInPrinter devices,
 * connect an NPrinterController to them and build page bitmaps. The shared callback records every
 * disconnect, progress and completion as a string in events. After each progress entry it runs
 * onProgress, so a test can act in the middle of a print. connect stores the printer and
 * controller in fields that subclass assertions read afterwards.
 */
package com.dalrotix.nemonicsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NPrinterType;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInPrinter;

/** Bluetooth on and permissions granted, as the user leaves them; printers and pages to use. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
    protected Context context;
    /**
     * CopyOnWriteArrayList lets entries be added from one thread while another reads the list,
     * with no extra locking.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A test replaces this to run code after each progress event; by default it does nothing.
     */
    protected Runnable onProgress = () -> { };
    protected NPrinter printer;
    protected NPrinterController controller;
    protected final INPrinterControllerCallback callback = new INPrinterControllerCallback() {
        public void disconnected() {
            events.add("disconnected");
        }

        public void printProgress(int index, int total, int result) {
            // An entry reads like "progress 1/3 0" for index 1 of 3 with result 0.
            events.add("progress " + index + "/" + total + " " + result);
            onProgress.run();
        }

        public void printComplete(int result) {
            events.add("complete " + result);
        }
    };

    @Before
    public void bluetoothOn() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    protected static StandInPrinter standIn(String name, int id, boolean mip201, NCartridgeType cartridge) {
        // The id fills the last MAC byte as two hex digits, so id 1 gives 74:F0:7D:00:00:01. It
        // must stay within 0 to 255 to keep six bytes.
        return new StandInPrinter(name, String.format("74:F0:7D:00:00:%02X", id), mip201, cartridge);
    }

    /** Connects a new controller to the printer, keeping both in printer and controller. */
    protected NPrinterController connect(NPrinter printer) {
        this.printer = printer;
        controller = new NPrinterController(context, callback);
        // A nonzero connect result fails the test at once, so callers can assume a live link.
        assertEquals(0, controller.connect(printer));
        return controller;
    }

    /** Connects to the printer as a scan reports it. */
    protected NPrinterController connect(StandInPrinter standIn) {
        NPrinter found = new NPrinter(standIn.name, standIn.mac);
        // The type is set only for an MIP201; any other printer keeps the type the NPrinter
        // constructor gives it.
        if (standIn.mip201) {
            found.setType(NPrinterType.NEMONIC_MIP201);
        }
        return connect(found);
    }

    /** A white page with a black band of the given rows across its top. */
    protected static Bitmap page(int width, int height, int band) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // One int per pixel of the band. page(576, 40, 4) paints 2304 black pixels, and band 0
        // leaves the page all white.
        int[] black = new int[width * band];
        Arrays.fill(black, Color.BLACK);
        page.setPixels(black, 0, width, 0, 0, width, band);
        return page;
    }

    protected static List<Bitmap> pages(Bitmap... pages) {
        // Copied into an ArrayList so the list can grow or shrink, which a list from Arrays.asList
        // cannot.
        return new ArrayList<>(Arrays.asList(pages));
    }
}
