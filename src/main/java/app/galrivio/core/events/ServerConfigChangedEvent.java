package app.galrivio.core.events;

/**
 * The CMS address, CMS key or hardware key changed when the preferences were applied.
 */
public class ServerConfigChangedEvent {
}
