package app.messages;

/**
 * The schedule has changed.
 */
public class ScheduleChangedEvent {
}
