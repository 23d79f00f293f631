/*
 * Enumerates two transport types coded 0 and 1 and maps each code back to its constant when the
 * enum loads.
 */
package app.settings;

import java.util.HashMap;

public enum TransportType {
	BLE                  (0x0),
	BTC                  (0x1);
	
	public final int code;
	public static final HashMap<Integer,TransportType> byCode = new HashMap<Integer,TransportType>();
    static {
        for (TransportType t : TransportType.values()) {
                byCode.put(t.code, t);
        }
    }	

	TransportType(int i) {
		code = i;
	}
}
