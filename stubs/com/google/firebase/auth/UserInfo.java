/*
 * Stand-in for Firebase Authentication (not served here): one identity of a user.
 */
package com.google.firebase.auth;

public interface UserInfo {

    /** "firebase" for the user itself; "password", "google.com" or "facebook.com" for a provider. */
    String getProviderId();
}
