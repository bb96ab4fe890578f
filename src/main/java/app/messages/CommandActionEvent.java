package app.messages;

/**
 * The public field stays writable after construction.
 */
public class CommandActionEvent {
    public String value;

    public CommandActionEvent(String value) {
        this.value = value;
    }
}
