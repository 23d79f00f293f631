package app.printing;

import com.dalrotix.nemonicsdk.constants.NCartridgeType;
import com.dalrotix.nemonicsdk.constants.NPrinterType;
import protocol.CommandCodeMapper;
import app.settings.TransportType;
import app.settings.CutMode;

/**
 * Lookup tables indexed by enum ordinal or code index. Each entry holds a 1-based case number, and
 * 0 means the value has no case.
 */
public abstract class PrinterSwitchMap {
    public static final int[] $SwitchMap$com$dalrotix$nemonicsdk$constants$NPrinterType;
    public static final int[] $SwitchMap$model$ConnectionType;
    public static final int[] $SwitchMap$model$CutMode;
    public static final int[] $SwitchMap$com$dalrotix$nemonicsdk$constants$NCartridgeType;
    public static final int[] ordinalMap;

    static {
        // The length follows codeTable(32), and every index written below must stay under it. Only
        // NoSuchFieldError is caught, so an out-of-range index fails class initialisation.
        ordinalMap = new int[CommandCodeMapper.codeTable(32).length];
        try {
            ordinalMap[2] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[6] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[7] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[8] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[10] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[11] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[12] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[13] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[14] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[15] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[16] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[17] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[18] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[19] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[20] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[21] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[22] = 17;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[23] = 18;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // Case numbers are not in index order: index 26 gets 19 before 24 and 25, and index 4
            // gets 27 last. Readers depend on these exact numbers.
            ordinalMap[26] = 19;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[24] = 20;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[25] = 21;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[27] = 22;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[28] = 23;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[29] = 24;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[30] = 25;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[31] = 26;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ordinalMap[4] = 27;
        } catch (NoSuchFieldError ignored) {
        }

        // Entries keyed by ordinal() stay correct if the constants are reordered. A constant
        // missing at runtime throws NoSuchFieldError and leaves its entry at 0.
        $SwitchMap$com$dalrotix$nemonicsdk$constants$NCartridgeType = new int[NCartridgeType.values().length];
        try {
            $SwitchMap$com$dalrotix$nemonicsdk$constants$NCartridgeType[NCartridgeType.LABEL_1.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$dalrotix$nemonicsdk$constants$NCartridgeType[NCartridgeType.LABEL_2.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$dalrotix$nemonicsdk$constants$NCartridgeType[NCartridgeType.LABEL_3.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$dalrotix$nemonicsdk$constants$NCartridgeType[NCartridgeType.LABEL_4.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        // The fixed indices 0 to 3 require CutMode to have at least four constants.
        $SwitchMap$model$CutMode = new int[CutMode.values().length];
        try {
            $SwitchMap$model$CutMode[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // Reading this constant only checks that it exists; if it does not, the entry below
            // stays 0.
            CutMode cutMode = CutMode.STICKY_ALL_CUT_LABEL_LAST_CUT;
            $SwitchMap$model$CutMode[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            CutMode cutMode = CutMode.STICKY_ALL_CUT_LABEL_LAST_CUT;
            $SwitchMap$model$CutMode[2] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            CutMode cutMode = CutMode.STICKY_ALL_CUT_LABEL_LAST_CUT;
            $SwitchMap$model$CutMode[3] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        // The fixed indices require at least two ConnectionType constants. Index 0 maps to case 2
        // and index 1 to case 1.
        $SwitchMap$model$ConnectionType = new int[TransportType.values().length];
        try {
            $SwitchMap$model$ConnectionType[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            TransportType connectionType = TransportType.BLE;
            $SwitchMap$model$ConnectionType[0] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        $SwitchMap$com$dalrotix$nemonicsdk$constants$NPrinterType = new int[NPrinterType.values().length];
        try {
            $SwitchMap$com$dalrotix$nemonicsdk$constants$NPrinterType[NPrinterType.NEMONIC.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$dalrotix$nemonicsdk$constants$NPrinterType[NPrinterType.NEMONIC_LABEL.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$dalrotix$nemonicsdk$constants$NPrinterType[NPrinterType.NEMONIC_MINI.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$dalrotix$nemonicsdk$constants$NPrinterType[NPrinterType.NEMONIC_MIP201.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$dalrotix$nemonicsdk$constants$NPrinterType[NPrinterType.NONE.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
