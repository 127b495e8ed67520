// Stand-in for Firebase Auth: email and phone sign-in against accounts kept in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, FirebaseUser> accounts = new ConcurrentHashMap<>(); // email or phone -> user
    static final Set<String> mailbox = ConcurrentHashMap.newKeySet();
    private volatile FirebaseUser current;

    public static FirebaseAuth getInstance() { return INSTANCE; }
    public FirebaseUser getCurrentUser() { return current; }

    /**
     * Accepts any email and password and fails with a plain FirebaseException, while real Firebase
     * rejects weak passwords and malformed emails with its own exception subclasses.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseUser u = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        if (accounts.putIfAbsent(email, u) != null)
            return Tasks.forException(new FirebaseException("The email address is already in use by another account."));
        return signedIn(u);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser u = accounts.get(email);
        if (u == null || !password.equals(u.password))
            return Tasks.forException(new FirebaseException("The email or the password is wrong."));
        return signedIn(u);
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential c) {
        String phone = PhoneAuthProvider.phoneFor(c);
        if (phone == null)
            return Tasks.forException(new FirebaseException("The verification code is wrong."));
        FirebaseUser u = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null, null);
        FirebaseUser old = accounts.putIfAbsent(phone, u);
        return signedIn(old != null ? old : u);
    }

    /**
     * The returned task is already complete, while real sign-in completes later.
     */
    private Task<AuthResult> signedIn(final FirebaseUser u) {
        current = u;
        return Tasks.<AuthResult>forResult(new AuthResult() {
            public FirebaseUser getUser() { return u; }
        });
    }

    // Test hook: the person opens the verification email; works only if one was sent to this address.
    public static boolean followVerificationLink(String email) {
        FirebaseUser u = accounts.get(email);
        if (u == null || !mailbox.contains(email)) return false;
        u.verified = true;
        return true;
    }
}
