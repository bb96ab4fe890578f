package app.messages;

/**
 * The downloads have completed: overrides waiting for their files may now be scheduled.
 */
public class DeactivateOverridesEvent {
}
