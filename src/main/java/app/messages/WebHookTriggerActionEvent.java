package app.messages;

public class WebHookTriggerActionEvent {
    private final String text;
    private final int duration;

    /**
     * A duration of 0 is used when none is given.
     */
    public WebHookTriggerActionEvent(String text) {
        this(text, 0);
    }

    public int getDuration() {
        return duration;
    }

    public String getText() {
        return text;
    }

    public WebHookTriggerActionEvent(String text, int duration) {
        this.text = text;
        this.duration = duration;
    }
}
