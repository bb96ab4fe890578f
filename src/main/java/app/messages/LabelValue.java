package app.messages;

/**
 * The public label stays writable after construction.
 */
public class LabelValue {
    public String label;

    public LabelValue(String label) {
        this.label = label;
    }
}
