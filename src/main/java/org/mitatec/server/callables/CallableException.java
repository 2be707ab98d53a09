/*
 * Checked exception for callables; each constructor passes its arguments unchanged to the matching
 * Exception constructor.
 */
package org.mitatec.server.callables;

public class CallableException extends Exception {
    public CallableException() {
        super();
    }

    public CallableException(String message) {
        super(message);
    }

    public CallableException(Throwable cause) {
        super(cause);
    }

    public CallableException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The two flags turn suppression and stack trace capture on or off, as in Throwable.
     */
    public CallableException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
