/*
 * Carries one Action, fixed at construction and returned unchanged by getAction.
 */
package app.messages;

import action.Action;

public class ExecuteActionEvent {
    private final Action action;

    public ExecuteActionEvent(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
