/*
 * Stand-in for Firebase Realtime Database (not served here): the error a listener or completion
 * listener gets. The in-process database never fails, so it only exists for those signatures.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
