package app.messages;

/**
 * Clean up the stored logs and stats.
 */
public class HousekeepingEvent {
}
