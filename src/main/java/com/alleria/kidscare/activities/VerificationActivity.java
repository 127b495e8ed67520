/*
 * Finds the user whose EMAIL field equals the email passed in, reads that user's PHONE, and asks
 * Firebase phone auth to text a code to it. The callbacks store the verification id and resend
 * token that the sign-in and resend buttons need. A 60-second timer keeps the resend button
 * disabled while a request is pending. A typed code, an automatically filled code, or a credential
 * completed without SMS all end in signInWithCredential, whose success cancels the timer and hands
 * off to ForgotActivity.
 */
package com.alleria.kidscare.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alleria.kidscare.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.concurrent.TimeUnit;

/**
 * Looks up the phone number stored for the given email, sends an SMS code to it, and on sign-in
 * opens ForgotActivity with the user's key and email.
 */
public class VerificationActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;

    private EditText verification_code;
    private TextView phone_text;

    private Button resend;
    /**
     * Set only by onCodeSent; the sign-in button refuses to check a code while this is null.
     */
    private String verificationId;
    private String phone, email;
    /**
     * Key of the matched Users record, passed on to ForgotActivity.
     */
    private String user_id;
    private String code_holder;


    /**
     * Token from onCodeSent that lets resendVerificationCode force a new SMS to the same number;
     * it is null until a code has been sent.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    private ProgressDialog pd;

    private CountDownTimer timer;

    /**
     * One callback object serves the first request and every resend, so each callback drives the
     * same dialog, timer and button.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallBack = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);

            verificationId = s;
            mResendToken = forceResendingToken;

            pd.dismiss();
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            // The SMS code is null when verification completes without an SMS, and then the
            // credential itself signs in.
            String code = phoneAuthCredential.getSmsCode();
            if (code != null) {
                // The detected code is shown in the field and then checked the same way as a typed
                // one.
                verification_code.setText(code);
                pd.dismiss();

                verifyCode(code);
            } else {
                pd.dismiss();
                signInWithCredential(phoneAuthCredential);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Toast.makeText(VerificationActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            // Stops the countdown so the resend button is usable at once rather than after the
            // timer runs out.
            timer.cancel();
            resend.setEnabled(true);
            pd.dismiss();
            resend.setText(R.string.request_code);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        pd = new ProgressDialog(this);
        mAuth = FirebaseAuth.getInstance();

        verification_code = findViewById(R.id.editTextCode);
        phone_text = findViewById(R.id.phone);
        resend = findViewById(R.id.resendCode);

        // The launching intent must carry extras with an "email" entry; getExtras() returning null
        // would throw here.
        email = getIntent().getExtras().getString("email");

        // Counts down 60 seconds in one-second ticks, so with 42000 ms left the button shows the
        // verifying text followed by 42.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long l) {
                resend.setText(getString(R.string.verifying_within) + " " + l / 1000);
            }

            @Override
            public void onFinish() {
                // When the time runs out, the button is re-enabled so a resend is possible.
                resend.setText(R.string.request_code);
                resend.setEnabled(true);
                pd.dismiss();
            }
        };

        FirebaseDatabase.getInstance().getReference().child("Users")
                .orderByChild("EMAIL").equalTo(email)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // When no user has this email, nothing is shown and no code is sent.
                        if (dataSnapshot.exists()) {
                            // to loop on the one result
                            for (DataSnapshot data : dataSnapshot.getChildren()) {
                                user_id = data.getKey();
                            }

                            FirebaseDatabase.getInstance().getReference()
                                    .child("Users").child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        // Expects the record to hold a PHONE child; the number is
                                        // shown as stored and trimmed before sending.
                                        phone = dataSnapshot.child("PHONE").getValue().toString();

                                        findViewById(R.id.message).setVisibility(View.VISIBLE);
                                        phone_text.setText(phone);
                                        phone = phone.trim();
                                        sendVerificationCode(phone);
                                    } else {
                                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.invalid_user), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Toast.makeText(getApplicationContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(getApplicationContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is known only once the lookup has answered.
                if (phone == null)
                    return;
                pd.setMessage("Requesting code ...");
                pd.setCancelable(false);
                pd.show();
                // Passes the token from the last onCodeSent, which is null if no code has been
                // sent yet.
                resendVerificationCode(phone, mResendToken);
            }
        });

        findViewById(R.id.buttonSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = verification_code.getText().toString().trim();

                // Codes shorter than six characters are rejected before any network call.
                if (code.isEmpty() || code.length() < 6) {
                    verification_code.setError(getString(R.string.enter_code));
                    verification_code.requestFocus();
                    return;
                }
                // No code has been sent yet, so there is none to check this against.
                if (verificationId == null) {
                    verification_code.setError(getString(R.string.request_code));
                    return;
                }

                verifyCode(code);
            }
        });

    }

    /**
     * Disables resend and starts the 60-second timer before asking Firebase, which is given a
     * 55-second timeout for automatic retrieval.
     */
    private void sendVerificationCode(String number) {
        pd.setMessage("Requesting code ...");
        pd.setCancelable(false);
        pd.show();

        resend.setEnabled(false);
        timer.start();
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,
                55,
                TimeUnit.SECONDS,
                this,
                mCallBack
        );
    }

    private void verifyCode(String code) {
        // Pairs the id stored by onCodeSent with the entered or detected code.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Cancelling first keeps onFinish from touching views after the activity
                    // closes.
                    timer.cancel();
                    Intent intent = new Intent(VerificationActivity.this, ForgotActivity.class);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("email", email);
                    startActivity(intent);
                    // finish removes this screen so Back does not return to it.
                    finish();
                } else {
                    Toast.makeText(VerificationActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void resendVerificationCode(String number, PhoneAuthProvider.ForceResendingToken mResend) {
        pd.setMessage("Requesting code ...");
        pd.setCancelable(false);
        pd.show();
        resend.setEnabled(false);
        timer.start();
        // Same as sendVerificationCode, but with a 58-second timeout and the resend token.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,
                58,
                TimeUnit.SECONDS,
                this,
                mCallBack,
                mResend
        );
    }

}
