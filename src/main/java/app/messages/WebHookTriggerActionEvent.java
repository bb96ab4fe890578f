package app.messages;

public class WebHookTriggerActionEvent {
    private final String text;
    private final int sourceId;

    /**
     * A sourceId of 0 is used when none is given.
     */
    public WebHookTriggerActionEvent(String text) {
        this(text, 0);
    }

    public int getSourceId() {
        return sourceId;
    }

    public String getText() {
        return text;
    }

    public WebHookTriggerActionEvent(String text, int sourceId) {
        this.text = text;
        this.sourceId = sourceId;
    }
}
