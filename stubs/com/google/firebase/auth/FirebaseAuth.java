/*
 * Stand-in for Firebase Authentication (not served here): e-mail/password accounts and
 * credential users held in the process, one current user. Tasks are real play-services tasks,
 * already complete, so their listeners run on the main thread. A Google ID token (a JWT) gives
 * the user its subject, e-mail and name; any other token only an id derived from it.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    /** E-mail accounts by lower-cased address, credential users by uid. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, FirebaseUser> credentialUsers = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Makes the account and signs it in; the address must be well formed, new, the password 6+. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return failure("The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) {
            return failure("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        String key = email.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return failure("The email address is already in use by another account.");
        }
        FirebaseUser user = new FirebaseUser(newUid(key), "password", email, null, false);
        user.password = password;
        accounts.put(key, user);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
        if (user == null) {
            return failure("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (!user.password.equals(password)) {
            return failure("The password is invalid or the user does not have a password.");
        }
        return signedIn(user);
    }

    /** Signs in the user the credential names, made on its first use. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty()) {
            return failure("The supplied auth credential is malformed or has expired.");
        }
        JSONObject claims = claims(credential.token);
        String subject = claims.optString("sub", credential.token);
        String email = claims.has("email") ? claims.optString("email") : null;
        String name = claims.has("name") ? claims.optString("name") : null;
        String uid = newUid(credential.providerId + ":" + subject);
        FirebaseUser user = credentialUsers.get(uid);
        if (user == null) {
            user = new FirebaseUser(uid, credential.providerId, email, name, email != null);
            credentialUsers.put(uid, user);
        } else if (email != null || name != null) {
            user.update(email, name);
        }
        return signedIn(user);
    }

    /** Succeeds for a known address (no mail is sent), fails for an unknown one. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || !accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
            return failure("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
        });
    }

    private static <T> Task<T> failure(String message) {
        return Tasks.forException(new FirebaseException(message));
    }

    private static String newUid(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** The payload of a JWT, or an empty object for any other token. */
    private static JSONObject claims(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        return new JSONObject();
    }
}
