/*
 * Collects a parent's sign-up details, checks them on the device, then registers the account in
 * three chained asynchronous steps. START_REGISTERING checks every field and shows a message
 * beside each bad one. If all pass, PHONE_CHECK looks the full number up in the Users node,
 * EMAIL_REGISTER creates a Firebase Auth account and sends a verification email, and
 * DATABASE_REGISTER writes the parent's record under Users/uid and stores name, phone, email and
 * password hash through USER_DATA. One ProgressDialog is shared by the steps: each shows it with
 * its own message and dismisses it before handing on or stopping.
 */
package com.alleria.kidscare.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.alleria.kidscare.R;
import com.alleria.kidscare.configurations.CountryCode;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity {

    private EditText username, phone, email, pass_1, pass_2;

    private DatabaseReference RootRef, UsersRef;

    private ImageView eye_1, eye_2, arrow;
    /**
     * Whether each password field currently shows its text, flipped by show_password_1 and
     * show_password_2.
     */
    private boolean visible1, visible2;

    /**
     * Shared by all three registration steps, each of which makes it non-cancelable while its
     * request runs.
     */
    private ProgressDialog pd;
    private TextView c_code;

    private TextView wrong_username, wrong_phone, wrong_email, wrong_password, wrong_confirm;

    private Button continu, back;

    /**
     * ANDROID_ID of this device, stored in the new user's record as DEVICE_ID.
     */
    private String device_id;

    private boolean exist;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        visible1 = false;
        visible2 = false;

        pd = new ProgressDialog(this);

        username = findViewById(R.id.username);
        phone = findViewById(R.id.phone);
        email = findViewById(R.id.email);
        pass_1 = findViewById(R.id.password);
        pass_2 = findViewById(R.id.password2);
        c_code = findViewById(R.id.country_code);
        eye_1 = findViewById(R.id.eye);
        eye_2 = findViewById(R.id.eye2);
        arrow = findViewById(R.id.country);

        wrong_username = findViewById(R.id.wrong_username);
        wrong_phone = findViewById(R.id.wrong_phone);
        wrong_email = findViewById(R.id.wrong_email);
        wrong_password = findViewById(R.id.wrong_password);
        wrong_confirm = findViewById(R.id.wrong_confirm);

        // Error labels stay hidden until START_REGISTERING reports a problem in their field.
        wrong_username.setVisibility(View.INVISIBLE);
        wrong_phone.setVisibility(View.INVISIBLE);
        wrong_email.setVisibility(View.INVISIBLE);
        wrong_password.setVisibility(View.INVISIBLE);
        wrong_confirm.setVisibility(View.INVISIBLE);

        back = findViewById(R.id.back);
        continu = findViewById(R.id.register);
        RootRef = FirebaseDatabase.getInstance().getReference();
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        eye_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_password_1(view);
            }
        });

        eye_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_password_2(view);
            }
        });

        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_country_code(view);
            }
        });

        continu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                START_REGISTERING();
            }
        });

        // Starts LoginActivity without finishing this one, so this screen stays on the back stack.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Fills a popup with every country name. On a pick it finds the name's index and writes the
     * area code at that index in countryAreaCodes to c_code, so the two arrays are read in step.
     */
    public void open_country_code(View view) {
        PopupMenu popup = new PopupMenu(this, arrow);
        for (int i = 0; i < CountryCode.countryNames.length; i++)
            popup.getMenu().add(CountryCode.countryNames[i]);

        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                for (int i = 0; i < CountryCode.countryNames.length; i++) {
                    // The loop does not stop at a match, so if a name appeared twice the later
                    // code would be the one shown.
                    if (CountryCode.countryNames[i].equals(item.getTitle())) {
                        String code = CountryCode.countryAreaCodes[i];
                        // Codes are shown with a leading plus: a stored 20 becomes +20, and +20 is
                        // kept as it is.
                        if (!code.startsWith("+"))
                            code = "+" + code;
                        c_code.setText(code);
                    }
                }
                return true;
            }
        });
    }

    private void START_REGISTERING() {
        String USERNAME = username.getText().toString();
        // PHONE is the dialling code from c_code followed by the typed number. PHONE2 is the typed
        // part alone and is used to tell an empty field from a short one.
        String PHONE = c_code.getText().toString() + phone.getText().toString();
        String PHONE2 = phone.getText().toString();
        String EMAIL = email.getText().toString();
        String PASSWORD1 = pass_1.getText().toString();
        String PASSWORD2 = pass_2.getText().toString();

        // All labels are hidden first so that only this attempt's errors stay visible.
        wrong_username.setVisibility(View.INVISIBLE);
        wrong_phone.setVisibility(View.INVISIBLE);
        wrong_email.setVisibility(View.INVISIBLE);
        wrong_password.setVisibility(View.INVISIBLE);
        wrong_confirm.setVisibility(View.INVISIBLE);

        // Every field is checked even after one fails, so all problems show at once; correct ends
        // true only if none failed.
        boolean correct = true;

        if (TextUtils.isEmpty(USERNAME)) {
            correct = false;
            wrong_username.setVisibility(View.VISIBLE);
            wrong_username.setText(getResources().getText(R.string.username_empty));
        }

        if (PHONE2.length() == 0) {
            correct = false;
            wrong_phone.setVisibility(View.VISIBLE);
            wrong_phone.setText(getResources().getText(R.string.please_enter_phone));
        } else if (PHONE.length() < 12) {
            correct = false;
            wrong_phone.setVisibility(View.VISIBLE);
            wrong_phone.setText(getResources().getText(R.string.invalid_phone));
        }

        if (EMAIL.length() == 0) {
            correct = false;
            wrong_email.setVisibility(View.VISIBLE);
            wrong_email.setText(getResources().getText(R.string.email_empty));
        } else if ((EMAIL.length() < 10) || (!EMAIL.contains("@"))) {
            correct = false;
            wrong_email.setVisibility(View.VISIBLE);
            wrong_email.setText(getResources().getText(R.string.invalid_email));
        }

        // Password rules are checked in order and only the first broken one is reported: abcdef
        // fails on digits, abc123 on uppercase, and Abc123 passes.
        if (PASSWORD1.length() == 0) {
            correct = false;
            wrong_password.setVisibility(View.VISIBLE);
            wrong_password.setText(getResources().getText(R.string.please_enter_password));
        } else if (PASSWORD1.length() < 6) {
            correct = false;
            wrong_password.setVisibility(View.VISIBLE);
            wrong_password.setText(getResources().getText(R.string.too_short));
        }
        else if (!containsDigit(PASSWORD1))
        {
            correct = false;
            wrong_password.setVisibility(View.VISIBLE);
            wrong_password.setText(getResources().getText(R.string.no_numbers));
        }
        else if (!PASSWORD1.matches(".*[a-z].*"))
        {
            correct = false;
            wrong_password.setVisibility(View.VISIBLE);
            wrong_password.setText(getResources().getText(R.string.no_lowercase));
        }
        else if (!PASSWORD1.matches(".*[A-Z].*"))
        {
            correct = false;
            wrong_password.setVisibility(View.VISIBLE);
            wrong_password.setText(getResources().getText(R.string.no_uppercase));
        }

        if (PASSWORD2.length() == 0) {
            correct = false;
            wrong_confirm.setVisibility(View.VISIBLE);
            wrong_confirm.setText(getResources().getText(R.string.confirm_empty));
        } else if (!PASSWORD1.equals(PASSWORD2)) {
            correct = false;
            wrong_confirm.setVisibility(View.VISIBLE);
            wrong_confirm.setText(getResources().getText(R.string.miss_match));
        }

        if (correct)
            PHONE_CHECK(PHONE, EMAIL);
    }

    private void PHONE_CHECK(final String PHONE, final String EMAIL) {
        pd.setMessage("Checking phone ...");
        pd.setCancelable(false);
        pd.show();

        exist = false;

        DatabaseReference ref = FirebaseDatabase.getInstance().
                getReference().child("Users");
        // Matches any Users child whose PHONE equals the full number, the same form in which
        // DATABASE_REGISTER stores it.
        Query query = ref.orderByChild("PHONE").equalTo(PHONE);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Any match stops registration here with the phone_exist message.
                if (dataSnapshot.exists()) {

                    wrong_phone.setVisibility(View.VISIBLE);
                    wrong_phone.setText(getResources().getText(R.string.phone_exist));
                    pd.dismiss();
                } else {
                    pd.dismiss();
                    // The Auth password is USER_DATA.hash of the typed password and the email, not
                    // the typed text itself. DATABASE_REGISTER computes the same value for the
                    // record.
                    EMAIL_REGISTER(EMAIL, USER_DATA.hash(pass_1.getText().toString(), EMAIL));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * PASSWORD here is already the hash. The completion listener is bound to this activity, so it
     * is removed when the activity stops.
     */
    private void EMAIL_REGISTER(String EMAIL, String PASSWORD) {

        pd.setMessage("Checking email ...");
        pd.setCancelable(false);
        pd.show();

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, PASSWORD)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful()) {

                            // After a successful creation the new account is the signed-in user,
                            // so getCurrentUser returns it.
                            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                            firebaseUser.sendEmailVerification().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Toast.makeText(RegisterActivity.this, "Verification Email Has been Sent.", Toast.LENGTH_SHORT).show();
                                    pd.dismiss();
                                    // The record is written only after the verification request
                                    // settles, here on success.
                                    DATABASE_REGISTER(firebaseUser.getUid());
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                // The account is made: its record is written too, and login's
                                // send_code sends the email again.
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Toast.makeText(RegisterActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    pd.dismiss();
                                    DATABASE_REGISTER(firebaseUser.getUid());
                                }
                            });
                        } else {
                            // Any unsuccessful creation is shown under the email field with the
                            // email_exist text.
                            pd.dismiss();
                            wrong_email.setVisibility(View.VISIBLE);
                            wrong_email.setText(getResources().getText(R.string.email_exist));
                        }
                    }
                });
    }

    /**
     * Rebuilds the values from the form fields rather than taking them as arguments. PHONE is
     * built as in START_REGISTERING, so PHONE_CHECK can match it on a later sign-up.
     */
    private void DATABASE_REGISTER(final String USER_ID) {

        pd.setMessage("Creating account ...");
        pd.setCancelable(false);
        pd.show();

        final String USERNAME = username.getText().toString();
        final String PHONE = c_code.getText().toString() + phone.getText().toString();
        final String EMAIL = email.getText().toString();
        final String PASSWORD = USER_DATA.hash(pass_1.getText().toString(), EMAIL);

        Map parent = new HashMap();
        parent.put("USERNAME", USERNAME);
        parent.put("PHONE", PHONE);
        parent.put("EMAIL", EMAIL);
        parent.put("USER_ID", USER_ID);
        parent.put("PASSWORD", PASSWORD);
        // Both keys hold the same hash that EMAIL_REGISTER used for the Auth account.
        parent.put("FIREBASE_PASSWORD", PASSWORD);
        parent.put("DEVICE_ID", device_id);
        // A new parent starts with no kids.
        parent.put("KIDS_NUM", 0);


        // updateChildren merges these keys into Users/uid, the node keyed by the Auth uid.
        RootRef.child("Users").child(USER_ID).updateChildren(parent).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                if (task.isSuccessful()) {

                    // On success the success view replaces the title, and nothing moves away from
                    // this screen.
                    findViewById(R.id.registration_success).setVisibility(View.VISIBLE);
                    findViewById(R.id.title).setVisibility(View.INVISIBLE);
                    pd.dismiss();

                    // The same values are kept on the device through USER_DATA.putString, with the
                    // password stored as its hash.
                    USER_DATA.putString(getApplicationContext(),
                            "name", USERNAME);
                    USER_DATA.putString(getApplicationContext(),
                            "phone", PHONE);
                    USER_DATA.putString(getApplicationContext(),
                            "email", EMAIL);
                    USER_DATA.putString(getApplicationContext(),
                            "firebase_password", PASSWORD);


                } else {
                    String message = task.getException().toString();
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                }
            }
        });
    }
    /**
     * Scans the characters until the first digit and returns whether one was found; null or empty
     * gives false. For abc1x the loop stops at the 1.
     */
    public final boolean containsDigit(final String s) {
        boolean containsDigit = false;

        if (s != null && !s.isEmpty()) {
            for (char c : s.toCharArray()) {
                // The assignment both records the test and drives the break, so the flag stays
                // true once a digit is seen.
                if (containsDigit = Character.isDigit(c)) {
                    break;
                }
            }
        }

        return containsDigit;
    }
    /**
     * Switches the first password field between hidden input (USER_DATA.password_type) and plain
     * person-name text and swaps the eye icon to match, driven by visible1.
     */
    public void show_password_1(View view) {
        if (visible1) {
            visible1 = false;
            eye_1.setImageResource(R.drawable.ic_visibility_off);
            pass_1.setInputType(USER_DATA.password_type);
        } else if (!visible1) {
            visible1 = true;
            pass_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            eye_1.setImageResource(R.drawable.ic_eye);
        }
    }

    /**
     * The same switch as show_password_1, using visible2, eye_2 and pass_2 for the confirmation
     * field.
     */
    public void show_password_2(View view) {
        if (visible2) {
            visible2 = false;
            eye_2.setImageResource(R.drawable.ic_visibility_off);
            pass_2.setInputType(USER_DATA.password_type);
        } else if (!visible2) {
            visible2 = true;
            pass_2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            eye_2.setImageResource(R.drawable.ic_eye);
        }
    }
}
