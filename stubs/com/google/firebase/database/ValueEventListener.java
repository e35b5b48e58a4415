/*
 * Stand-in for Firebase Realtime Database (not served here): told the value at a location, once
 * when attached and again whenever it changes; called on the main thread.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
