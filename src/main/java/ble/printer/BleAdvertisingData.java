/*
 * Decodes a raw BLE advertising payload into an NPrinter by walking its length-type-value
 * structures. The complete local name field gives the printer name. The last manufacturer-specific
 * field of six or more bytes gives a MAC address from its first six bytes and a printer type from
 * any bytes after them. Null or too-short input, or a payload without usable manufacturer data,
 * only logs an error and leaves the printer's fields partly or wholly unset.
 */
package ble.printer;

import com.dalrotix.nemonicsdk.NPrinter;
import com.dalrotix.nemonicsdk.constants.NPrinterType;

import java.nio.charset.StandardCharsets;

import logging.Logger;

/** BLE 광고 패킷 디코딩 */
public final class BleAdvertisingData {
    /** 디코딩된 프린터 정보 */
    public final NPrinter printer = new NPrinter();

    /**
     * 바이트 배열로 프린터를 디코딩하는 생성자
     * @param data 광고 데이터 바이트 배열
     */
    public BleAdvertisingData(byte[] data) { setData(data); }

    /**
     * 데이터 세팅
     * @param data 광고 데이터 바이트 배열
     */
    public final void setData(byte[] data) {
        if (data == null) { Logger.error("BleAdvertisingData", "setData end data is null"); return; }
        if (data.length < 2) { Logger.error("BleAdvertisingData", "setData end data length is lower than 2"); return; }

        String name = "";
        byte[] customValue = null;

        // decoding advertising data
        int i = 0;
        while (i < data.length) {
            // Each structure's length byte counts the type byte plus the value; masking reads it
            // as 0 to 255.
            int fieldLength = data[i] & 0xff;
            // A zero length marks the end of the meaningful data, so the rest is ignored.
            if (fieldLength == 0) break;
            // Parsing stops at a field that runs past the data. For example, length 5 at i = 10
            // needs data.length of 16 or more.
            if (i + fieldLength + 1 > data.length) break;

            int fieldType = data[i + 1] & 0xff;

            switch (fieldType) {
                case 0xff : // Manufacturer specific data
                    byte[] msData;
                    // Value length excludes the type byte; manufacturer data shorter than six
                    // bytes is skipped, and a later qualifying field overwrites an earlier one.
                    if (fieldLength - 1 >= 6) {
                        msData = new byte[fieldLength - 1];
                        System.arraycopy(data, i + 2, msData, 0, fieldLength - 1);
                        customValue = msData;
                    }
                    break;
                case 9: // Complete Local Name
                    // A length of 1 gives an empty name.
                    byte[] nameData = new byte[fieldLength - 1];
                    System.arraycopy(data, i + 2, nameData, 0, fieldLength - 1);
                    name = new String(nameData, StandardCharsets.US_ASCII);
                    printer.setName(name);
                    break;
            }

            // Skips the length byte plus fieldLength bytes, e.g. length 5 at i = 10 moves to i =
            // 16.
            i += fieldLength + 1;
        }

        if (customValue == null) {
            Logger.error("BleAdvertisingData", "setData end customValue is null");
            return;
        }

        if (customValue.length >= 6) {
            String macString = "";
            for (int i1 = 0; i1 < 6; i1++) {
                // Formatter prints a negative byte as its unsigned value, so each byte is always
                // two hex digits, e.g. 0x0a, 0xb3 becomes "0A:B3:..." after upper-casing.
                macString += String.format("%02x", customValue[i1]);
                if (i1 < 5) macString += ":";
            }
            macString = macString.toUpperCase();
            printer.setMacAddress(macString);
        }
        if (customValue.length > 6) {
            // Bytes after the MAC are read as ASCII; only the exact text "01" maps to
            // NEMONIC_MIP201, e.g. an 8-byte value ending in '0','1', and anything else maps to
            // NONE.
            byte[] deviceTypeData = new byte[customValue.length - 6];
            System.arraycopy(customValue, 6, deviceTypeData, 0, customValue.length - 6);
            String deviceTypeString = new String(deviceTypeData, StandardCharsets.US_ASCII);
            NPrinterType type;
            if (deviceTypeString.equals("01")) {
                type = NPrinterType.NEMONIC_MIP201;
            } else {
                type = NPrinterType.NONE;
            }
            printer.setType(type);
        }
    }
}
