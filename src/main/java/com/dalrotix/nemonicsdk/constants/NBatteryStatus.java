package com.dalrotix.nemonicsdk.constants;

/**
 * Battery state: the charging bit times two plus the low-battery bit.
 */
public enum NBatteryStatus {
    NO_CHARGING(0),
    LOW_NO_CHARGING(1),
    CHARGING(2),
    LOW_CHARGING(3);

    private final int value;

    NBatteryStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
