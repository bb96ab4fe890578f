/*
 * Wraps one public text string, set at construction and left writable.
 */
package app.messages;

public class CheckSuResultEvent {
    public String text;

    public CheckSuResultEvent(String text) {
        this.text = text;
    }
}
