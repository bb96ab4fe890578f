/*
 * Wraps one public, writable ScheduleItem given at construction.
 */
package app.messages;

import uk.org.galrivio.player.ScheduleItem;

public class ScheduleDefaultChangeNotifyEvent {
    public ScheduleItem widget;

    public ScheduleDefaultChangeNotifyEvent(ScheduleItem widget) {
        this.widget = widget;
    }
}
