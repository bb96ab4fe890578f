package app.messages;

/**
 * Send the info screen text to the CMS.
 */
public class InfoScreenRequestEvent {
}
