/*
 * Carries an enabled flag; the no-argument constructor leaves it false.
 */
package app.messages;

public class ScheduleUpdateEvent {
    private boolean enabled;

    public ScheduleUpdateEvent() {
        enabled = false;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public ScheduleUpdateEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
