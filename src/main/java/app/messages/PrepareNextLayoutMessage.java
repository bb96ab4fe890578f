package app.messages;

/**
 * Prepare the next layout ahead of the change.
 */
public class PrepareNextLayoutMessage {
}
