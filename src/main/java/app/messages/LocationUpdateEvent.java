package app.messages;

/**
 * Send the last known location to the CMS.
 */
public class LocationUpdateEvent {
}
