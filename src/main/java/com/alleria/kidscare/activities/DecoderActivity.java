/*
 * Lets a device pick a child profile by first identifying the parent account. The parent is found
 * either by scanning a QR code whose text is the parent's key under Users in the Firebase Realtime
 * Database, or by email and password. Camera permission gates initView, which starts the QR
 * reader; each decoded code turns decoding off until QR_LOGIN either finds the parent or turns it
 * back on. The password path runs START_LOGIN, FIREBASE_LOGIN and then EMAIL_VERIFICATION, sharing
 * the ProgressDialog and user_id. Both paths end in SHOW_CHILDES_LIST, which keeps a live listener
 * that refills the children list behind the horizontal adapter.
 */
package com.alleria.kidscare.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.R;
import com.alleria.kidscare.adapters.ChildesMiniAdapter;
import com.alleria.kidscare.configurations.Child;
import com.alleria.kidscare.configurations.PointsOverlayView;
import com.alleria.kidscare.configurations.USER_DATA;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class DecoderActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, QRCodeReaderView.OnQRCodeReadListener {

    private QRCodeReaderView qrCodeReaderView;
    private TextView resultTextView;
    private PointsOverlayView pointsOverlayView;
    private Button or,login;
    private EditText email, password;
    private TextView wrong_email,wrong_password,no_kids;
    private LinearLayout login_layout;
    private RelativeLayout qr_layout;
    private ProgressDialog pd;
    /**
     * Set by FIREBASE_LOGIN to the key of the matching Users entry and read later by
     * EMAIL_VERIFICATION to load that parent's children; the QR path passes its id directly
     * instead.
     */
    private String user_id ="";


    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Backs the adapter; SHOW_CHILDES_LIST clears and refills this same list in place, so
     * notifyDataSetChanged is enough for the adapter to see the new rows.
     */
    private ArrayList<Child> children;
    private ChildesMiniAdapter adapter;
    /**
     * Kept together so the live listener can be removed before a new parent's list is attached,
     * and again in onDestroy; both are assigned in SHOW_CHILDES_LIST.
     */
    private Query kidsRef;
    private ValueEventListener kidsListener;


    /**
     * Static handle to the running instance, assigned in onCreate.
     */
    public static Activity decoderactivity;


    /**
     * Request code checked in onRequestPermissionsResult to recognise the result of this
     * activity's camera request.
     */
    private static final int MY_PERMISSION_REQUEST_CAMERA = 0;



    @Override
      protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_decoder);

          decoderactivity=this;

          login_layout=findViewById(R.id.login_layout);
          qr_layout=findViewById(R.id.qr_layout);

          or=findViewById(R.id.or_button);
          login=findViewById(R.id.login);

          email=findViewById(R.id.email);
          password=findViewById(R.id.password);

          recyclerView=findViewById(R.id.recylerView);

          wrong_email=findViewById(R.id.wrong_email);
          wrong_password=findViewById(R.id.wrong_password);
          no_kids=findViewById(R.id.no_child);

          // INVISIBLE rather than GONE keeps the labels' space, so the form does not shift when an
          // error appears.
          wrong_password.setVisibility(View.INVISIBLE);
          wrong_email.setVisibility(View.INVISIBLE);


          pd=new ProgressDialog(this);

          children=new ArrayList<>();
          adapter=new ChildesMiniAdapter(DecoderActivity.this,children);
          layoutManager=new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
          recyclerView.setLayoutManager(layoutManager);
          recyclerView.setAdapter(adapter);

         or.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 or.setVisibility(View.GONE);
                 login_layout.setVisibility(View.VISIBLE);
                String previous_email=USER_DATA.getString(getApplicationContext(),"email");
                // A stored email is filled in only when it is longer than five characters. For
                // example, a 12-character address is filled in, but a 3-character value is not.
                if(previous_email.length()>5){
                    email.setText(USER_DATA.getString(getApplicationContext(),"email"));
                }


             }
         });

         login.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {

                 START_LOGIN();


             }
         });


        // Request camera permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // With permission already granted the reader starts at once; otherwise the outcome of
            // the request arrives in onRequestPermissionsResult.
            initView();
        } else {
            requestCameraPermission();
        }




    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // qrCodeReaderView stays null until initView runs, so without camera permission these
        // lifecycle methods have no reader to stop or start.
        if(qrCodeReaderView!=null) {
            qrCodeReaderView.stopCamera();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(qrCodeReaderView!=null) {
            qrCodeReaderView.stopCamera();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(qrCodeReaderView!=null) {
            qrCodeReaderView.stopCamera();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera each time the activity returns to the foreground, pairing with the
        // stop in onPause.
        if(qrCodeReaderView!=null) {
            qrCodeReaderView.startCamera();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the live children listener so database updates stop reaching this activity's
        // views once it is destroyed.
        if(kidsListener!=null) kidsRef.removeEventListener(kidsListener);
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSION_REQUEST_CAMERA) {
            // Only a single granted result counts; any other outcome leaves the reader
            // uninitialised and shows the denial toast.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Camera permission was granted.", Toast.LENGTH_SHORT).show();

                // Relaunches this activity so that the new instance finds the permission granted
                // in its onCreate and starts the camera there, then finishes this instance.
                Intent intent=new Intent(this, DecoderActivity.class);
                startActivity(intent);
                finish();
                initView();
            } else {
                Toast.makeText(getApplicationContext(), "Camera permission was denied !!", Toast.LENGTH_SHORT).show();
            }
        }
    }





    // Called when a QR is decoded
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // one query a code: decoding resumes only if no parent is found
        qrCodeReaderView.setQRDecodingEnabled(false);
        // The decoded text is passed on as the parent id exactly as read, with no trimming.
        QR_LOGIN(text);
    }



    /**
     * Reads Users/<parent_id> once. On a match it saves the stored EMAIL, stops the camera and
     * loads the children. On no match, a read error or an unusable key, it turns decoding back on
     * so the next scan is tried.
     */
    private void QR_LOGIN(String parent_id) {
        // A text that the database can't take as a key is no parent's id.
        if (parent_id.matches("(?s).*[.#$\\[\\]\\x00-\\x1f\\x7f].*")) {
            Toast.makeText(getApplicationContext(),"Parent account dose not exist",Toast.LENGTH_SHORT).show();
            qrCodeReaderView.setQRDecodingEnabled(true);
            return;
        }
        FirebaseDatabase.getInstance().getReference().child("Users").child(parent_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if(snapshot.exists()){
                    // The matched record must hold an EMAIL value, because toString is called on
                    // it directly; the saved address later prefills the login form.
                    USER_DATA.putString(getApplicationContext(),"email",snapshot.child("EMAIL").getValue().toString());
                    TextView scanning = findViewById(R.id.scanning);
                    scanning.setText("Matched, select from kids list please");
                    pd.setMessage("Loading kids list...");
                    pd.setCancelable(false);
                    // The dialog cannot be cancelled by the user; only the children listener's
                    // callbacks dismiss it.
                    pd.show();
                    // After a match, decoding stays disabled and the camera is stopped.
                    qrCodeReaderView.stopCamera();
                    SHOW_CHILDES_LIST(parent_id);
                }else {
                    Toast.makeText(getApplicationContext(),"Parent account dose not exist",Toast.LENGTH_SHORT).show();
                    qrCodeReaderView.setQRDecodingEnabled(true);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(getApplicationContext(),error.getMessage(),Toast.LENGTH_SHORT).show();
                qrCodeReaderView.setQRDecodingEnabled(true);
            }
        });
    }


    /**
     * Drops any earlier listener, then attaches a persistent one to Childes/<user_id>, so the list
     * is rebuilt on every later change to that parent's children, not just once.
     */
    private void SHOW_CHILDES_LIST(String user_id) {
        no_kids.setVisibility(View.INVISIBLE);
        if(kidsListener!=null) kidsRef.removeEventListener(kidsListener);
        kidsRef=FirebaseDatabase.getInstance().getReference().child("Childes").child(user_id);
        kidsListener=kidsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {


                // only children without a linked device are listed, as they stand now
                children.clear();
                for(DataSnapshot data:snapshot.getChildren()){
                    Child child= data.getValue(Child.class);
                    // Duplicates within one snapshot are judged by Child.equals.
                    if(!children.contains(child)) {
                        // Only children whose DEVICE_ID is the literal text "null" are kept; a
                        // child whose DEVICE_ID holds any other text is left out.
                        if(child.getDEVICE_ID().equals("null"))
                        children.add(child);
                    }
                }

                adapter.notifyDataSetChanged();


              // Whichever path loaded the list, the login form collapses back to the "or" button.
              or.setVisibility(View.VISIBLE);
              login_layout.setVisibility(View.GONE);


              // An empty list, including a parent with no Childes entry at all, shows the
              // no-children message.
              if(children.size()==0){
                  no_kids.setVisibility(View.VISIBLE);
              }else {
                  no_kids.setVisibility(View.INVISIBLE);
              }




                pd.dismiss();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(),error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * When the system reports that a rationale should be shown, the request waits for the user to
     * tap OK on an indefinite Snackbar anchored to the "or" button; otherwise it asks at once.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(or, "Camera access is required to display the camera preview.",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(DecoderActivity.this, new String[]{
                            Manifest.permission.CAMERA
                    }, MY_PERMISSION_REQUEST_CAMERA);
                }
            }).show();
        } else {
            Toast.makeText(getApplicationContext(), "Permission is not available. Requesting camera permission.",
                    Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_REQUEST_CAMERA);
        }
    }



    // Find ids and set listeners
    private void initView() {

        // qrCodeReaderView is assigned only here, so the null checks in the lifecycle methods and
        // in EMAIL_VERIFICATION depend on whether this has run.
        qrCodeReaderView = findViewById(R.id.qrdecoderview);
        resultTextView = findViewById(R.id.result_text_view);
        pointsOverlayView = findViewById(R.id.points_overlay_view);


        // Autofocus is retriggered every 2000 ms, that is, every two seconds.
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setBackCamera();

        qrCodeReaderView.startCamera();


    }




    /**
     * Checks both fields on each press so both error labels can show together. A well-formed email
     * sets validated, and any password problem then clears it.
     */
    private void START_LOGIN(){
        boolean validated=false;


        //check if email field is valid
        String Email=email.getText().toString();
        String Password=password.getText().toString();
        wrong_email.setVisibility(View.INVISIBLE);
        wrong_password.setVisibility(View.INVISIBLE);

        if(Email.length()==0){
            wrong_email.setVisibility(View.VISIBLE);
            wrong_email.setText(getResources().getText(R.string.email_empty));

        }else if(Email.length()<10 || !Email.contains("@")){
            wrong_email.setVisibility(View.VISIBLE);
            wrong_email.setText(getResources().getText(R.string.invalid_email));
        }else {
            validated=true;
        }

        if(Password.length()==0){
            validated=false;
            wrong_password.setVisibility(View.VISIBLE);
            wrong_password.setText(getResources().getText(R.string.please_enter_password));
        }else if (Password.length()<6){
            validated=false;
            wrong_password.setVisibility(View.VISIBLE);
            wrong_password.setText(getResources().getText(R.string.too_short));
        }


        if(validated){
            //login to firebase
            FIREBASE_LOGIN(Email,Password);

        }


    }



    /**
     * Queries Users for the entry whose EMAIL equals the typed address, then reads that entry by
     * key and compares its PASSWORD with USER_DATA.hash(password, email). Only on a match does it
     * continue to Firebase Auth sign-in.
     */
    private void FIREBASE_LOGIN(String Email, String Password) {
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        pd.show();
        FirebaseDatabase.getInstance().getReference().child("Users").orderByChild("EMAIL").equalTo(Email).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){

                    // The email is saved as soon as an account matches, before the password is
                    // checked.
                    USER_DATA.putString(getApplicationContext(),"email",Email);

                    // If several entries share the email, user_id ends up as the key of the last
                    // one the loop visits.
                    for(DataSnapshot data : snapshot.getChildren()){
                        user_id=data.getKey();
                    }

                    FirebaseDatabase.getInstance().getReference().child("Users").child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()){
                                String password_original=snapshot.child("PASSWORD").getValue().toString();
                                // The typed password is hashed together with the typed email
                                // before the comparison, in the same way ForgotActivity builds the
                                // stored value.
                                if(password_original.equals(USER_DATA.hash(Password,Email))){

                                    //check if email is verified
                                    String secret=snapshot.child("FIREBASE_PASSWORD").getValue().toString();
                                    // Firebase Auth is given the record's FIREBASE_PASSWORD value,
                                    // not the typed password.
                                    EMAIL_VERIFICATION(Email,secret);

                                }else {
                                    pd.dismiss();
                                    wrong_password.setVisibility(View.VISIBLE);
                                    wrong_password.setText(getResources().getText(R.string.wrong_password));
                                }

                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            pd.dismiss();
                            Toast.makeText(getApplicationContext(),error.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    });






                }else {
                    // No entry has this email, so the message appears under the email field.
                    wrong_email.setVisibility(View.VISIBLE);
                    wrong_email.setText(getResources().getText(R.string.invalid_user));
                    pd.dismiss();


                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(),error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Signs in to Firebase Auth only to read the account's verified flag. An unverified account
     * shows the verify message and stops there; a verified one loads the children for the user_id
     * that FIREBASE_LOGIN set. The dialog stays up, relabelled, until a callback in
     * SHOW_CHILDES_LIST dismisses it.
     */
    private void EMAIL_VERIFICATION(String Email, String Secret) {
        pd.setMessage("Verifying email...");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(Email,Secret).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if(task.isSuccessful()){
                    if(!FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()){
                        wrong_email.setVisibility(View.VISIBLE);
                        wrong_email.setText(getResources().getText(R.string.verify_now));
                        pd.dismiss();
                    }else{
                        hideKeyboard(DecoderActivity.this);
                        TextView scanning = findViewById(R.id.scanning);
                        scanning.setText("Matched, select from kids list please");
                        USER_DATA.putString(getApplicationContext(),"email",Email);
                        pd.setMessage("Loading kids list...");
                        // The null check covers a login made when camera permission was never
                        // granted, in which case initView never ran.
                        if(qrCodeReaderView!=null) qrCodeReaderView.stopCamera();
                        SHOW_CHILDES_LIST(user_id);
                    }
                }else {
                    pd.dismiss();
                    // Any sign-in failure ends with this generic toast.
                    Toast.makeText(getApplicationContext(),"task failed !!",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flag 0 requests an unconditional hide for the window that the view belongs to.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }





}
