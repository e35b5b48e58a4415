/*
 * Stand-in for Firebase Realtime Database (not served here): one in-process database, a tree of
 * values (maps of children; leaves String, Boolean, Long or Double) that starts empty, or from
 * the JSON file named by the system property "devbib.firebase.json" (an object; arrays become
 * children "0", "1", ...). Tree nodes are never changed once made, a write replaces the nodes on
 * its path, so a snapshot simply keeps the node it was given. Listeners hear of changes under
 * their location on the main thread, as with the real database.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String SEED_PROPERTY = "devbib.firebase.json";
    /** What a listener has "seen" before its first event, so the first event always fires. */
    private static final Object UNSEEN = new Object();
    private static FirebaseDatabase instance;

    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private static final class Registration {
        final DatabaseReference ref;
        final Object listener;
        Object seen = UNSEEN;

        Registration(DatabaseReference ref, Object listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
        String file = System.getProperty(SEED_PROPERTY);
        if (file != null && !file.isEmpty()) {
            try {
                String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
                root = ValueMapper.toTree(fromJson(new JSONObject(json)));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(SEED_PROPERTY + ": cannot read " + file, e);
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Query.join("", path));
    }

    /** Accepted; the data lives as long as the process. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Writes each value (null removes) at its absolute path, then tells the listeners concerned. */
    void write(Map<String, Object> values) {
        Map<String, Object> trees = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            trees.put(entry.getKey(), ValueMapper.toTree(entry.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, Object> entry : trees.entrySet()) {
                String path = entry.getKey();
                root = with(root, path.isEmpty() ? new String[0] : path.split("/"), 0, entry.getValue());
            }
            for (Registration registration : registrations) {
                for (String path : trees.keySet()) {
                    if (within(path, registration.ref.path) || within(registration.ref.path, path)) {
                        deliver(registration);
                        break;
                    }
                }
            }
        }
    }

    synchronized void addListener(DatabaseReference ref, Object listener) {
        Registration registration = new Registration(ref, listener);
        registrations.add(registration);
        deliver(registration);
    }

    synchronized void removeListener(String path, Object listener) {
        registrations.removeIf(r -> r.listener == listener && r.ref.path.equals(path));
    }

    void readOnce(DatabaseReference ref, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(ref, read(ref.path));
        post(() -> listener.onDataChange(snapshot));
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Compares what the listener saw last with the value now and posts the events that follow. */
    private void deliver(Registration registration) {
        Object before = registration.seen;
        Object now = read(registration.ref.path);
        registration.seen = now;
        if (Objects.equals(before, now)) {
            return;
        }
        DatabaseReference ref = registration.ref;
        if (registration.listener instanceof ValueEventListener) {
            ValueEventListener listener = (ValueEventListener) registration.listener;
            postTo(registration, () -> listener.onDataChange(new DataSnapshot(ref, now)));
            return;
        }
        ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<String, Object> old = children(before);
        Map<String, Object> current = children(now);
        for (Map.Entry<String, Object> entry : old.entrySet()) {
            if (!current.containsKey(entry.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                postTo(registration, () -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> entry : current.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
            String previousKey = previous;
            if (!old.containsKey(entry.getKey())) {
                postTo(registration, () -> listener.onChildAdded(snapshot, previousKey));
            } else if (!entry.getValue().equals(old.get(entry.getKey()))) {
                postTo(registration, () -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = entry.getKey();
        }
    }

    /** Runs the event on the main thread unless the listener was removed in the meantime. */
    private void postTo(Registration registration, Runnable event) {
        post(() -> {
            synchronized (this) {
                if (!registrations.contains(registration)) {
                    return;
                }
            }
            event.run();
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    /** The node with value set at keys[i..]; copies the maps on the way, drops emptied ones. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(ValueMapper.KEY_ORDER);
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = with(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** True if inner is the location parent or lies under it. */
    private static boolean within(String parent, String inner) {
        return parent.isEmpty() || inner.equals(parent) || inner.startsWith(parent + "/");
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
