/*
 * Stand-in for Firebase Realtime Database (not served here): told of children added, changed and
 * removed under a location (every existing child counts as added when attached); called on the
 * main thread. Children are ordered by key, so onChildMoved is never called.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
