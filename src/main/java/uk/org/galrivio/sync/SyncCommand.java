package uk.org.galrivio.sync;

/**
 * A command for the controller thread's queue, such as "TERM".
 */
public class SyncCommand {
    String command;
}
