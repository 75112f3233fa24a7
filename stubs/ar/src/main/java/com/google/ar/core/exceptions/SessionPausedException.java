// Stand-in for ARCore's SessionPausedException: the operation needs a resumed session.
package com.google.ar.core.exceptions;

public class SessionPausedException extends IllegalStateException {
    public SessionPausedException() {
        super();
    }

    public SessionPausedException(String message) {
        super(message);
    }
}
