// Stand-in for Twilio Sync's com.twilio.sync.EventContext.
package com.twilio.sync;

public class EventContext {
    private final boolean local;

    public EventContext(boolean local) {
        this.local = local;
    }

    /** True when the client that receives the event made the change. */
    public boolean isLocal() {
        return local;
    }
}
