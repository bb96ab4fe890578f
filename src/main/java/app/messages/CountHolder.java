package app.messages;

/**
 * Read-only holder; the count cannot change after construction.
 */
public class CountHolder {
    private int count;

    public CountHolder(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
