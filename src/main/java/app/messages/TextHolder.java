package app.messages;

/**
 * Read-only holder; the text cannot change after construction.
 */
public class TextHolder {
    private String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
