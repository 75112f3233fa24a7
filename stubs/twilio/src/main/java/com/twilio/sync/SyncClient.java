// Stand-in for Twilio Sync's com.twilio.sync.SyncClient: an in-process client of the shared named maps.
package com.twilio.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncClient {
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DENIED,
        ERROR,
        FATAL_ERROR
    }

    public interface ConnectionStateListener {
        void onConnectionStateChanged(ConnectionState state);
    }

    public static class Properties {
        private Properties() {
        }

        public static Properties defaultProperties() {
            return new Properties();
        }
    }

    private final HashMap<String, SyncService.Store> stores;
    private volatile ConnectionState connectionState = ConnectionState.CONNECTED;
    private volatile ConnectionStateListener connectionStateListener;
    /** Guarded by SyncService.LOCK. */
    private boolean shutDown;
    private final List<SyncService.Registration> registrations = new ArrayList<>();

    private SyncClient(HashMap<String, SyncService.Store> stores) {
        this.stores = stores;
    }

    /**
     * The listener gets the client for a non-empty token (then the connection state listener hears CONNECTED),
     * else an error.
     */
    public static void create(Context context, String token, Properties properties,
            SuccessListener<SyncClient> listener) {
        // Any non-empty token is accepted here without looking at its content. The Twilio service
        // verifies the access token and rejects one it cannot validate.
        if (token == null || token.isEmpty()) {
            SyncService.error(listener, new ErrorInfo(401, ErrorInfo.INVALID_ACCESS_TOKEN, "Invalid Access Token"));
            return;
        }
        // Maps are shared only with other clients in this process whose contexts give the same
        // application context. The Twilio service shares them across devices.
        SyncClient client = new SyncClient(SyncService.stores(context));
        SyncService.success(listener, client);
        SyncService.post(client::reportConnectionState);
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListener = listener;
    }

    /** Opens (or creates) the map with the options' unique name and registers the observer on it. */
    public void openMap(Options options, MapObserver observer, SuccessListener<Map> listener) {
        synchronized (SyncService.LOCK) {
            if (shutDown) {
                SyncService.error(listener, shutDownError());
                return;
            }
            SyncService.Store store = SyncService.open(stores, options.uniqueName);
            Map map = new Map(this, store);
            if (observer != null) {
                SyncService.Registration registration = new SyncService.Registration(this, observer, store);
                store.registrations.add(registration);
                registrations.add(registration);
                SyncService.post(() -> {
                    if (registration.active) {
                        observer.onOpened(map);
                    }
                });
            }
            SyncService.success(listener, map);
        }
    }

    /** Unregisters this client's observers; later calls fail. */
    public void shutdown() {
        synchronized (SyncService.LOCK) {
            shutDown = true;
            for (SyncService.Registration registration : registrations) {
                registration.active = false;
                registration.store.registrations.remove(registration);
            }
            registrations.clear();
        }
        connectionState = ConnectionState.DISCONNECTED;
    }

    /** Caller holds SyncService.LOCK. */
    boolean isShutDown() {
        return shutDown;
    }

    static ErrorInfo shutDownError() {
        return new ErrorInfo(400, ErrorInfo.CLIENT_SHUT_DOWN, "Client is shut down");
    }

    private void reportConnectionState() {
        ConnectionStateListener listener = connectionStateListener;
        if (listener != null && connectionState == ConnectionState.CONNECTED) {
            listener.onConnectionStateChanged(connectionState);
        }
    }
}
