/*
 * Wraps one public label string, set at construction and left writable.
 */
package app.messages;

public class CheckLeRootCaResultEvent {
    public String label;

    public CheckLeRootCaResultEvent(String label) {
        this.label = label;
    }
}
