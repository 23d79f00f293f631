package timer;

import logging.Logger;

public final class TimeoutTimer {
	
	public boolean timedOut = false;
	public boolean cancelled = false;
	
	/**
	 * Starts a new thread per call; set cancelled before timeoutMillis elapse to keep timedOut
	 * false.
	 */
	public final void startTimeout(final int timeoutMillis) {
		int logLevel = Logger.level;
		timedOut = false;
		cancelled = false;

		// Flags a timeout after the delay unless cancelled in the meantime
		new Thread(() -> {
			try {
				Thread.sleep(timeoutMillis);
			} catch (InterruptedException ex) {}

			if (!cancelled) {
				timedOut = true;
				Logger.info("TimerEvent", "timeout");
			}
		}).start();
	}
}
