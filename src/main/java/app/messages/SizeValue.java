package app.messages;

/**
 * The public size stays writable after construction.
 */
public class SizeValue {
    public int size;

    public SizeValue(int size) {
        this.size = size;
    }
}
