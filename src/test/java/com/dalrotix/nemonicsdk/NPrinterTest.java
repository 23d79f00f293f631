/*
 * Checks NPrinter's rules, which all start from its name and MAC address: which names each printer
 * type accepts, how the address is normalised and compared, how the type follows the cartridge
 * suffix after the last underscore, and how long a print may take per type.
 */
package com.dalrotix.nemonicsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NPrinterType;

import org.junit.Test;

public class NPrinterTest {

    @Test
    public void nameRulesDependOnTheType() {
        // Surrounding spaces are accepted, and a 12-character prefix passes for any type but a
        // 13-character one only for the MIP201; three characters are too few, and the m suffixes
        // are refused for the MIP201.
        assertTrue(NPrinter.checkName(NPrinterType.NONE, " ABCDEFGHIJKL_L8 "));
        assertFalse(NPrinter.checkName(NPrinterType.NONE, "ABCDEFGHIJKLM_W"));
        assertTrue(NPrinter.checkName(NPrinterType.NEMONIC_MIP201, "ABCDEFGHIJKLM_W"));
        assertTrue(NPrinter.checkName(NPrinterType.NEMONIC, "ABCD_m1"));
        assertFalse(NPrinter.checkName(NPrinterType.NEMONIC_MIP201, "ABCD_m1"));
        assertFalse(NPrinter.checkName(NPrinterType.NONE, "ABC_W"));
        assertFalse(NPrinter.checkName(NPrinterType.NONE, "ABCD_L9"));
    }

    @Test
    public void macAddressesAreCheckedAndValidPrintersAreOurs() {
        NPrinter printer = new NPrinter("MEMO_W", "74:f0:7d:0a:0b:0c");
        // Lowercase hex is uppercased, and setMacAddress refuses an address written with dashes.
        assertEquals("74:F0:7D:0A:0B:0C", printer.getMacAddress());
        assertTrue(printer.isValid());
        assertFalse(printer.setMacAddress("74-F0-7D-0A-0B-0D"));
        // Equality and hashCode follow the MAC address alone, so a different name still compares
        // equal.
        assertEquals(new NPrinter("OTHER_Y", "74:F0:7D:0A:0B:0C"), printer);
        assertEquals(new NPrinter("OTHER_Y", "74:F0:7D:0A:0B:0C").hashCode(), printer.hashCode());
        // A different first three address bytes, or a name without a cartridge suffix, makes the
        // printer invalid.
        assertFalse(new NPrinter("MEMO_W", "00:11:22:33:44:55").isValid());
        assertFalse(new NPrinter("MEMO", "74:F0:7D:0A:0B:0C").isValid());
    }

    @Test
    public void typeFollowsTheCartridgeUnlessSetToMip201() {
        assertEquals(NPrinterType.NEMONIC_MINI, new NPrinter("ABCD_m2", "").getType());
        assertEquals(NPrinterType.NEMONIC_LABEL, new NPrinter("ABCD_L2", "").getType());
        NPrinter printer = new NPrinter("ABCD_?", "");
        assertEquals(NPrinterType.NEMONIC, printer.getType());
        assertFalse(printer.hasValidCartridge());
        // Only NEMONIC_MIP201 overrides the name-derived type; asking for NEMONIC_LABEL on a name
        // without a valid cartridge falls back to NEMONIC.
        printer.setType(NPrinterType.NEMONIC_MIP201);
        assertEquals(NPrinterType.NEMONIC_MIP201, printer.getType());
        printer.setType(NPrinterType.NEMONIC_LABEL);
        assertEquals(NPrinterType.NEMONIC, printer.getType());
        assertEquals(NPrinterType.NONE, new NPrinter().getType());
    }

    @Test
    public void cartridgeChangeRenamesTheSuffixOnly() {
        // Only the text after the last underscore changes, so AB_CD_L1 becomes AB_CD_W and is then
        // sticky.
        NPrinter printer = new NPrinter("AB_CD_L1", "");
        printer.setCartridgeType(NCartridgeType.W);
        assertEquals("AB_CD_W", printer.getName());
        assertTrue(printer.isSticky());
        NPrinter mini = new NPrinter("MINI_m1", "");
        // A mini keeps its m form: LABEL_2 renames MINI_m1 to MINI_m2, and getOriginCartridgeType
        // gives 9, the value of LABEL_2.
        mini.setCartridgeType(NCartridgeType.LABEL_2);
        assertEquals("MINI_m2", mini.getName());
        assertEquals(NCartridgeType.LABEL_2.getValue(), mini.getOriginCartridgeType());
        NPrinter plain = new NPrinter("PLAIN", "");
        // A name with no underscore stays as it is when the cartridge changes.
        plain.setCartridgeType(NCartridgeType.W);
        assertEquals("PLAIN", plain.getName());
    }

    @Test
    public void waitTimeDependsOnTheType() {
        // For the same arguments, 1000 and 2, the wait grows from the memo's 10800 to the mini's
        // 18200 and the MIP201's 34400; a printer of type NONE gets 0.
        assertEquals(10800, new NPrinter("ABCD_W", "").getWaitTimeForPrint(1000, 2));
        assertEquals(18200, new NPrinter("ABCD_m1", "").getWaitTimeForPrint(1000, 2));
        NPrinter mip201 = new NPrinter(NPrinterType.NEMONIC_MIP201, "ABCD_W", "");
        assertEquals(34400, mip201.getWaitTimeForPrint(1000, 2));
        assertEquals(0, new NPrinter().getWaitTimeForPrint(1000, 2));
    }
}
