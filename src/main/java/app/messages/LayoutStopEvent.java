package app.messages;

/**
 * A request to stop the current layout.
 */
public class LayoutStopEvent {
}
