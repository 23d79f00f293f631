package timer;

import logging.Logger;

public final class TimeoutTimer {
	
	public volatile boolean timedOut = false;
	public volatile boolean cancelled = false;
	public volatile int started = 0;
	
	/**
	 * Starts a new thread per call; set cancelled before timeoutMillis elapse to keep timedOut
	 * false.
	 */
	public final void startTimeout(final int timeoutMillis) {
		timedOut = false;
		cancelled = false;
		final int run = ++started;

		// Flags a timeout after the delay unless cancelled or started again in the meantime
		new Thread(() -> {
			try {
				Thread.sleep(timeoutMillis);
			} catch (InterruptedException ex) {}

			if (!cancelled && run == started) {
				timedOut = true;
				Logger.info("TimerEvent", "timeout");
			}
		}).start();
	}
}
