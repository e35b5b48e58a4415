/*
 * Stand-in for Firebase Authentication (not served here): makes a credential from a Google ID
 * token (or, lacking one, an access token).
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken != null ? idToken : accessToken);
    }
}
