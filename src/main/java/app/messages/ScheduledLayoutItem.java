package app.messages;

import java.util.UUID;

import org.joda.time.LocalDateTime;

import app.diagnostics.Logger;

public class ScheduledLayoutItem {
    public int layoutId;
    public int duration;
    public boolean downloadRequired;
    public String changeMode;
    public String uuid;
    public LocalDateTime createdAt;
    /**
     * Starts at zero, so an item with no duration is unserviced until something increments it.
     */
    public int playCount;

    public ScheduledLayoutItem(int id, int duration, boolean downloadRequired, String changeMode)
    {
        layoutId = id;
        this.duration = duration;
        this.downloadRequired = downloadRequired;
        this.changeMode  = changeMode;
        // Every instance gets a fresh random id, even when all other fields match.
        uuid = UUID.randomUUID().toString();
        // The duration is measured from construction time, not from when the item first plays.
        createdAt = LocalDateTime.now();
    }

    public boolean isServiced() {
        // Without a duration the item counts as serviced once it has been played
        if (duration == 0) {
            return this.playCount > 0;
        }

        try {
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime end = createdAt.plusSeconds(duration);

            Logger.tag("LayoutChangeAction").debug("Comparing %s with %s", (end.toString()), now.toString());
            return now.isAfter(end);
        } catch (Exception e) {
            Logger.tag("LayoutChangeAction").error("Unable to calculate isServiced, e: %s", e.getMessage());
            return true;
        }
    }
}
