package app.messages;

/**
 * The public interval stays writable after construction.
 */
public class HeartBeatEvent {
    public int interval;

    public HeartBeatEvent(int interval) {
        this.interval = interval;
    }
}
