package com.dalrotix.nemonicsdk.constants;

/**
 * Printer models. NEMONIC, NEMONIC_LABEL and NEMONIC_MINI connect over classic Bluetooth,
 * NEMONIC_MIP201 over BLE.
 */
public enum NPrinterType {
    NONE,
    NEMONIC,
    NEMONIC_LABEL,
    NEMONIC_MINI,
    NEMONIC_MIP201,
    NEMONIC_BOARD_PRINTER
}
