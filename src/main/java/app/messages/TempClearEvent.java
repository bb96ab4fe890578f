package app.messages;

/**
 * Clear the temporary (failed media) file entries.
 */
public class TempClearEvent {
}
