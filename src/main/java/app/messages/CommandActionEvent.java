package app.messages;

/**
 * The public command code stays writable after construction.
 */
public class CommandActionEvent {
    public String commandCode;

    public CommandActionEvent(String commandCode) {
        this.commandCode = commandCode;
    }
}
