// Stand-in for the Twilio Sync service: the shared named maps and the main-looper dispatch.
package com.twilio.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Maps are shared by unique name per application (Context.getApplicationContext()): one set per app process, a
 * fresh one for each Robolectric test.
 */
final class SyncService {
    static final Object LOCK = new Object();
    private static final Object NO_CONTEXT = new Object();
    /** Maps by unique name, per application; guarded by LOCK. */
    private static final WeakHashMap<Object, HashMap<String, Store>> STORES = new WeakHashMap<>();

    private SyncService() {
    }

    /** One shared map: its items in insertion order and the observers of every client that opened it. */
    static final class Store {
        final String sid = sid("MP");
        final String uniqueName;
        final LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
        final List<Registration> registrations = new ArrayList<>();

        Store(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }

    /** An observer a client registered when it opened a map. */
    static final class Registration {
        final SyncClient client;
        final MapObserver observer;
        final Store store;
        /** Cleared by SyncClient.shutdown; queued callbacks of an inactive registration are dropped. */
        volatile boolean active = true;

        Registration(SyncClient client, MapObserver observer, Store store) {
            this.client = client;
            this.observer = observer;
            this.store = store;
        }
    }

    static HashMap<String, Store> stores(Context context) {
        Object key = context == null ? NO_CONTEXT : context.getApplicationContext();
        if (key == null) {
            key = context;
        }
        synchronized (LOCK) {
            HashMap<String, Store> stores = STORES.get(key);
            if (stores == null) {
                stores = new HashMap<>();
                STORES.put(key, stores);
            }
            return stores;
        }
    }

    /** The map with this unique name (created on first use); a null name gives a new unnamed map. Holds LOCK. */
    static Store open(HashMap<String, Store> stores, String uniqueName) {
        if (uniqueName == null) {
            return new Store(null);
        }
        Store store = stores.get(uniqueName);
        if (store == null) {
            store = new Store(uniqueName);
            stores.put(uniqueName, store);
        }
        return store;
    }

    static String sid(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static <T> void success(SuccessListener<T> listener, T result) {
        if (listener != null) {
            post(() -> listener.onSuccess(result));
        }
    }

    static void error(SuccessListener<?> listener, ErrorInfo errorInfo) {
        if (listener != null) {
            post(() -> listener.onError(errorInfo));
        }
    }

    static JSONObject copy(JSONObject data) {
        if (data == null) {
            return null;
        }
        try {
            return new JSONObject(data.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
