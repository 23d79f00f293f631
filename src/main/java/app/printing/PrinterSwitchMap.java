/*
 * Builds lookup tables once, at class initialisation, that turn an enum constant or a command
 * index into a small case number, so other code can branch on a dense integer. Each table is sized
 * to the values it covers and filled by writing 1, 2, 3 and so on at chosen slots. Slots never
 * written keep 0, which marks a value with no case. Each write sits in its own try, so a
 * NoSuchFieldError for a missing enum constant leaves only that slot at 0 and the rest of the
 * table still gets filled.
 */
package app.printing;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NPrinterType;
import protocol.CommandCodeMapper;
import app.settings.TransportType;
import app.settings.CutMode;

public abstract class PrinterSwitchMap {
    /**
     * The four enum tables are indexed by ordinal(). commandCases is indexed by plain integers
     * below the length of the array that CommandCodeMapper.codeTable(32) returns.
     */
    public static final int[] printerTypeCases;
    public static final int[] transportTypeCases;
    public static final int[] cutModeCases;
    public static final int[] cartridgeTypeCases;
    public static final int[] commandCases;

    static {
        // Slots up to 31 are written below, so the returned array must have at least 32 entries or
        // class initialisation fails with an out-of-bounds error. Slots 0, 1, 3, 5 and 9 are never
        // set and stay 0.
        commandCases = new int[CommandCodeMapper.codeTable(32).length];
        try {
            commandCases[2] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[6] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[7] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[8] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[10] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[11] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[12] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[13] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[14] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[15] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[16] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[17] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[18] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[19] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[20] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[21] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[22] = 17;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[23] = 18;
        } catch (NoSuchFieldError ignored) {
        }
        // Case numbers follow the order of the writes, not the index: slot 26 gets 19, then slot
        // 24 gets 20 and slot 25 gets 21.
        try {
            commandCases[26] = 19;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[24] = 20;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[25] = 21;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[27] = 22;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[28] = 23;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[29] = 24;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[30] = 25;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            commandCases[31] = 26;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // Slot 4 is written last and gets the highest command case, 27.
            commandCases[4] = 27;
        } catch (NoSuchFieldError ignored) {
        }

        // Only the four constants below get cases 1 to 4. Any other constants of this enum keep 0.
        cartridgeTypeCases = new int[NCartridgeType.values().length];
        try {
            cartridgeTypeCases[NCartridgeType.LABEL_1.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cartridgeTypeCases[NCartridgeType.LABEL_2.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cartridgeTypeCases[NCartridgeType.LABEL_3.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cartridgeTypeCases[NCartridgeType.LABEL_4.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        // Cut modes are numbered 1 to 4 in the order they are written here, which need not match
        // their ordinal order.
        cutModeCases = new int[CutMode.values().length];
        try {
            cutModeCases[CutMode.STICKY_ALL_CUT_LABEL_LAST_CUT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cutModeCases[CutMode.ALL_CUT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cutModeCases[CutMode.LAST_CUT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cutModeCases[CutMode.NO_CUT.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        // The two transport types listed get 1 and 2. The length comes from values(), so any
        // further constant would map to 0.
        transportTypeCases = new int[TransportType.values().length];
        try {
            transportTypeCases[TransportType.BTC.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            transportTypeCases[TransportType.BLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        // The five printer types listed, including NONE, get cases 1 to 5 in the order written.
        printerTypeCases = new int[NPrinterType.values().length];
        try {
            printerTypeCases[NPrinterType.NEMONIC.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            printerTypeCases[NPrinterType.NEMONIC_LABEL.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            printerTypeCases[NPrinterType.NEMONIC_MINI.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            printerTypeCases[NPrinterType.NEMONIC_MIP201.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            printerTypeCases[NPrinterType.NONE.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
