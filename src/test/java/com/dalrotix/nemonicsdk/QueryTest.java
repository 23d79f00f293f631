/*
 * Checks the controller's queries against connected StandInPrinter devices. On an MIP201 it checks
 * the name, status, cartridge and battery level. It also checks the four battery statuses that
 * come from the charging and low-power flags, the name a MINI takes from the cartridge it reports,
 * and the error each query returns when nothing is connected.
 */
package com.dalrotix.nemonicsdk;

import static org.junit.Assert.assertEquals;

import com.dalrotix.nemonicsdk.constants.NBatteryStatus;
import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NPrinterStatus;
import com.dalrotix.nemonicsdk.constants.NResultString;

import org.junit.Test;

import standin.StandInPrinter;

public class QueryTest extends PrinterTestBase {

    @Test
    public void mip201AnswersItsNameStatusCartridgeAndBatteryLevel() {
        StandInPrinter mip201 = standIn("MIP20001_L2", 1, true, NCartridgeType.LABEL_2);
        // The flags are set before connecting and are read by the first queries.
        mip201.outOfPaper = true;
        mip201.batteryLevel = 85;
        connect(mip201);

        NResultString name = controller.getPrinterName();
        assertEquals(0, name.getResult());
        assertEquals("MIP20001_L2", name.getValue());
        assertEquals(NPrinterStatus.OUT_OF_PAPER.getValue(), controller.getPrinterStatus());
        assertEquals(NCartridgeType.LABEL_2.getValue(), controller.getCartridgeType());
        assertEquals(85, controller.getBatteryLevel());
    }

    @Test
    public void batteryStatusPairsChargingWithLowPower() {
        StandInPrinter mip201 = standIn("MIP20001_W", 1, true, NCartridgeType.W);
        connect(mip201);
        // The row is the charging flag and the column is the low-power flag, so expected[1][0] is
        // CHARGING.
        NBatteryStatus[][] expected = {
                {NBatteryStatus.NO_CHARGING, NBatteryStatus.LOW_NO_CHARGING},
                {NBatteryStatus.CHARGING, NBatteryStatus.LOW_CHARGING}};
        for (int charging = 0; charging < 2; charging++) {
            for (int low = 0; low < 2; low++) {
                // The flags change between calls on one connection, so each getBatteryStatus has
                // to ask the printer again for the check to pass.
                mip201.charging = charging == 1;
                mip201.lowPower = low == 1;
                assertEquals(expected[charging][low].getValue(), controller.getBatteryStatus());
            }
        }
    }

    @Test
    public void miniStoresTheLabelItReportsAsItsOwnCartridge() {
        StandInPrinter mini = standIn("MINI1234_m1", 1, false, NCartridgeType.M3);
        connect(mini);

        assertEquals(NCartridgeType.M3.getValue(), controller.getCartridgeType());
        // printer is the NPrinter kept by connect. The assertion expects its m1 suffix to have
        // been changed to m3 once cartridge M3 was read.
        assertEquals("MINI1234_m3", printer.getName());
    }

    @Test
    public void queriesNeedAConnectedPrinter() {
        // Built without a callback and never connected: -301 is what each query must return then.
        controller = new NPrinterController(context);
        assertEquals(-301, controller.getPrinterStatus());
        assertEquals(-301, controller.getBatteryStatus());
        assertEquals(-301, controller.getPrinterName().getResult());
    }
}
