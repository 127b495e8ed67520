/*
 * Lets a parent add a child record, or edit one passed in through intent extras, at
 * Childes/<parent id>/<child id> in the Firebase Realtime Database. The form holds a name, an age
 * set with plus and minus buttons, and an optional gallery picture stored by onActivityResult. The
 * add button sends a save with a picked content URI to ADD_CHILD_WITH_IMAGE, which uploads to
 * Firebase Storage first, and any other save to UPDATE_CHILD_INFO. When a new child is stored,
 * USER_DATA.count plus one goes to Users/<parent id>/KIDS_NUM and to the "kids" preference, and
 * the form is reset.
 */
package com.alleria.kidscare.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Edit mode is signalled by a "name" extra, which must arrive with "id", "age" and "image" extras,
 * since onCreate and the add button read all four.
 */
public class AddingActivity extends AppCompatActivity {
        /**
         * Request code for the gallery pick; onActivityResult does not compare it, so any result
         * coming back with RESULT_OK is taken as a picked image.
         */
        private static final int GALLERY_REQUEST_CODE1 = 184;
        private ImageView image, plus, minus;
        private  TextView child_age;
        private Button add_child;
        private EditText child_name;
        /**
         * Age in whole years, shown as "N years"; the minus button keeps it at zero or above, and
         * zero blocks saving.
         */
        private  int year =0;
        private Uri uri;
        private String filePath="";
        private String image_name="no image";
        private Bitmap bitmap;
        /**
         * downloadURL is the image UPDATE_CHILD_INFO stores when no picture is uploaded,
         * "no_image" for a new child; child_id gets a fresh random value on each save unless
         * edit-mode extras replace it.
         */
        private  String downloadURL ="no_image" ,child_id ="";
        private  String  parent_id ;
        private ProgressDialog pd;
        /**
         * Kid total written after a new child, computed as USER_DATA.count plus one before the
         * database writes start.
         */
        private int count=0;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adding);
        pd =new ProgressDialog(this);
        image = findViewById(R.id.image);
        plus = findViewById(R.id.plus);
        minus = findViewById(R.id.minus);
        child_name = findViewById(R.id.child_name);
        child_age = findViewById(R.id.age);
        add_child = findViewById(R.id.add_child);
        child_age.setText(year+" years");
        // Every database path this screen reads or writes is keyed by this parent id.
        parent_id = USER_DATA.getString(getApplicationContext(), "user_id");
        // Error markers start hidden and are hidden again at the start of each save attempt.
        findViewById(R.id.wrong_image).setVisibility(View.INVISIBLE);
        findViewById(R.id.wrong_name).setVisibility(View.INVISIBLE);
        findViewById(R.id.wrong_age).setVisibility(View.INVISIBLE);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the gallery picker; the chosen picture comes back through
                // onActivityResult.
                Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i,GALLERY_REQUEST_CODE1);
            }
        });

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                year++;
                child_age.setText(year+" years");
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At zero the press does nothing, so the age never goes negative.
                if(year>0) {
                    year--;
                    child_age.setText(year + " years");
                }
            }
        });

        add_child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.wrong_image).setVisibility(View.INVISIBLE);
                findViewById(R.id.wrong_name).setVisibility(View.INVISIBLE);
                findViewById(R.id.wrong_age).setVisibility(View.INVISIBLE);
                String name = child_name.getText().toString();
                // Both checks run, so an empty name with age zero shows both markers at once;
                // saving goes on only when the name is non-empty and the age is not zero.
                if (year == 0) {
                    findViewById(R.id.wrong_age).setVisibility(View.VISIBLE);
                }
                if (name.length() == 0) {
                    findViewById(R.id.wrong_name).setVisibility(View.VISIBLE);

                }
                else if (year != 0) {
                    Random r = new Random();
                    // nextInt(1000000000) yields 0 to 999999999, so the id ranges from 1 to
                    // 1000000000; a draw of 0 becomes "1".
                    int id = r.nextInt(1000000000) + 1;
                    child_id="" +id;
                    if (getIntent().hasExtra("name")) {
                        child_id = getIntent().getStringExtra("id");
                        downloadURL = getIntent().getStringExtra("image");
                    }
                    // A picked gallery picture gives a content URI here; otherwise the record is
                    // written with the current downloadURL, "no_image" for a new child or the
                    // intent's image URL when editing.
                    if(filePath.startsWith("content://"))
                        ADD_CHILD_WITH_IMAGE(child_id, name, year + "");
                    else
                        UPDATE_CHILD_INFO(child_id, name, year ,downloadURL);
                }
            }
        });
            // Edit mode fills the fields from extras; "age" must be a decimal integer string or
            // Integer.parseInt throws NumberFormatException and onCreate fails.
            if (getIntent().hasExtra("name")) {
                add_child.setText("update information");
                child_name.setText(getIntent().getStringExtra("name"));
                year = Integer.parseInt(getIntent().getStringExtra("age"));
                child_age.setText(year + " years");
                child_id = getIntent().getStringExtra("id");
                downloadURL =getIntent().getStringExtra("image");
                // Picasso shows ic_boy until the stored image loads.
                Picasso.get().load(downloadURL).placeholder(R.drawable.ic_boy).into(image);
            }
    }

    /**
     * Writes the child record when no picture is uploaded. One read of Childes/<parent>/<id>
     * chooses the branch: if the node exists, updateChildren merges the map in and only a toast
     * follows; if not, the record is created, KIDS_NUM is set to the new count and the form is
     * reset. The dialog is non-cancelable, and every outcome below dismisses it.
     */
    private void UPDATE_CHILD_INFO(final String id, final String name, final int childAge, String imageUrl) {
           pd.setMessage("Updating child information..");
           pd.setCancelable(false);
           pd.show();
           // Age is stored as a string, device_ID as the text "null", location, last_lock and
           // last_place as 0, and state as "unlocked"; because updateChildren merges these keys,
           // editing an existing child also sets those fields back to these starting values.
           final Map<String, Object> map = new HashMap<>();
                map.put("child_ID", id);
                map.put("parent_ID", parent_id);
                map.put("childname", name);
                map.put("age", String.valueOf(childAge));
                map.put("image",imageUrl);
                map.put("device_ID", "null");
                map.put("lat", 0);
                map.put("long", 0);
                map.put("last_lock",0);
                map.put("last_place", 0);
                map.put("state", "unlocked");

           FirebaseDatabase.getInstance().getReference().child("Childes").child(parent_id)
                   .child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // Existence of the node separates an edit from a new child, so KIDS_NUM is
                    // raised only when this id had no node yet.
                    if (dataSnapshot.exists()) {
                        FirebaseDatabase.getInstance().getReference().child("Childes").child(parent_id)
                                .child(id).updateChildren(map).addOnSuccessListener(new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object o) {
                                pd.dismiss();
                                Toast.makeText(getApplicationContext(), "Updated successfully", Toast.LENGTH_SHORT).show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                pd.dismiss();
                                Toast.makeText(AddingActivity.this, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else{
                        // The count comes from the local USER_DATA.count, not from the server's
                        // KIDS_NUM; a count of 2 gives 3.
                        count=USER_DATA.count;
                        count++;
                                FirebaseDatabase.getInstance().getReference().child("Childes").child(parent_id)
                                .child(id).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        // Runs once the child write completes; a failed write
                                        // is reported by the failure listener below.
                                        if (!task.isSuccessful()) return;
                                        // KIDS_NUM is written only after the child node write
                                        // succeeds; with the example above it becomes 3 here and
                                        // in the "kids" preference.
                                        FirebaseDatabase.getInstance().getReference().child("Users").child(parent_id).child("KIDS_NUM").setValue(count).
                                                addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {

                                                        // This completion handler does not check
                                                        // task.isSuccessful, so the form is cleared whether
                                                        // or not the KIDS_NUM write succeeded.
                                                        Toast.makeText(getApplicationContext(), "Child added successfully", Toast.LENGTH_SHORT).show();
                                                        child_name.setText("");
                                                        year = 0;
                                                        child_age.setText(year + " years");
                                                        image_name = "";
                                                        filePath = "";
                                                        downloadURL = "no_image";
                                                        image.setImageResource(R.drawable.ic_boy);
                                                        USER_DATA.putInt(getApplicationContext(),"kids",count);
                                                        pd.dismiss();
                                                    }
                                                });

                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        pd.dismiss();
                                        Toast.makeText(AddingActivity.this, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }
                }
                // A failed or cancelled read only reports the error; nothing is written.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    pd.dismiss();
                    Toast.makeText(getApplicationContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
    }


    /**
     * Save with a picked picture; it needs uri set by onActivityResult, or it only shows a toast.
     * The file goes to Storage under uploads/, then the record is merged into
     * Childes/<parent>/<id> with the download URL, without the existence read UPDATE_CHILD_INFO
     * does.
     */
    private void ADD_CHILD_WITH_IMAGE(final String id, final String name, final String age) {
        if(uri!=null){

            pd.setMessage("% uploading...");
            pd.setCancelable(false);
            pd.show();
            // count is USER_DATA.count plus one for both an add and an edit; only the add case
            // later stores it.
            count=USER_DATA.count;
            count++;

            StorageReference uploder =FirebaseStorage.getInstance().getReference("uploads");
            // File name is the current time in milliseconds plus the MIME extension, such as
            // <millis>.jpg for a JPEG; if the extension lookup returns null, string concatenation
            // writes the text "null" instead.
            final StorageReference fileref = uploder.child(System.currentTimeMillis()+"."+getFileExtension(uri));
            // Listeners bound to this activity are removed when it stops, so a success arriving
            // after that runs nothing.
            fileref.putFile(uri).addOnSuccessListener(AddingActivity.this,
                    new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            pd.setMessage("Saving child information ...");
                            // After 500 ms the dialog's progress value is set to 0; the message
                            // set just above stays.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pd.setProgress(0);
                                }
                            }, 500);
                            // Download URL is requested from the reference the upload just wrote.
                            Task<Uri> imgechild = taskSnapshot.getStorage().getDownloadUrl();
                            // Busy-wait until the download URL is available
                            while (!imgechild.isComplete()) {}
                            // The loop above ends only once the task completes; getResult then
                            // returns the URL, or throws if that task failed.
                            Uri childImage = imgechild.getResult();
                            downloadURL = childImage.toString();
                            // Same fields as UPDATE_CHILD_INFO, with the new download URL as the
                            // image.
                            Map<String, Object> map = new HashMap<>();
                            map.put("child_ID", id);
                            map.put("parent_ID", parent_id);
                            map.put("childname", name);
                            map.put("age", String.valueOf(age));
                            map.put("image", downloadURL);
                            map.put("device_ID", "null");
                            map.put("lat", 0);
                            map.put("long", 0);
                            map.put("last_lock", 0);
                            map.put("last_place",  0);
                            map.put("state", "unlocked");

                            FirebaseDatabase.getInstance().getReference().child("Childes").child(parent_id)
                                    .child(id).updateChildren(map).addOnSuccessListener(new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object o) {

                                    Toast.makeText(getApplicationContext(), "Child added successfully", Toast.LENGTH_SHORT).show();
                                    child_name.setText("");
                                    year = 0;
                                    child_age.setText(year + " years");
                                    image_name = "";
                                    filePath = "";
                                    downloadURL = "no_image";
                                    image.setImageResource(R.drawable.ic_boy);
                                    // A new child raises KIDS_NUM and "kids", as on the path without a picture.
                                    if (!getIntent().hasExtra("name")) {
                                        FirebaseDatabase.getInstance().getReference().child("Users").child(parent_id).child("KIDS_NUM").setValue(count);
                                        USER_DATA.putInt(getApplicationContext(),"kids",count);
                                    }

                                    pd.dismiss();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    pd.dismiss();
                                    Toast.makeText(AddingActivity.this, "Error :" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    ).addOnFailureListener(new OnFailureListener() {
                // Upload failure shows the exception message; no record is written.
                @Override
                public void onFailure(@NonNull Exception e) {
                    pd.dismiss();Toast.makeText(AddingActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(@NonNull UploadTask.TaskSnapshot snapshot) {
                    // Percent of bytes sent, truncated for display: 512 of 2048 bytes gives 25.0
                    // and the text "25% uploading..".
                    double progress = snapshot.getBytesTransferred() * 100.0 / snapshot.getTotalByteCount();
                    pd.setMessage((int)progress+"% uploading..");
                }
            });
        }
        else {
            Toast.makeText(this, "No file selected", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // A cancelled pick leaves uri and filePath as they were, so an earlier picture stays
        // selected.
        if (resultCode == RESULT_OK) {
            uri = data.getData();
            filePath = uri.toString();
            Random random = new Random();
            int i = random.nextInt(1000000000) + 1;
            // image_name gets a random label from 1 to 1000000000; the upload names its file by
            // time instead.
            image_name = i+"";
            // Only content URIs are previewed, the same test the add button uses to choose the
            // upload path.
            if(filePath.startsWith("content://"))
            image.setImageURI(uri);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Looks up the picked item's MIME type through the ContentResolver and maps it to an
     * extension, such as image/png to png; returns null when the type is unknown.
     */
    private String getFileExtension(Uri uri){
        ContentResolver cr = getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getExtensionFromMimeType(cr.getType(uri));
    }
    }
