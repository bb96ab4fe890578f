/*
 * Checked exception holding only a caller-supplied message, with no cause.
 */
package app.error;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
