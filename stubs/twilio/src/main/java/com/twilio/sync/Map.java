// Stand-in for Twilio Sync's com.twilio.sync.Map: one client's handle on a shared named map.
package com.twilio.sync;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Map {
    public static class Item {
        private final String key;
        private final JSONObject data;

        public Item(String key, JSONObject data) {
            this.key = key;
            this.data = data;
        }

        public String getKey() {
            return key;
        }

        public JSONObject getData() {
            return data;
        }
    }

    public static class QueryOptions {
        int pageSize = 50;

        QueryOptions() {
        }

        public QueryOptions withPageSize(int pageSize) {
            this.pageSize = Math.max(1, pageSize);
            return this;
        }
    }

    private final SyncClient client;
    private final SyncService.Store store;

    Map(SyncClient client, SyncService.Store store) {
        this.client = client;
        this.store = store;
    }

    public String getSid() {
        return store.sid;
    }

    public String getUniqueName() {
        return store.uniqueName;
    }

    public QueryOptions queryOptions() {
        return new QueryOptions();
    }

    /** The first page of the items in insertion order. */
    public void queryItems(QueryOptions queryOptions, SuccessListener<MapPaginator> listener) {
        synchronized (SyncService.LOCK) {
            if (client.isShutDown()) {
                SyncService.error(listener, SyncClient.shutDownError());
                return;
            }
            // Items are listed in insertion order here, while Twilio Sync lists map items sorted
            // by key.
            List<Item> items = new ArrayList<>();
            for (java.util.Map.Entry<String, JSONObject> entry : store.items.entrySet()) {
                items.add(new Item(entry.getKey(), SyncService.copy(entry.getValue())));
            }
            SyncService.success(listener, new MapPaginator(items, 0, queryOptions.pageSize));
        }
    }

    /** Adds or replaces the item; every open observer hears onItemAdded or onItemUpdated. */
    public void setItem(String key, JSONObject data, SuccessListener<Item> listener) {
        if (key == null || data == null) {
            SyncService.error(listener, new ErrorInfo(400, ErrorInfo.INVALID_PARAMETER, "Key and data are required"));
            return;
        }
        JSONObject value = SyncService.copy(data);
        synchronized (SyncService.LOCK) {
            if (client.isShutDown()) {
                SyncService.error(listener, SyncClient.shutDownError());
                return;
            }
            JSONObject previous = store.items.put(key, value);
            for (SyncService.Registration registration : store.registrations) {
                EventContext context = new EventContext(registration.client == client);
                Item item = new Item(key, SyncService.copy(value));
                JSONObject previousData = SyncService.copy(previous);
                SyncService.post(() -> {
                    if (!registration.active) {
                        return;
                    }
                    if (previousData == null) {
                        registration.observer.onItemAdded(context, item);
                    } else {
                        registration.observer.onItemUpdated(context, item, previousData);
                    }
                });
            }
            SyncService.success(listener, new Item(key, SyncService.copy(value)));
        }
    }

    /** Removes the item; every open observer hears onItemRemoved. An unknown key is an error. */
    public void removeItem(String key, SuccessListener<Void> listener) {
        synchronized (SyncService.LOCK) {
            if (client.isShutDown()) {
                SyncService.error(listener, SyncClient.shutDownError());
                return;
            }
            JSONObject previous = store.items.remove(key);
            if (previous == null) {
                SyncService.error(listener, new ErrorInfo(404, ErrorInfo.ITEM_NOT_FOUND, "Item not found: " + key));
                return;
            }
            for (SyncService.Registration registration : store.registrations) {
                EventContext context = new EventContext(registration.client == client);
                JSONObject previousData = SyncService.copy(previous);
                SyncService.post(() -> {
                    if (registration.active) {
                        registration.observer.onItemRemoved(context, key, previousData);
                    }
                });
            }
            SyncService.success(listener, null);
        }
    }
}
