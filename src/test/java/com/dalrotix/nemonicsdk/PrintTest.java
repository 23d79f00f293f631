/*
 * Prints through a connected NPrinterController to StandInPrinter objects and checks the result
 * codes, the progress and complete callbacks in events, and what each StandInPrinter recorded in
 * pages and footers. Each recorded page reads width x height, copies, dark pixel count and a
 * trailing cut when the page ended with one; a status or power error stops the job before any page
 * or callback.
 */
package com.dalrotix.nemonicsdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NPrinterStatus;
import com.dalrotix.nemonicsdk.constants.NPrinterType;

import org.junit.Test;

import java.util.List;

import standin.StandInPrinter;

public class PrintTest extends PrinterTestBase {

    @Test
    public void classicPrinterPrintsEachPageWithItsCopies() {
        StandInPrinter memo = standIn("MEMO1234_W", 1, false, NCartridgeType.W);
        connect(memo);
        controller.setPrintTimeout(false, 0);

        assertEquals(0, controller.print(new NPrintInfo(printer, pages(page(576, 100, 10), page(288, 25, 5))).setCopies(2)));
        assertEquals(List.of("progress 0/2 0", "progress 1/2 0", "complete 0"), events);
        // Both pages print twice; the 288 x 25 page is scaled to 576 x 50 and its 5-row band to 10
        // rows, so each has 576 x 10 = 5760 dark pixels.
        assertEquals("[576x100 x2, 5760 dark, cut, 576x50 x2, 5760 dark, cut]", memo.pages.toString());
    }

    @Test
    public void mip201PrintsLabelsInPacketsAndCutsByMode() {
        StandInPrinter mip201 = standIn("MIP20001_L1", 1, true, NCartridgeType.LABEL_1);
        connect(mip201);
        controller.setPrintTimeout(false, 1000);
        NPrintInfo info = new NPrintInfo(printer, pages(page(576, 100, 10), page(576, 50, 5)));

        assertEquals(0, controller.print(info));
        // On a label cartridge with last-page cut on, no page ends with a cut and the run ends
        // with one footer; 576 x 5 rows gives the second page's 2880.
        assertEquals("[576x100 x1, 5760 dark, 576x50 x1, 2880 dark]", mip201.pages.toString());
        assertEquals(1, mip201.footers);
        assertEquals(0, controller.print(info.setEnableLastPageCut(false)));
        // With last-page cut off, every page ends with a cut and no further footer is sent, so
        // footers stays at 1.
        assertEquals("[576x100 x1, 5760 dark, cut, 576x50 x1, 2880 dark, cut]", mip201.pages.subList(2, 4).toString());
        assertEquals(1, mip201.footers);
        assertEquals(List.of("progress 0/2 0", "progress 1/2 0", "complete 0", "progress 0/2 0", "progress 1/2 0", "complete 0"), events);
    }

    @Test
    public void printInfoGivenANewImagePrintsTheNewImage() {
        StandInPrinter mip201 = standIn("MIP20001_W", 1, true, NCartridgeType.W);
        connect(mip201);
        NPrintInfo info = new NPrintInfo(printer, page(576, 40, 4));

        assertEquals(0, controller.print(info));
        // Each setImage or setImages call makes the next print use the new images; every dark
        // count is 576 times the band height, such as 576 x 4 = 2304.
        assertEquals(0, controller.print(info.setImage(page(576, 60, 6))));
        assertEquals(0, controller.print(info.setImages(pages(page(576, 30, 3), page(576, 20, 2)))));
        assertEquals(0, controller.print(info.setImages(new Bitmap[]{page(576, 50, 5)})));
        assertEquals("[576x40 x1, 2304 dark, cut, 576x60 x1, 3456 dark, cut, 576x30 x1, 1728 dark, cut, 576x20 x1, 1152 dark, cut, "
                + "576x50 x1, 2880 dark, cut]", mip201.pages.toString());
    }

    @Test
    public void mip201PowerReplyErrorsWinInBitOrderBeforeLowPower() {
        StandInPrinter mip201 = standIn("MIP20001_W", 1, true, NCartridgeType.W);
        connect(mip201);
        NPrintInfo info = new NPrintInfo(printer, page(576, 40, 4));
        // With several errors at once, overheat wins over an open cover, following the bit order
        // of toStatus, and either one wins over low power, which gives -70.
        mip201.coverOpen = mip201.overheat = mip201.lowPower = true;

        assertEquals(NPrinterStatus.OVERHEAT.getValue(), controller.print(info));
        mip201.overheat = false;
        assertEquals(NPrinterStatus.COVER_OPENED.getValue(), controller.print(info));
        // setTemplate with the black image reports low power first
        assertEquals(-70, controller.setTemplate(page(576, 40, 4), true, false));
        mip201.coverOpen = false;
        assertEquals(-70, controller.print(info));
        // Nothing was printed and no callback fired, because each error is returned before the
        // first page.
        assertEquals(List.of(), mip201.pages);
        assertEquals(List.of(), events);
    }

    @Test
    public void classicPrintStopsOnStatusLowBatteryOrUnusableCartridge() {
        StandInPrinter mini = standIn("MINI1234_m1", 1, false, NCartridgeType.M1);
        connect(new NPrinter(NPrinterType.NEMONIC_MINI, mini.name, mini.mac));
        NPrintInfo info = new NPrintInfo(printer, page(576, 40, 4));

        // Checks run in order: a paper jam returns PAPER_JAM's value 3, then low power returns
        // -70, then a NONE cartridge returns -81.
        mini.paperJam = true;
        assertEquals(NPrinterStatus.PAPER_JAM.getValue(), controller.print(info));
        mini.paperJam = false;
        mini.lowPower = true;
        assertEquals(-70, controller.print(info));
        mini.lowPower = false;
        mini.cartridge = NCartridgeType.NONE;
        assertEquals(-81, controller.print(info));
        assertEquals(List.of(), mini.pages);
    }

    @Test
    public void cancelStopsAfterThePageAndEndsTheLabelRunWithItsFooter() {
        StandInPrinter label = standIn("LABL1234_L1", 1, false, NCartridgeType.LABEL_1);
        connect(label);
        controller.setPrintTimeout(false, 0);
        // cancel is called from the first progress callback, so the job stops after page 0,
        // reports -65 through printComplete, and still sends the footer that ends a label run.
        onProgress = controller::cancel;

        assertEquals(-65, controller.print(new NPrintInfo(printer, pages(page(576, 40, 4), page(576, 40, 4)))));
        assertEquals(List.of("progress 0/2 0", "complete -65"), events);
        assertEquals("[576x40 x1, 2304 dark]", label.pages.toString());
        assertEquals(1, label.footers);
    }

    @Test
    public void aRefusedPacketIsSentAgainOnceThenFailsWith402() {
        StandInPrinter mip201 = standIn("MIP20001_W", 1, true, NCartridgeType.W);
        connect(mip201);
        NPrintInfo info = new NPrintInfo(printer, page(576, 40, 4));

        // The 576 x 40 raster alone is 72 x 40 = 2880 bytes, so splitData needs two 2048-byte
        // packets. With refusePackets at 1 the resend lets the print succeed; at 2 it fails with
        // -402, which printProgress and printComplete both report, and no page is recorded.
        mip201.refusePackets = 1;
        assertEquals(0, controller.print(info));
        mip201.refusePackets = 2;
        assertEquals(-402, controller.print(info));
        assertEquals(1, mip201.pages.size());
        assertEquals(List.of("progress 0/1 0", "complete 0", "progress 0/1 -402", "complete -402"), events);
    }

    @Test
    public void refusesWithoutAConnectionOrAPrintablePage() {
        printer = new NPrinter("MEMO1234_W", "74:F0:7D:00:00:01");
        controller = new NPrinterController(context, callback);
        // Both calls run without a connection: -301 for the short page, yet -501 for the 2241-row
        // page, so the image check comes before the connection check.
        assertEquals(-301, controller.print(new NPrintInfo(printer, page(576, 40, 4))));
        assertEquals(-501, controller.print(new NPrintInfo(printer, page(576, 2241, 4))));
        assertEquals(List.of(), events);
    }
}
