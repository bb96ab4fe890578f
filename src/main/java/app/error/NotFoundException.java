/*
 * Checked exception holding only a caller-supplied message, with no cause.
 */
package app.error;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
