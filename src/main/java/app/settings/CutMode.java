/*
 * Enumerates cut modes with integer codes and keeps a static map from each code back to its mode.
 */
package app.settings;

import java.util.HashMap;

public enum CutMode {
	STICKY_ALL_CUT_LABEL_LAST_CUT    (0x0),
	ALL_CUT                          (0x1),	
	LAST_CUT                         (0x2),
	NO_CUT                           (0x3);
	
	public final int code;
	/**
	 * The static block below fills this map, so get with an unlisted code such as 4 returns null.
	 */
	public static final HashMap<Integer,CutMode> byCode = new HashMap<Integer,CutMode>();
    static {
        for (CutMode m : CutMode.values()) {
                byCode.put(m.code, m);
        }
    }	

	CutMode(int i) {
		code = i;
	}
}
