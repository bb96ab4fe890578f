/*
 * Carries a widget id, a type string and an order number as a message whose three values are fixed
 * by the constructor and returned unchanged by the getters.
 */
package app.messages;

/**
 * Immutable; id, type and order are fixed at construction.
 */
public class WebHookDurationActionEvent {
    private final int widgetId;
    private final String type;
    private final int order;

    public WebHookDurationActionEvent(int widgetId, String type, int order) {
        this.widgetId = widgetId;
        this.type = type;
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public String getType() {
        return type;
    }
}
