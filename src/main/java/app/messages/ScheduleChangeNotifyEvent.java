/*
 * Bundles three ScheduleItem lists and a fullRefresh flag in public fields; the lists are kept by
 * reference, not copied, so changes to them show on both sides.
 */
package app.messages;

import java.util.ArrayList;

import uk.org.galrivio.player.ScheduleItem;

public class ScheduleChangeNotifyEvent {
    public ArrayList<ScheduleItem> layouts;
    public ArrayList<ScheduleItem> overlays;
    public ArrayList<ScheduleItem> scheduledLayouts;
    public boolean fullRefresh;

    public ScheduleChangeNotifyEvent(ArrayList<ScheduleItem> layouts, ArrayList<ScheduleItem> overlays, ArrayList<ScheduleItem> scheduledLayouts, boolean fullRefresh) {
        this.layouts = layouts;
        this.overlays = overlays;
        this.scheduledLayouts = scheduledLayouts;
        this.fullRefresh = fullRefresh;
    }
}
