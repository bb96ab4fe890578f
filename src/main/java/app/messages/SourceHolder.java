package app.messages;

import action.Action;

/**
 * Holds the Action reference, which cannot be replaced after construction.
 */
public class SourceHolder {
    private final Action source;

    public SourceHolder(Action source) {
        this.source = source;
    }

    public Action getSource() {
        return source;
    }
}
