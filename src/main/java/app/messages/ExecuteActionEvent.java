package app.messages;

import action.Action;

/**
 * Holds the Action reference, which cannot be replaced after construction.
 */
public class ExecuteActionEvent {
    private final Action source;

    public ExecuteActionEvent(Action source) {
        this.source = source;
    }

    public Action getSource() {
        return source;
    }
}
