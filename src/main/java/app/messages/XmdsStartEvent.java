package app.messages;

/**
 * Start the XMDS service now (a collection cycle).
 */
public class XmdsStartEvent {
}
