// Stand-in for ARCore's UnavailableException: ARCore cannot be used on this device or app.
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {
    public UnavailableException() {
        super();
    }

    public UnavailableException(String message) {
        super(message);
    }
}
