package app.messages;

/**
 * Read-only holder; visibility cannot change after construction.
 */
public class VisibilityFlag {
    private boolean visible;

    public VisibilityFlag(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }
}
