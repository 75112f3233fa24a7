// Stand-in for Twilio Sync's com.twilio.sync.MapObserver.
package com.twilio.sync;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public abstract class MapObserver {
    public MapObserver() {
    }

    public void onOpened(Map map) {
    }

    public void onCollectionRemoved(EventContext context) {
    }

    public void onErrorOccurred(ErrorInfo errorInfo) {
    }

    public void onItemAdded(EventContext context, Map.Item itemSnapshot) {
    }

    public void onItemUpdated(EventContext context, Map.Item itemSnapshot, @Nullable JSONObject prevItemData) {
    }

    public void onItemRemoved(EventContext context, String itemKey, @Nullable JSONObject prevItemData) {
    }
}
