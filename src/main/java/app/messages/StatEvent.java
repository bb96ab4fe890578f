package app.messages;

import org.joda.time.LocalDateTime;

/**
 * The start or end of a tagged event, recorded as an engagement on the stat records open at the
 * time. Timestamped when constructed.
 */
public class StatEvent {
    private final String tag;
    private final boolean start;
    private final LocalDateTime createdAt;

    public StatEvent(String tag, boolean start) {
        this.tag = tag;
        this.start = start;
        this.createdAt = LocalDateTime.now();
    }

    public String getTag() {
        return tag;
    }

    public boolean isStart() {
        return start;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }
}
