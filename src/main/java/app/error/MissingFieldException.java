/*
 * Checked exception with neither message nor cause; its type alone signals.
 */
package app.error;

public class MissingFieldException extends Exception {
    public MissingFieldException() {
        super();
    }
}
