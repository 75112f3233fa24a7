// Stand-in for Twilio Sync's com.twilio.sync.SuccessListener.
package com.twilio.sync;

public abstract class SuccessListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
