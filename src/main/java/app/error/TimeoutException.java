/*
 * Checked exception with neither message nor cause; its type alone signals.
 */
package app.error;

public class TimeoutException extends Exception {
    public TimeoutException() {
        super();
    }
}
