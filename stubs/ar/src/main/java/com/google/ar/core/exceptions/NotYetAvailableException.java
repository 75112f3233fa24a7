// Stand-in for ARCore's NotYetAvailableException: the requested data is not available yet.
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
    public NotYetAvailableException() {
        super();
    }

    public NotYetAvailableException(String message) {
        super(message);
    }
}
