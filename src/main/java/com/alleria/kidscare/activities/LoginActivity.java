/*
 * Signs a user in by checking the typed email and password against the "Users" records in the
 * Firebase Realtime Database, then signing into Firebase Authentication with a second stored
 * password so that only a verified email reaches MainActivity. A login click runs START_LOGIN for
 * local checks, FIREBASE_LOGIN for two database reads, and EMAIL_VERIFICATION for the Auth
 * sign-in, with one ProgressDialog kept up across the chain. Profile fields are saved through
 * USER_DATA between the database read and the Auth step, and EMAIL_VERIFICATION reads them back
 * from there, so that order matters.
 */
package com.alleria.kidscare.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alleria.kidscare.R;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class LoginActivity extends AppCompatActivity {

    /**
     * Points at the "Users" node; FIREBASE_LOGIN uses it for the second read, by key, once the
     * email query has supplied user_id.
     */
    private DatabaseReference UsersRef;
    /**
     * Panel holding send_code; hidden in onCreate when "isverified" was saved true, and shown
     * again whenever Auth reports the email unverified.
     */
    private LinearLayout verification_not_ok;
    private CheckBox remember;
    private ImageView eye;
    private EditText email ;
    private EditText password;
    private Button login;
    private Button register;
    private TextView forget;
    private TextView wrong_email;
    private TextView wrong_password;
    private Button send_code;

    /**
     * Shared by the forget lookup, FIREBASE_LOGIN and EMAIL_VERIFICATION; each callback dismisses
     * it on its own exit path, and EMAIL_VERIFICATION only changes its message because the dialog
     * is still showing from FIREBASE_LOGIN.
     */
    private ProgressDialog pd;

    /**
     * True while the password is shown as plain text; show_password flips it on each eye tap.
     */
    private boolean visible = false;
    /**
     * Set true only after Auth confirms the email is verified.
     */
    private boolean verified = false;
    /**
     * Key of the user record matched by the email query; filled in FIREBASE_LOGIN before the keyed
     * read and saved as "user_id" for MainActivity.
     */
    private String user_id = null;
    private String deviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        pd = new ProgressDialog(this);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login);
        register = findViewById(R.id.register);
        forget  = findViewById(R.id.forget);
        eye  = findViewById(R.id.eye);
        remember  = findViewById(R.id.remember);
        verification_not_ok  = findViewById(R.id.verification_not_ok);
        send_code  = findViewById(R.id.send_code);
        wrong_email  = findViewById(R.id.wrong_email);
        wrong_password  = findViewById(R.id.wrong_password);

        // INVISIBLE rather than GONE keeps the labels' space, so the form does not jump when a
        // message appears.
        wrong_password.setVisibility(View.INVISIBLE);
        wrong_email.setVisibility(View.INVISIBLE);

        // Captures the field's masked input type from the layout once, while the stored value is
        // still 0, so show_password can restore it after switching to plain text.
        if (USER_DATA.password_type == 0)
            USER_DATA.password_type = password.getInputType();

        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");

        // An earlier sign-in that saved "isverified" true hides the verification panel from the
        // start.
        if (USER_DATA.getBoolean(getApplicationContext(),"isverified")){
            verification_not_ok.setVisibility(View.GONE);
        }

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                START_LOGIN();
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
                startActivity(intent);
            }
        });

        eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_password(view);
            }
        });

        send_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SEND_VERIFICATION_CODE();
            }
        });

        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String EMAIL = email.getText().toString();
                boolean ok = false;
                wrong_email.setVisibility(View.INVISIBLE);
                wrong_password.setVisibility(View.INVISIBLE);

                if (EMAIL.length() == 0) {

                    wrong_email.setVisibility(View.VISIBLE);
                    wrong_email.setText(getResources().getText(R.string.email_empty));

                } else if (EMAIL.length() < 10 || !EMAIL.contains("@")) {
                    wrong_email.setVisibility(View.VISIBLE);
                    wrong_email.setText(getResources().getText(R.string.invalid_email));
                } else
                    ok = true;


                if (ok){
                    pd.setMessage("Please wait");
                    pd.setCancelable(false);
                    pd.show();

                    // Looks for any user whose EMAIL child equals the typed address; a match opens
                    // VerificationActivity with the address as the "email" extra and closes this
                    // screen, no match shows invalid_user.
                    FirebaseDatabase.getInstance().getReference().child("Users").orderByChild("EMAIL")
                            .equalTo(EMAIL)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()){
                                        Intent intent = new Intent(LoginActivity.this,VerificationActivity.class);
                                        intent.putExtra("email",EMAIL);
                                        pd.dismiss();
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        pd.dismiss();
                                        wrong_email.setVisibility(View.VISIBLE);
                                        wrong_email.setText(getResources().getText(R.string.invalid_user));
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                    pd.dismiss();
                                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    pd.dismiss();
                    wrong_email.setVisibility(View.VISIBLE);
                    wrong_email.setText(getResources().getText(EMAIL.length() == 0 ? R.string.email_empty : R.string.invalid_email));
                }
            }
        });

        // Prefills the address saved by the last successful login; only a stored value longer than
        // 5 characters is copied into the field.
        if (USER_DATA.getString(getApplicationContext(),"email").length()>5){
            email.setText(USER_DATA.getString(getApplicationContext(),"email"));
        }

    }

    /**
     * Uses the Auth session left open by EMAIL_VERIFICATION when the email was found unverified;
     * that is also when send_code becomes visible. Both outcomes end in a toast.
     */
    private void SEND_VERIFICATION_CODE() {

        // nobody is signed in yet, so there is no one to send the email to
        if (FirebaseAuth.getInstance().getCurrentUser() == null)
            return;

        FirebaseAuth.getInstance().getCurrentUser()
                .sendEmailVerification()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Toast.makeText(LoginActivity.this, "Verification Email Has been Sent.", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(LoginActivity.this, "Verification Email Has been Sent.", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    @Override
    public void onStart() {
        super.onStart();

        // A previous verified login with Remember checked stored "islogin" true, so the user is
        // greeted by the saved name and sent straight to MainActivity; finish() keeps Back from
        // returning here.
        if (USER_DATA.getBoolean(getApplicationContext(),"islogin")){

            String name = USER_DATA.getString(getApplicationContext(),"name");
            Toast.makeText(getApplicationContext(), "welcome " + name, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(LoginActivity.this,MainActivity.class));
            finish();
        }
    }


    /**
     * Plain text uses a text class with the person-name variation, which drops password masking;
     * hiding again restores the type captured in onCreate, and the icon is swapped to match.
     */
    public void show_password(View view) {

        if (visible) {
            visible = false;
            eye.setImageResource(R.drawable.ic_visibility_off);
            password.setInputType(USER_DATA.password_type);

        } else if (!visible) {
            visible = true;
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            eye.setImageResource(R.drawable.ic_eye);
        }
    }


    /**
     * All checks are local and run before any network call; the email and password are checked
     * independently so both error labels can show at once.
     */
    private void START_LOGIN() {

        final String EMAIL ,PASSWORD;

        EMAIL = email.getText().toString();
        PASSWORD = password.getText().toString();

        boolean ok = false;
        wrong_email.setVisibility(View.INVISIBLE);
        wrong_password.setVisibility(View.INVISIBLE);

        if (EMAIL.length() == 0) {

            wrong_email.setVisibility(View.VISIBLE);
            wrong_email.setText(getResources().getText(R.string.email_empty));

        } else if (EMAIL.length() < 10 || !EMAIL.contains("@")) {
            wrong_email.setVisibility(View.VISIBLE);
            wrong_email.setText(getResources().getText(R.string.invalid_email));
        } else
            ok = true;


        // Runs even when the email already failed, so ok stays true only when both fields pass; a
        // password must be non-empty and at least 6 characters, so "abc12" (5) gets too_short.
        if (PASSWORD.length() == 0) {

            ok = false;
            wrong_password.setVisibility(View.VISIBLE);
            wrong_password.setText(getResources().getText(R.string.please_enter_password));
        } else if (PASSWORD.length() < 6) {
            ok = false;
            wrong_password.setVisibility(View.VISIBLE);
            wrong_password.setText(getResources().getText(R.string.too_short));
        }


        if (ok) {
            FIREBASE_LOGIN(EMAIL, PASSWORD);
        }
    }

    /**
     * Two chained single reads: a query on EMAIL to find the user key, then a read of that key's
     * record to compare the stored password hash.
     */
    private void FIREBASE_LOGIN(final String email, final String password) {

        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();

        FirebaseDatabase.getInstance().getReference().child("Users").orderByChild("EMAIL")
                .equalTo(email)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        if (snapshot.exists()) {

                            // Takes the key of the last child returned, so if several records
                            // share the email, user_id ends up as the last one.
                            for (DataSnapshot snap : snapshot.getChildren()){
                                user_id = snap.getKey();
                            }

                            UsersRef.child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()){

                                        // The stored PASSWORD is compared with USER_DATA.hash of
                                        // the typed password and email, so a match needs the same
                                        // password with the same email.
                                        if (snapshot.child("PASSWORD").getValue().toString().equals(USER_DATA.hash(password, email))) {

                                            String username = snapshot.child("USERNAME").getValue().toString();
                                            String phone = snapshot.child("PHONE").getValue().toString();
                                            String firebase_password = snapshot.child("FIREBASE_PASSWORD").getValue().toString();
                                            // KIDS_NUM is read as text and parsed, so a value that
                                            // is not a whole number throws NumberFormatException
                                            // here.
                                            int kids = Integer.parseInt(snapshot.child("KIDS_NUM").getValue().toString());

                                            // Saved before EMAIL_VERIFICATION because that method
                                            // reads the email and firebase_password back from
                                            // USER_DATA instead of taking them as arguments.
                                            USER_DATA.putString(getApplicationContext(),"user_id",user_id);
                                            USER_DATA.putString(getApplicationContext(),"name",username);
                                            USER_DATA.putString(getApplicationContext(),"firebase_password",firebase_password);
                                            USER_DATA.putString(getApplicationContext(),"phone",phone);
                                            USER_DATA.putString(getApplicationContext(),"email",email);
                                            USER_DATA.putInt(getApplicationContext(),"kids", kids);
                                            EMAIL_VERIFICATION();
                                        } else {
                                            pd.dismiss();
                                            wrong_password.setVisibility(View.VISIBLE);
                                            wrong_password.setText(getResources().getText(R.string.wrong_password));

                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                    pd.dismiss();
                                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {
                            wrong_email.setVisibility(View.VISIBLE);
                            wrong_email.setText(getResources().getText(R.string.invalid_user));
                            pd.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        pd.dismiss();
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Signs in to Firebase Auth with FIREBASE_PASSWORD from the user record, not the typed
     * password, so this step runs only after the database hash check has passed.
     */
    private void EMAIL_VERIFICATION() {

        pd.setMessage("Verifying email...");
        final String email = USER_DATA.getString(getApplicationContext(), "email");
        final String firebase_password = USER_DATA.getString(getApplicationContext(), "firebase_password");

        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, firebase_password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful()) {

                            // On an unverified email the Auth session is kept, which
                            // SEND_VERIFICATION_CODE relies on; the panel and verify_now message
                            // appear and "isverified" is stored false.
                            if (!FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()) {

                                verification_not_ok.setVisibility(View.VISIBLE);
                                wrong_email.setVisibility(View.VISIBLE);
                                wrong_email.setText(getResources().getText(R.string.verify_now));
                                USER_DATA.putBoolean(getApplicationContext(), "isverified", false);
                                pd.dismiss();

                            } else {

                                pd.dismiss();
                                verification_not_ok.setVisibility(View.GONE);
                                verified = true;
                                USER_DATA.putBoolean(getApplicationContext(), "isverified", true);
                                // "islogin" mirrors the Remember box; onStart reads it to skip
                                // this screen on a later launch.
                                if (remember.isChecked()) {
                                    USER_DATA.putBoolean(getApplicationContext(), "islogin", true);
                                } else {
                                    USER_DATA.putBoolean(getApplicationContext(), "islogin", false);
                                }

                                String name = USER_DATA.getString(getApplicationContext(), "name");
                                Toast.makeText(getApplicationContext(), "welcome " + name, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        } else {
                            // Any failed Auth sign-in, such as a wrong stored password or no
                            // network, ends here with a generic toast.
                            pd.dismiss();
                            Toast.makeText(getApplicationContext(), "task failed !!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


    }


}
