package app.messages;

/**
 * The collect interval changed: reschedule the XMDS alarm.
 */
public class XmdsAlarmEvent {
}
