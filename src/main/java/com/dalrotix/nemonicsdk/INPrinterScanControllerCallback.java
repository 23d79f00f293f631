package com.dalrotix.nemonicsdk;

/**
 * Printers found by {@link NPrinterScanController}.
 */
public interface INPrinterScanControllerCallback {

    /** A valid printer was found; each is reported once per scan. */
    public void deviceFound(NPrinter printer);
}
