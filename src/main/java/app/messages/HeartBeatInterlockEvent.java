package app.messages;

/**
 * Check that the heartbeat is still running.
 */
public class HeartBeatInterlockEvent {
}
