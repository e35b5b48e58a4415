/*
 * Stand-in for Firebase Authentication (not served here): the result type of a sign-in task.
 * The callers only ask the task whether it succeeded, and read the user from FirebaseAuth.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
