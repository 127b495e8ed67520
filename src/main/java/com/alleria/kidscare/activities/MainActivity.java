/*
 * Hosts the navigation drawer and its fragments for the signed-in user and keeps the drawer header
 * in sync with Firebase. Each refresh replaces one of two realtime listeners: one on
 * Users/<user_id> that shows the username and sets USER_DATA.premium, and one on Childes/<user_id>
 * that counts child records into USER_DATA.count. Both read the user_id saved by LoginActivity.
 * The old listener is removed before a new one is added, so only one of each stays attached, and
 * onDestroy removes both.
 */
package com.alleria.kidscare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.alleria.kidscare.R;
import com.alleria.kidscare.configurations.Child;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Lists the top-level destinations; on these the toolbar shows the drawer toggle instead of an
     * Up arrow.
     */
    private AppBarConfiguration appBar;
    private NavigationView navigationView;
    private TextView username;
    private TextView kids_num;
    private MenuItem logout;
    private ProgressBar progressBar;
    /**
     * Each reference is kept with its listener so the exact listener can later be removed from the
     * node it was added to.
     */
    private DatabaseReference userRef, kidsRef;
    private ValueEventListener userListener, kidsListener;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so
     * destroying an older MainActivity does not clear a newer one.
     */
    public static MainActivity mainActivity ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        mainActivity = MainActivity.this;

        appBar = new AppBarConfiguration.Builder(
                R.id.nav_home,
                R.id.nav_time,
                R.id.nav_location,
                R.id.nav_devices,
                R.id.nav_profile)
                .setOpenableLayout(drawer)
                .build();

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBar);
        NavigationUI.setupWithNavController(navigationView, navController);

        //navigation head
        View view = navigationView.getHeaderView(0);
        username = view.findViewById(R.id.username);
        kids_num = view.findViewById(R.id.count);
        progressBar = view.findViewById(R.id.loading);
        progressBar.setVisibility(View.GONE);

        //navigation menu
        logout = navigationView.getMenu().getItem(5);
        logout.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Clearing "islogin" stops LoginActivity.onStart from sending the user straight
                // back here. Returning false leaves the click not marked as consumed.
                USER_DATA.putBoolean(getApplicationContext(),"islogin",false);
                USER_DATA.putBoolean(getApplicationContext(),"isParent",false);
                Intent intent = new Intent(MainActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();

                return false;
            }
        });

        // First fill of the header; onResume and onPause register the user listener again.
        UPDATE_NAV_HEAD();
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Opens the drawer on top-level destinations or pops the back stack elsewhere, falling
        // back to the activity default when neither applies.
        return NavigationUI.navigateUp(navController, appBar)
                || super.onSupportNavigateUp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UPDATE_NAV_HEAD();
        // The kid count is loaded only from here, which still covers first launch because onResume
        // always follows onCreate.
        GET_KIDS_NUM();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UPDATE_NAV_HEAD();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userListener != null) userRef.removeEventListener(userListener);
        if (kidsListener != null) kidsRef.removeEventListener(kidsListener);
        if (mainActivity == this) mainActivity = null;
    }

    private void UPDATE_NAV_HEAD() {

        // Both header loads share this one spinner, so whichever callback arrives first hides it,
        // even if the other load is still running.
        progressBar.setVisibility(View.VISIBLE);
        String parent_id = USER_DATA.getString(getApplicationContext(),"user_id");

        if (userListener != null) userRef.removeEventListener(userListener);
        userRef = FirebaseDatabase.getInstance().getReference().child("Users").child(parent_id);
        userListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                progressBar.setVisibility(View.GONE);
                if (snapshot.exists()){
                    String name = snapshot.child("USERNAME").getValue().toString();
                    username.setText(name);

                    //Get premium data for app
                    if (snapshot.hasChild("premium")){
                        if (snapshot.child("premium").getValue().toString().equals("yes")){
                            USER_DATA.premium=true;
                        } else {
                            USER_DATA.premium=false;
                        }
                    } else {
                        USER_DATA.premium=false;
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void GET_KIDS_NUM() {

        progressBar.setVisibility(View.VISIBLE);
        String user_id = USER_DATA.getString(getApplicationContext(),"user_id");

        if (kidsListener != null) kidsRef.removeEventListener(kidsListener);
        kidsRef = FirebaseDatabase.getInstance().getReference().child("Childes").child(user_id);
        kidsListener = kidsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                progressBar.setVisibility(View.GONE);

                // Rebuilt from scratch on every change; a child equal, by Child.equals, to one
                // already listed is moved to the end rather than added again, so the count is of
                // distinct entries.
                List<Child> list = new ArrayList<>();

                for (DataSnapshot snap : snapshot.getChildren()) {

                    Child child = snap.getValue(Child.class);
                    if(list.contains(child)){
                        list.remove(child);
                        list.add(child);
                    } else {
                        list.add(child);
                    }

                }

                // Stored in the static USER_DATA.count so the number outlives this callback; for
                // example, three distinct records show "3 kids".
                USER_DATA.count = list.size();
                kids_num.setText(USER_DATA.count + " kids");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressBar.setVisibility(View.GONE);
            }
        });

    }

}
