package app.messages;

/**
 * Take a screenshot and send it to the CMS.
 */
public class ScreenShotRequestEvent {
}
