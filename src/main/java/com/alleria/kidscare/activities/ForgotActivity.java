/*
 * Sets a new password for the Users entry whose key arrives in the "user_id" extra. A tap on
 * continue checks the new password and its confirmation; on success it stores USER_DATA.hash of
 * the password and the "email" extra as PASSWORD, then opens LoginActivity and finishes. The
 * launching Intent must carry both extras: onCreate reads user_id and CHANGE_PASSWORD reads email.
 * Two eye icons switch each field between masked and plain text independently.
 */
package com.alleria.kidscare.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alleria.kidscare.R;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class ForgotActivity extends AppCompatActivity {


    private ProgressDialog pd;
    private Button continu;
    private EditText pass_1,pass_2;
    private ImageView eye_1,eye_2;
    /**
     * Whether each field is currently shown as plain text; both start masked.
     */
    private boolean visible1=false,visible2=false;
    private TextView wrong_password,wrong_confirm;
    private String user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        pd=new ProgressDialog(this);


        // The Intent's extras must be present and hold a "user_id" string.
        user_id=getIntent().getExtras().getString("user_id");



        continu=findViewById(R.id.continu);
        pass_1=findViewById(R.id.password);
        pass_2=findViewById(R.id.password2);

        eye_1=findViewById(R.id.eye);
        eye_2=findViewById(R.id.eye2);

        wrong_password=findViewById(R.id.wrong_password);
        wrong_confirm=findViewById(R.id.wrong_confirm);


        wrong_password.setVisibility(View.INVISIBLE);
        wrong_confirm.setVisibility(View.INVISIBLE);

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


        // Both fields are validated on every tap, so both error labels can show at once.
        continu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Pass1=pass_1.getText().toString();
                String Pass2=pass_2.getText().toString();

                wrong_password.setVisibility(View.INVISIBLE);
                wrong_confirm.setVisibility(View.INVISIBLE);
                boolean validated=false;

                // The first failing rule sets the message: empty, shorter than 6, no digit, no
                // lowercase, then no uppercase. For example, "abcdef1" passes length and digit but
                // stops at the uppercase rule.
                if (Pass1.length()==0) {
                    wrong_password.setVisibility(View.VISIBLE);
                    wrong_password.setText(getResources().getText(R.string.please_enter_password));
                }else if (Pass1.length()<6) {
                    wrong_password.setVisibility(View.VISIBLE);
                    wrong_password.setText(getResources().getText(R.string.too_short));
                } else if (!containsDigit(Pass1)) {
                    wrong_password.setVisibility(View.VISIBLE);
                    wrong_password.setText(getResources().getText(R.string.no_numbers));
                }else if (!Pass1.matches(".*[a-z].*")) {
                    wrong_password.setVisibility(View.VISIBLE);
                    wrong_password.setText(getResources().getText(R.string.no_lowercase));
                } else if (!Pass1.matches(".*[A-Z].*")) {
                    wrong_password.setVisibility(View.VISIBLE);
                    wrong_password.setText(getResources().getText(R.string.no_uppercase));
                }else {
                    validated=true;
                }




                // The confirmation can clear validated even when the password itself passes; the
                // mismatch check runs only when the confirmation is not empty.
                if (Pass2.length()==0){
                    validated=false;
                    wrong_confirm.setVisibility(View.VISIBLE);
                    wrong_confirm.setText(getResources().getText(R.string.confirm_empty));
                } else if (!Pass1.equals(Pass2)) {
                    validated=false;
                    wrong_confirm.setVisibility(View.VISIBLE);
                    wrong_confirm.setText(getResources().getText(R.string.miss_match));
                }



                if (validated){
                    CHANGE_PASSWORD(Pass1);

                }




            }
        });



    }



    private void CHANGE_PASSWORD(String password) {
        pd.setMessage("Updating password ...");
        pd.setCancelable(false);
        pd.show();

        Map<String,Object> map=new HashMap<>();
        // updateChildren writes only PASSWORD and leaves the entry's other fields as they were;
        // the hash is keyed with the "email" extra.
        map.put("PASSWORD",USER_DATA.hash(password,getIntent().getExtras().getString("email")));

        FirebaseDatabase.getInstance().getReference().child("Users").child(user_id)
                .updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
               if (task.isSuccessful()){
                   pd.dismiss();
                   Toast.makeText(getApplicationContext(),getResources().getText(R.string.password_success),Toast.LENGTH_SHORT).show();

                   Intent intent=new Intent(ForgotActivity.this,LoginActivity.class);
                   startActivity(intent);
                   finish();
               }else {
                   // On failure the exception text is shown, and the user stays on the form to try
                   // again.
                   String error=task.getException().toString();
                   Toast.makeText(getApplicationContext(),error,Toast.LENGTH_SHORT).show();
                   pd.dismiss();
               }
            }
        });

    }



    /**
     * Each tap flips visible1. Plain mode shows the field as ordinary text with the open-eye icon;
     * masked mode restores USER_DATA.password_type.
     */
    public void show_password_1(View view) {
        if (visible1){
            visible1=false;
            eye_1.setImageResource(R.drawable.ic_visibility_off);
            pass_1.setInputType(USER_DATA.password_type);
        }else if (!visible1){
            visible1=true;
            pass_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            eye_1.setImageResource(R.drawable.ic_eye);

        }
    }

    /**
     * Same toggle as show_password_1, applied to the confirmation field and visible2.
     */
    public void show_password_2(View view) {
        if (visible2){
            visible2=false;
            eye_2.setImageResource(R.drawable.ic_visibility_off);
            pass_2.setInputType(USER_DATA.password_type);
        }else if (!visible2){
            visible2=true;
            pass_2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            eye_2.setImageResource(R.drawable.ic_eye);

        }
    }



    /**
     * The assignment inside the condition records each character's result and stops at the first
     * digit. For example, "abc4d" stops at "4" and returns true; null or empty input returns
     * false.
     */
    public final boolean containsDigit(String s) {
        boolean containsDigit = false;

        if (s != null && !s.isEmpty()) {
            for (char c : s.toCharArray()) {
                if (containsDigit = Character.isDigit(c)) {
                    break;
                }
            }
        }

        return containsDigit;
    }




}
