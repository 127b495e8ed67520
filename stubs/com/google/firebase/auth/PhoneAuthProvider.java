// Stand-in for Firebase Auth phone verification: "sends" a random code into the inbox map.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();
    // Test hook: phone number -> the last code sent to it.
    public static final Map<String, String> inbox = new ConcurrentHashMap<>();
    private static final Map<String, String[]> sent = Collections.synchronizedMap(new HashMap<String, String[]>()); // id -> {phone, code}

    public static PhoneAuthProvider getInstance() { return INSTANCE; }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        if (verificationId == null || verificationId.isEmpty())
            throw new IllegalArgumentException("A credential needs the verification id of a code that was sent");
        return new PhoneAuthCredential(verificationId, code);
    }

    // The phone number the credential proves, or null when its code is not the one sent.
    static String phoneFor(PhoneAuthCredential c) {
        String[] s = sent.get(c.verificationId);
        return s != null && s[1].equals(c.getSmsCode()) ? s[0] : null;
    }

    /**
     * The timeout and the activity are ignored; real Firebase waits that long for a code to be
     * read automatically.
     */
    public void verifyPhoneNumber(String number, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(number, timeout, unit, activity, callbacks, null);
    }

    /**
     * The token is ignored, and onVerificationCompleted is never called, while real Firebase calls
     * it on instant verification or automatic code retrieval.
     */
    public void verifyPhoneNumber(final String number, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        final boolean ok = number.matches("\\+\\d+");
        final String id = UUID.randomUUID().toString();
        if (ok) {
            String code = String.format("%06d", random.nextInt(1000000));
            sent.put(id, new String[]{number, code});
            inbox.put(number, code);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (ok) callbacks.onCodeSent(id, new ForceResendingToken());
                else callbacks.onVerificationFailed(new FirebaseException("The phone number is badly formatted: " + number));
            }
        });
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
