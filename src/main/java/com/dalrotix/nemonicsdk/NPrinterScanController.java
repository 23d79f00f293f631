/*
 * Runs two device searches, a scanner and a discovery object, each built with this controller as
 * its listener. Each valid printer is passed to the callback once per scan. startScan clears the
 * record of seen MAC addresses before starting, so printers found in an earlier scan are reported
 * again. Printers of type NEMONIC_MIP201 are dropped below Android API level 26.
 */
package com.dalrotix.nemonicsdk;

import android.content.Context;
import android.os.Build;

import ble.printer.BleController;
import ble.printer.BtcController;
import ble.printer.DeviceScanListener;

import com.dalrotix.nemonicsdk.constants.NPrinterType;

import logging.Logger;

import java.util.HashMap;

public class NPrinterScanController implements DeviceScanListener {

    public INPrinterScanControllerCallback callback = null;

    public BleController scanner;

    public BtcController discovery;

    public final HashMap<String, NPrinter> foundPrinters;

    public NPrinterScanController(Context context, INPrinterScanControllerCallback callback){
        foundPrinters = new HashMap<>();
        this.callback = callback;
        scanner = new BleController(context, this);
        discovery = new BtcController(context, this);
    }

    @Override
    public void deviceFound(NPrinter printer) {
        if(printer.getType() == NPrinterType.NEMONIC_MIP201){
            if(Build.VERSION.SDK_INT < 26){
                return;
            }
        }
        // Because of short-circuit order, a printer is recorded in foundPrinters only when a
        // callback exists and the printer is valid. A repeat of a known MAC is ignored without
        // logging.
        if(callback != null && printer.isValid() && addIfNewPrinter(printer)){
            callback.deviceFound(printer);
        }else{
            if(callback == null){
                Logger.error("NPrinterScanController", "deviceFound callback is null");
            }
            else if(!printer.isValid()){
                Logger.error("NPrinterScanController", "deviceFound printer is invalid");
            }
        }

    }

    /**
     * Returns -503 when there is no callback. Discovery starts only when the scanner returns 0;
     * otherwise the scanner's code is returned.
     */
    public int startScan(){
        if(callback == null){
            return -503;
        }

        foundPrinters.clear();

        int result = scanner.startScan();
        if (result == 0) {
            result = discovery.startDiscovery();
        }

        return result;
    }

    public void stopScan(){
            scanner.stopScan();
            discovery.stopDiscovery();
    }

    /**
     * Reflects only the scanner's flag, not the discovery state.
     */
    public boolean isInScan(){
        return scanner.scanning;
    }

    /**
     * Keys on the upper-cased MAC that NPrinter stores, so each address is reported at most once
     * per scan.
     */
    public final boolean addIfNewPrinter(NPrinter printer) {
        String mac = printer.getMacAddress();

        if (!foundPrinters.containsKey(mac)) {
            foundPrinters.put(mac, printer);
            return true; // This is a new printer.
        }
        return false; // This printer had already been added.
    }

}
