package app.messages;

/**
 * The interval is final and fixed at construction.
 */
public class ScreenShotIntervalChangedEvent {
    public final int interval;

    public ScreenShotIntervalChangedEvent(int interval) {
        this.interval = interval;
    }
}
