/*
 * Checked exception that can carry an optional message, so any method that throws it must catch or
 * declare it.
 */
package app.error;

public class SecureVpnException extends Exception {

    private static final long serialVersionUID = 1L;

    public SecureVpnException() {
        super();
    }

    public SecureVpnException(String message) {
        super(message);
    }
}
