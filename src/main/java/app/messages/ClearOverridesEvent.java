package app.messages;

/**
 * Drop all layout overrides and return to the normal schedule.
 */
public class ClearOverridesEvent {
}
