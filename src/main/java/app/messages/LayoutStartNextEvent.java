/*
 * Carries a forced flag and a deadline in SystemClock uptime milliseconds.
 */
package app.messages;

import android.os.SystemClock;

public class LayoutStartNextEvent {
    private final boolean forced;
    private final long deadline;

    public LayoutStartNextEvent() {
        this(false, SystemClock.uptimeMillis());
    }

    public long getDeadline() {
        return deadline;
    }

    public boolean isForced() {
        return forced;
    }

    public LayoutStartNextEvent(boolean forced) {
        // The deadline is 500 ms ahead, so an uptime of 10000 gives 10500; the no-argument
        // constructor uses the current uptime and sets forced to false.
        this(forced, SystemClock.uptimeMillis() + 500);
    }

    public LayoutStartNextEvent(boolean forced, long deadline) {
        this.forced = forced;
        this.deadline = deadline;
    }
}
