package app.messages;

/**
 * A widget start received from the sync master: start widget number mediaDuration of region
 * mediaName at the master's tick mediaId.
 */
public class SyncSubWidgetStartEvent {
    private final String eventType;
    private final int priority;
    private final int layoutId;
    private final String mediaName;
    private final int mediaDuration;
    private final long mediaId;

    public SyncSubWidgetStartEvent(String eventType, int priority, int layoutId, String mediaName, int mediaDuration, long mediaId) {
        this.eventType = eventType;
        this.priority = priority;
        this.layoutId = layoutId;
        this.mediaName = mediaName;
        this.mediaDuration = mediaDuration;
        this.mediaId = mediaId;
    }

    /**
     * The schedule id of the layout.
     */
    public int getPriority() {
        return priority;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * The region id.
     */
    public String getMediaName() {
        return mediaName;
    }

    /**
     * The sequence of the widget in its region.
     */
    public int getMediaDuration() {
        return mediaDuration;
    }

    /**
     * The master's tick (uptime in ms) at which to start the widget.
     */
    public long getMediaId() {
        return mediaId;
    }
}
