package com.dalrotix.nemonicsdk.constants;

/**
 * State of the link to a printer, as {@code NPrinterController.getConnectState} reports it.
 */
public enum NConnectState {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    DISCONNECTING(3);

    private final int value;

    NConnectState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
