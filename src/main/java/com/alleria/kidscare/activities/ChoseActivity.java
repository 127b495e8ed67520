/*
 * Role picker: the parent tile records isParent as true in USER_DATA and opens LoginActivity,
 * while the child tile opens DecoderActivity and closes this screen.
 */
package com.alleria.kidscare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alleria.kidscare.R;
import com.alleria.kidscare.configurations.USER_DATA;

public class ChoseActivity extends AppCompatActivity {
private RelativeLayout parent,child;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose);
        parent =findViewById(R.id.parent);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the parent path writes this flag; the child path leaves any earlier value
                // in place.
                USER_DATA.putBoolean(getApplicationContext(),"isParent",true);
                Intent i = new Intent(ChoseActivity.this,LoginActivity.class);
                startActivity(i);
            }
        });
        child =findViewById(R.id.child);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ChoseActivity.this,DecoderActivity.class);
                startActivity(i);
                // Finishing drops this picker from the back stack on the child path; the parent
                // path keeps it there.
                finish();
            }
        });
    }
}
