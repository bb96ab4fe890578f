package app.messages;

/**
 * Purge the stored stats and logs.
 */
public class CleanupEvent {
}
