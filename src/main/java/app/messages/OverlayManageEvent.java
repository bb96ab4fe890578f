package app.messages;

/**
 * The overlays may be out of date: stop the old ones and start the new ones.
 */
public class OverlayManageEvent {
}
