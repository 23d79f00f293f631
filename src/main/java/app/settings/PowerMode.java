/*
 * Enumerates two power modes with integer codes, plus a static map for finding a mode by its code.
 */
package app.settings;

import java.util.HashMap;

public enum PowerMode {
	SLEEP          (0x1),
	POWER_OFF      (0x2);
	
	public final int code;
	public static final HashMap<Integer,PowerMode> byCode = new HashMap<Integer,PowerMode>();
    static {
        for (PowerMode m : PowerMode.values()) {
                byCode.put(m.code, m);
        }
    }	

	PowerMode(int i) {
		code = i;
	}
}
