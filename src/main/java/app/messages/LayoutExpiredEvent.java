/*
 * Describes an expired schedule item, keeping its layout id beside the ScheduleItem and reading
 * checksum and overlay flag from that item on each call.
 */
package app.messages;

import uk.org.galrivio.player.ScheduleItem;

public class LayoutExpiredEvent {
    private final int layoutId;
    private final ScheduleItem layout;

    public LayoutExpiredEvent(int layoutId, ScheduleItem layout)
    {
        this.layoutId = layoutId;
        this.layout = layout;
    }

    public String getChecksum() {
        return layout.checksum;
    }

    public ScheduleItem getLayout() {
        return layout;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public boolean hasChecksum()
    {
        // Only the exact string "0" counts as having no checksum.
        return !layout.checksum.equals("0");
    }

    public boolean isOverlay() {
        return layout.overlay;
    }
}
