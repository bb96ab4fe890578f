/*
 * Checked exception holding only a caller-supplied message, with no cause.
 */
package app.error;

public class UnsupportedTypeException extends Exception {
    public UnsupportedTypeException(String message) {
        super(message);
    }
}
