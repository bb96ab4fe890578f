package app.messages;

import java.util.UUID;

import org.joda.time.LocalDateTime;

import app.diagnostics.Logger;

public class ScheduledLayoutItem {
    public int scheduleId;
    public int offset;
    public boolean active;
    public String label;
    public String uuid;
    public LocalDateTime createdAt;
    /**
     * Starts at zero, so an item with no offset is unserviced until something increments it.
     */
    public int playCount;

    public ScheduledLayoutItem(int id, int offset, boolean active, String label)
    {
        scheduleId = id;
        this.offset = offset;
        this.active = active;
        this.label  = label;
        // Every instance gets a fresh random id, even when all other fields match.
        uuid = UUID.randomUUID().toString();
        // The offset is measured from construction time, not from when the item first plays.
        createdAt = LocalDateTime.now();
    }

    public boolean isServiced() {
        // Without an offset the item counts as serviced once it has been played
        if (offset == 0) {
            return this.playCount > 0;
        }

        try {
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime end = createdAt.plusSeconds(offset);

            Logger.tag("LayoutChangeAction").debug("Comparing %s with %s", (end.toString()), now.toString());
            return now.isAfter(end);
        } catch (Exception e) {
            Logger.tag("LayoutChangeAction").error("Unable to calculate isServiced, e: %s", e.getMessage());
            return true;
        }
    }
}
