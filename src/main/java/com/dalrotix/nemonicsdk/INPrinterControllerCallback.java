package com.dalrotix.nemonicsdk;

/**
 * Events of a connected printer, reported by {@link NPrinterController}.
 */
public interface INPrinterControllerCallback {

    /** The link to the printer was lost. */
    public void disconnected();

    /** Page index of total was sent, with its result (0 on success). */
    public void printProgress(int index, int total, int result);

    /** A print job ended with this result. */
    public void printComplete(int result);
}
