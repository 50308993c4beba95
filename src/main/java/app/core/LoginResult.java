/*
 * An immutable value that carries a login attempt's outcome to its caller; all four fields are set
 * once in the constructor.
 */
package app.core;

/** The outcome of AppHelper.login: success, whether the host did not answer, the error text and the URL to open. */
public final class LoginResult {
    public final boolean success;
    /**
     * Kept apart from success so a caller can tell an unreachable host from a refused login.
     */
    public final boolean networkError;
    public final String message;
    public final String path;

    public LoginResult(boolean success, boolean networkError, String message, String path) {
        this.success = success;
        this.networkError = networkError;
        this.message = message;
        this.path = path;
    }
}
