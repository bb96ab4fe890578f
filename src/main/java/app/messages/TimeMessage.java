/*
 * Wraps one Joda LocalDateTime given at construction and returned by getTime.
 */
package app.messages;

import org.joda.time.LocalDateTime;

public class TimeMessage {
    private LocalDateTime time;

    public TimeMessage(LocalDateTime time) {
        this.time = time;
    }

    public LocalDateTime getTime() {
        return time;
    }
}
