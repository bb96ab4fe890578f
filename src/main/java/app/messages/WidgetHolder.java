package app.messages;

import uk.org.galrivio.player.ScheduleItem;

/**
 * The public widget stays replaceable after construction.
 */
public class WidgetHolder {
    public ScheduleItem widget;

    public WidgetHolder(ScheduleItem widget) {
        this.widget = widget;
    }
}
