/*
 * Records one layout or widget start or end, stamped with the local time at construction. The type
 * and tracked flag are fixed then. Name, schedule id and layout id are filled in later by
 * setStartDetails, or by setRegionDetails, which also sets the region id.
 */
package app.messages;

import org.joda.time.LocalDateTime;

public class LayoutEvent {

    private final String eventType;
    private final LocalDateTime createdAt;
    private final boolean tracked;
    private String name;
    private int scheduleId;
    private int layoutId;
    private String regionId;

    /**
     * Type strings for layout and widget start and end, usable as the eventType argument.
     */
    public static String layoutStartType = "layout_start";
    public static String layoutEndType = "layout_end";
    public static String widgetStartType = "widget_start";
    public static String widgetEndType = "widget_end";

    public LayoutEvent(final String eventType, final boolean tracked) {
        this.createdAt = LocalDateTime.now();
        this.eventType = eventType;
        this.tracked = tracked;
    }

    /**
     * Stays 0 until one of the detail setters runs, as does scheduleId.
     */
    public int getLayoutId() {
        return layoutId;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public LocalDateTime getCreatedAt() {
        return this.createdAt;
    }

    public String getEventType() {
        return this.eventType;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Null unless setRegionDetails was called; setStartDetails leaves it unchanged.
     */
    public String getRegionId() {
        return regionId;
    }

    public boolean getTracked() {
        return tracked;
    }

    public void setStartDetails(final String name, final int scheduleId, final int layoutId) {
        this.name = name;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
    }

    public void setRegionDetails(final String name, final int scheduleId, final int layoutId, final String regionId) {
        this.name = name;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.regionId = regionId;
    }
}
