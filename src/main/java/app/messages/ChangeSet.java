package app.messages;

import java.util.ArrayList;

import uk.org.galrivio.player.ScheduleItem;

/**
 * The three lists are stored by reference, so later changes made by the caller show through here.
 */
public class ChangeSet {
    public ArrayList<ScheduleItem> added;
    public ArrayList<ScheduleItem> removed;
    public ArrayList<ScheduleItem> unchanged;
    /**
     * Stored as given; the lists are not checked against it.
     */
    public boolean fullRefresh;

    public ChangeSet(ArrayList<ScheduleItem> added, ArrayList<ScheduleItem> removed, ArrayList<ScheduleItem> unchanged, boolean fullRefresh) {
        this.added = added;
        this.removed = removed;
        this.unchanged = unchanged;
        this.fullRefresh = fullRefresh;
    }
}
