package app.messages;

/**
 * Check, and install if missing, the ISRG Root X1 certificate.
 */
public class CheckLeRootCaEvent {
}
