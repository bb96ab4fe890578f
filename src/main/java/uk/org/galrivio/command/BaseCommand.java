package uk.org.galrivio.command;

/**
 * A device-specific command handler.
 */
public abstract class BaseCommand {
    /**
     * Execute the command, returning whether the device reported success.
     */
    public abstract boolean executeCommand(Command command) throws Exception;
}
