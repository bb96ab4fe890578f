/*
 * Checked exception holding only a caller-supplied message, with no cause.
 */
package app.error;

public class InvalidLayoutException extends Exception {
    public InvalidLayoutException(String message) {
        super(message);
    }
}
