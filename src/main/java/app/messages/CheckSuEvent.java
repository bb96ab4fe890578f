package app.messages;

/**
 * Check whether root (su) is available.
 */
public class CheckSuEvent {
}
