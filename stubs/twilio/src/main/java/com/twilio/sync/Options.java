// Stand-in for Twilio Sync's com.twilio.sync.Options (open-or-create by unique name).
package com.twilio.sync;

public class Options {
    String uniqueName;

    public Options() {
    }

    public Options withUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
        return this;
    }
}
