package app.messages;

/**
 * A widget start received from the sync master: start widget number sequence of region
 * regionId at the master's tick.
 */
public class SyncSubWidgetStartEvent {
    private final String eventType;
    private final int scheduleId;
    private final int layoutId;
    private final String regionId;
    private final int sequence;
    private final long tick;

    public SyncSubWidgetStartEvent(String eventType, int scheduleId, int layoutId, String regionId, int sequence, long tick) {
        this.eventType = eventType;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.sequence = sequence;
        this.tick = tick;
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
     * The region id.
     */
    public String getRegionId() {
        return regionId;
    }

    /**
     * The sequence of the widget in its region.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * The master's tick (uptime in ms) at which to start the widget.
     */
    public long getTick() {
        return tick;
    }
}
