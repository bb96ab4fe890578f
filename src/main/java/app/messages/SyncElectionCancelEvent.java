/*
 * Carries one string value, set by its only constructor and read with getValue.
 */
package app.messages;

public class SyncElectionCancelEvent {
    private String value = "";

    public SyncElectionCancelEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
