package com.dalrotix.nemonicsdk.constants;

/**
 * Printer status. OK is 0; the errors are positive, apart from the SDK's negative error codes.
 */
public enum NPrinterStatus {
    OK(0),
    COVER_OPENED(1),
    OUT_OF_PAPER(2),
    PAPER_JAM(3),
    OVERHEAT(4);

    private final int value;

    NPrinterStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
