package app.messages;

/**
 * Read-only holder; the layout id cannot change after construction.
 */
public class LayoutModifiedEvent {
    private int layoutId;

    public LayoutModifiedEvent(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }
}
