package app.messages;

/**
 * A layout start received from the sync master: switch to the layout of this sync event at the
 * master's tick.
 */
public class ResetEvent {
    private final String eventType;
    private final int scheduleId;
    private final int layoutId;
    private final long tick;

    public ResetEvent(String eventType, int scheduleId, int layoutId, long tick) {
        this.eventType = eventType;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.tick = tick;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * The schedule id of the layout.
     */
    public int getScheduleId() {
        return scheduleId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * The master's tick (uptime in ms) at which to switch.
     */
    public long getTick() {
        return tick;
    }
}
