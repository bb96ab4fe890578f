package app.messages;

/**
 * Run the licence check again.
 */
public class LicenceCheckEvent {
}
