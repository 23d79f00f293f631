package protocol;

import app.settings.Params;

/**
 * The reply to the command in flight, written by the receiving thread and read by the sender.
 */
public final class ResultHolder {
    public volatile int result = -1;
    public volatile String text = "";
    public volatile Params params = null;
    public volatile boolean received = false;

    public void setResult(int code) {
        result = code;
        received = true;
    }
}
