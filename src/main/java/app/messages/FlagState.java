package app.messages;

public class FlagState {
    private boolean enabled;

    /**
     * With no argument the flag starts disabled.
     */
    public FlagState() {
        enabled = false;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public FlagState(boolean enabled) {
        this.enabled = enabled;
    }
}
