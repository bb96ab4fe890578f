package app.messages;

/**
 * The public size stays writable after construction.
 */
public class HeartBeatEvent {
    public int size;

    public HeartBeatEvent(int size) {
        this.size = size;
    }
}
