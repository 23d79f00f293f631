/*
 * Routes info and error messages to Android's Log and can format error text first.
 */
package logging;

import android.util.Log;

public abstract class Logger {
	public static int level = 0;

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}
	
	public static void error(String tag, String message) {
		Log.e(tag, "" + message);
	}
	
	/**
	 * A pattern that does not match objs makes String.format throw before anything is logged.
	 */
	public static void error(String tag, String message, Object... objs) {
		Log.e(tag, String.format(message, objs));
	}

}
