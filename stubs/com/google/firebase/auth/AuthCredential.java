/*
 * Stand-in for Firebase Authentication (not served here): a token from Google or Facebook sign-in,
 * made by GoogleAuthProvider or FacebookAuthProvider and handed to signInWithCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String providerId;
    final String token;

    AuthCredential(String providerId, String token) {
        this.providerId = providerId;
        this.token = token;
    }
}
