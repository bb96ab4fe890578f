package app.messages;

public class XmrReconfigureEvent {
    private boolean enabled;

    public XmrReconfigureEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * With no argument the toggle starts disabled.
     */
    public XmrReconfigureEvent() {
        enabled = false;
    }
}
