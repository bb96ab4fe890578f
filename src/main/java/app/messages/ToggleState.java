package app.messages;

public class ToggleState {
    private boolean enabled;

    public ToggleState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * With no argument the toggle starts disabled.
     */
    public ToggleState() {
        enabled = false;
    }
}
