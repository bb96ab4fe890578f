package app.messages;

/**
 * A screenshot was asked for from the CMS side (posted alongside ScreenShotRequestEvent).
 */
public class ScreenShotEvent {
}
