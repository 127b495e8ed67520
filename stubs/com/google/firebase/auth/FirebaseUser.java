// Stand-in for Firebase Auth: an account kept in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    final String email, password;
    volatile boolean verified;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() { return uid; }
    public boolean isEmailVerified() { return verified; }

    // The "email" lands in the mailbox; FirebaseAuth.followVerificationLink is the person clicking it.
    public Task<Void> sendEmailVerification() {
        FirebaseAuth.mailbox.add(email);
        return Tasks.forResult(null);
    }
}
