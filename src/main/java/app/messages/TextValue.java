package app.messages;

/**
 * The public field stays writable after construction.
 */
public class TextValue {
    public String value;

    public TextValue(String value) {
        this.value = value;
    }
}
