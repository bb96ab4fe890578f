/*
 * Checked exception with neither message nor cause; its type alone signals.
 */
package app.error;

public class EmptyDataException extends Exception {
    public EmptyDataException() {
        super();
    }
}
