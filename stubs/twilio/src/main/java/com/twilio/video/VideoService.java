// Stand-in for the Twilio Video service: the registry of rooms and the main-looper dispatch.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Every participant that connects to the same room name joins the same room. Rooms are shared per application
 * (Context.getApplicationContext()): one registry per app process, a fresh one for each Robolectric test.
 */
final class VideoService {
    static final Object LOCK = new Object();
    private static final Object NO_CONTEXT = new Object();
    private static final WeakHashMap<Object, Registry> REGISTRIES = new WeakHashMap<>();

    private VideoService() {
    }

    static Registry registry(Context context) {
        Object key = context == null ? NO_CONTEXT : context.getApplicationContext();
        if (key == null) {
            key = context;
        }
        synchronized (LOCK) {
            Registry registry = REGISTRIES.get(key);
            if (registry == null) {
                registry = new Registry();
                REGISTRIES.put(key, registry);
            }
            return registry;
        }
    }

    /** The connected rooms (one per participant) by room name; guarded by LOCK. */
    static final class Registry {
        private final HashMap<String, List<Room>> rooms = new HashMap<>();
        /** Room sid of each non-empty room name, shared by its participants. */
        private final HashMap<String, String> roomSids = new HashMap<>();

        /** Adds the room and returns the other participants' rooms. */
        List<Room> join(Room room) {
            List<Room> named = rooms.get(room.getName());
            if (named == null) {
                named = new ArrayList<>();
                rooms.put(room.getName(), named);
                roomSids.put(room.getName(), sid("RM"));
            }
            List<Room> others = new ArrayList<>(named);
            named.add(room);
            return others;
        }

        void leave(Room room) {
            List<Room> named = rooms.get(room.getName());
            if (named != null && named.remove(room) && named.isEmpty()) {
                rooms.remove(room.getName());
                roomSids.remove(room.getName());
            }
        }

        String roomSid(String name) {
            return roomSids.get(name);
        }

        /** The other connected participants' rooms of the same name. */
        List<Room> others(Room room) {
            List<Room> result = new ArrayList<>();
            List<Room> named = rooms.get(room.getName());
            if (named != null) {
                for (Room other : named) {
                    if (other != room) {
                        result.add(other);
                    }
                }
            }
            return result;
        }
    }

    static String sid(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    /** Listener calls run on the main looper. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
