package app.messages;

/**
 * The public text stays writable after construction.
 */
public class TextMessage {
    public String text;

    public TextMessage(String text) {
        this.text = text;
    }
}
