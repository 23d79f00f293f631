package com.dalrotix.nemonicsdk.constants;

/**
 * Print quality sent to an MIP201 printer with each page.
 */
public enum NPrintQuality {
    LOW_FAST(0);

    private final int value;

    NPrintQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
