/*
 * Stores, prints and clears a template, once on a classic printer and once on an MIP201. Each time
 * it reads the outcome from the template and pages the StandInPrinter recorded. It also checks
 * that a failing query on the MIP201's GATT link makes setTemplate fail with that query's error.
 */
package com.dalrotix.nemonicsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;

import org.junit.Test;

import java.util.List;

import standin.StandInPrinter;

public class TemplateTest extends PrinterTestBase {

    @Test
    public void classicPrinterStoresPrintsAndClearsADitheredTemplate() {
        StandInPrinter memo = standIn("MEMO1234_W", 1, false, NCartridgeType.W);
        connect(memo);
        controller.setPrintTimeout(false, 0);

        // A 576x901 page is refused with -501 before anything is stored.
        assertEquals(-501, controller.setTemplate(page(576, 901, 1), false, true));
        // A 288x50 page comes out 576x100, twice the size in each direction. Its 5-row band
        // becomes 10 rows of 576, which gives 5760 dark pixels.
        assertEquals(0, controller.setTemplate(page(288, 50, 5), false, true));
        assertEquals("576x100 x1, 5760 dark", memo.template.toString());
        // With the third argument false, the classic printer stores a non-black template.
        assertFalse(memo.templateBlack);
        assertEquals(0, controller.printTemplate());
        assertEquals("[576x100 x1, 5760 dark]", memo.pages.toString());
        assertEquals(0, controller.clearTemplate());
        assertNull(memo.template);
    }

    @Test
    public void mip201StoresPrintsAndClearsABlackTemplateAsItIs() {
        StandInPrinter mip201 = standIn("MIP20001_W", 1, true, NCartridgeType.W);
        connect(mip201);
        controller.setPrintTimeout(false, 1000);

        Bitmap image = page(576, 60, 6);
        // The page is sent as it is, 576x60: 6 black rows of 576 give 3456 dark pixels. The
        // caller's bitmap is not recycled.
        assertEquals(0, controller.setTemplate(image, true, false));
        assertFalse(image.isRecycled());
        assertEquals("576x60 x1, 3456 dark", mip201.template.toString());
        assertTrue(mip201.templateBlack);
        assertEquals(0, controller.printTemplate());
        assertEquals(0, controller.clearTemplate());
        assertNull(mip201.template);
        // The printed page stays in the list after the template is cleared.
        assertEquals("[576x60 x1, 3456 dark]", mip201.pages.toString());

        // the power query itself fails: its error, not low power
        List<BluetoothGatt> gatts = shadowOf(mip201.device).getBluetoothGatts();
        // Refuses every write on the latest GATT link, so the next setTemplate fails.
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(1);
        assertEquals(-402, controller.setTemplate(image, true, false));
    }
}
