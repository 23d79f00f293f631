/*
 * Checks NPrintInfo: which images a printer type can take, the one-byte copy count, and how print
 * images are scaled, dithered, kept and recycled. Images come from the page and pages helpers of
 * PrinterTestBase.
 */
package com.dalrotix.nemonicsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dalrotix.nemonicsdk.constants.NPrinterType;

import org.junit.Test;

import java.util.ArrayList;

public class NPrintInfoTest extends PrinterTestBase {
    final NPrinter memo = new NPrinter("MEMO1234_W", "74:F0:7D:00:00:01");

    @Test
    public void everyImageMustFitThePrinterTypeAtWidth576() {
        // Width 288 is doubled to 576 along with the height, so 1120 rows become 2240 and fit,
        // while 1121 become 2242 and make the whole list unprintable; PrintTest's 576 x 2241 page
        // failing with -501 puts the limit at 2240.
        assertTrue(new NPrintInfo(memo, page(288, 1120, 1)).isPrintableImages());
        assertFalse(new NPrintInfo(memo, pages(page(576, 10, 1), page(288, 1121, 1))).isPrintableImages());
        NPrinter mip201 = new NPrinter(NPrinterType.NEMONIC_MIP201, "MIP20001_W", "74:F0:7D:00:00:02");
        // 2001 rows are too many for an MIP201, a printer of type NONE takes nothing, and an empty
        // list is not printable.
        assertFalse(new NPrintInfo(mip201, page(576, 2001, 1)).isPrintableImages());
        assertFalse(new NPrintInfo(new NPrinter(), page(576, 10, 1)).isPrintableImages());
        assertFalse(new NPrintInfo(memo, new ArrayList<>()).isPrintableImages());
    }

    @Test
    public void copiesFitOneByte() {
        NPrintInfo info = new NPrintInfo(memo, page(576, 10, 1));
        // Copies are clamped to 1 through 255, the range of one byte.
        assertEquals(1, info.setCopies(0).getCopies());
        assertEquals(255, info.setCopies(300).getCopies());
    }

    @Test
    public void printImagesAreScaledDitheredAndKeptUntilThePrinterTypeChanges() {
        NPrintInfo info = new NPrintInfo(memo, page(288, 100, 10));
        Bitmap image = info.getPrintImages().get(0);
        assertEquals(576, image.getWidth());
        // 288 x 100 scales to 576 x 200, so the 10-row band covers rows 0 to 19 and row 50 is
        // white.
        assertEquals(200, image.getHeight());
        assertEquals(0xff000000, image.getPixel(5, 5));
        assertEquals(0xffffffff, image.getPixel(5, 50));

        // Another memo printer keeps the same print image; a mini gets a new one, and the old one
        // is recycled.
        assertSame(image, info.setPrinter(new NPrinter("MEMO5678_Y", "74:F0:7D:00:00:03")).getPrintImages().get(0));
        Bitmap forMini = info.setPrinter(new NPrinter("MINI1234_m1", "74:F0:7D:00:00:04")).getPrintImages().get(0);
        assertTrue(image.isRecycled());
        assertNotSame(image, forMini);
        assertFalse(forMini.isRecycled());

        Bitmap source = page(576, 10, 1);
        // With dither off, replacing the image after getPrintImages leaves the caller's source
        // bitmap unrecycled.
        info.setEnableDither(false).setImage(source).getPrintImages();
        info.setImage(page(576, 10, 1));
        assertFalse(source.isRecycled());
    }

    @Test
    public void setImagesRecyclesEveryImageItReplaces() {
        Bitmap first = page(576, 10, 1);
        Bitmap second = page(576, 10, 1);
        Bitmap next = page(576, 10, 1);
        // setImages recycles both images it replaces and drops the null entry, so only next
        // remains.
        NPrintInfo info = new NPrintInfo(memo, pages(first, second)).setImages(new Bitmap[]{next, null});
        assertTrue(first.isRecycled());
        assertTrue(second.isRecycled());
        assertEquals(pages(next), info.getImages());
    }
}
