/*
 * Stand-in for Firebase Authentication (not served here): a signed-in user held in the process.
 * As with the real one, getProviderData() lists the "firebase" entry (the user itself) first and
 * the sign-in provider after it. No e-mail is sent anywhere: sendEmailVerification counts the
 * link as followed, so the address reads as verified from then on (an e-mail sign-in that finds
 * it unverified sends the mail, and the next sign-in passes).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.List;

public class FirebaseUser implements UserInfo {

    private final String uid;
    private final String providerId;
    private String email;
    private String displayName;
    private boolean emailVerified;
    String password;

    FirebaseUser(String uid, String providerId, String email, String displayName, boolean emailVerified) {
        this.uid = uid;
        this.providerId = providerId;
        this.email = email;
        this.displayName = displayName;
        this.emailVerified = emailVerified;
    }

    void update(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public List<? extends UserInfo> getProviderData() {
        return Arrays.<UserInfo>asList(this, () -> providerId);
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        emailVerified = true;
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayName != null) {
            displayName = request.displayName;
        }
        return Tasks.forResult(null);
    }
}
