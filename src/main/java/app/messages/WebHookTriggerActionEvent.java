/*
 * Carries a trigger code and a numeric source id as an immutable message, both set once by the
 * two-argument constructor, which the shorter constructor also calls.
 */
package app.messages;

public class WebHookTriggerActionEvent {
    private final String triggerCode;
    private final int sourceId;

    /**
     * A sourceId of 0 is used when none is given.
     */
    public WebHookTriggerActionEvent(String triggerCode) {
        this(triggerCode, 0);
    }

    public int getSourceId() {
        return sourceId;
    }

    public String getTriggerCode() {
        return triggerCode;
    }

    public WebHookTriggerActionEvent(String triggerCode, int sourceId) {
        this.triggerCode = triggerCode;
        this.sourceId = sourceId;
    }
}
