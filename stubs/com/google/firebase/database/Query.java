/*
 * Stand-in for Firebase Realtime Database (not served here): a location in the in-process tree
 * that listeners attach to. Only the unfiltered query (the whole location) is offered.
 */
package com.google.firebase.database;

public class Query {

    final FirebaseDatabase database;
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(new DatabaseReference(database, path), listener);
        return listener;
    }

    /** Hands the current value to the listener once, on the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(new DatabaseReference(database, path), listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(new DatabaseReference(database, path), listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /** Everything is held in the process, so there is nothing to keep synced. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Appends a '/'-separated relative path; keys may not contain '.', '#', '$', '[' or ']'. */
    static String join(String base, String relative) {
        StringBuilder sb = new StringBuilder(base);
        for (String key : relative.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new IllegalArgumentException("Invalid Firebase Database path: " + relative
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(key);
        }
        return sb.toString();
    }
}
