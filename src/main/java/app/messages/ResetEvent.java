package app.messages;

/**
 * A layout start received from the sync master: switch to the layout of this sync event at the
 * master's tick (offset).
 */
public class ResetEvent {
    private final String eventType;
    private final int sequence;
    private final int layoutId;
    private final long offset;

    public ResetEvent(String eventType, int sequence, int layoutId, long offset) {
        this.eventType = eventType;
        this.sequence = sequence;
        this.layoutId = layoutId;
        this.offset = offset;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * The schedule id of the layout.
     */
    public int getSequence() {
        return sequence;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * The master's tick (uptime in ms) at which to switch.
     */
    public long getOffset() {
        return offset;
    }
}
