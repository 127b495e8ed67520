/*
 * Before each test it sets up the Picasso and Firebase init providers. Its helpers run the main
 * looper after each action, so posted work and callbacks, such as read's listener, finish before
 * the next assertion. It also seeds state the way the app's own screens would: a signed-up parent
 * in auth and Users, a logged-in parent in USER_DATA, and child records in Childes.
 */
package com.alleria.kidscare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.activities.MainActivity;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The app's host for each test: its content providers, the main looper, and the shared database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Unique per test, since the database and the accounts live as long as the process. */
    protected final String id = "t" + System.nanoTime();
    protected Application app;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // Each authority is the app's package followed by the suffix that library's provider uses.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.alleria.kidscare.com.squareup.picasso");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.alleria.kidscare.firebaseinitprovider");
    }

    protected static void idle() {
        // idle runs every task already queued on the main looper, including ones posted while it
        // runs, then returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    protected static Object read(String path) {
        // A one-element array lets the anonymous listener store the value, since it can only
        // capture effectively final locals.
        final Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Once the looper is idle the callback has run. A path with no data yields null, as
        // assertNull(read(...)) relies on.
        idle();
        return value[0];
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup brings the activity to resumed; idle then lets work queued during startup, such as
        // database listeners, deliver.
        T a = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Sets the text directly, without key events.
     */
    protected static void type(Activity a, int view, String text) {
        ((TextView) a.findViewById(view)).setText(text);
    }

    protected static void click(View view) {
        // performClick runs the click listener at once; idle then runs whatever the listener
        // posted.
        view.performClick();
        idle();
    }

    protected static void click(Activity a, int view) {
        click(a.findViewById(view));
    }

    protected static String text(View root, int view) {
        return ((TextView) root.findViewById(view)).getText().toString();
    }

    protected static String text(Activity a, int view) {
        // The search starts at the decor view, so any view in the window can be found.
        return text(a.getWindow().getDecorView(), view);
    }

    /** MainActivity opened at drawer destination nav; returns the first row of its list. */
    protected static View firstRow(int nav) {
        // Row 0 is read only after the drawer action and idle, so the list has been filled and
        // laid out. With no children, findViewHolderForAdapterPosition returns null and the next
        // line throws.
        MainActivity a = start(MainActivity.class, null);
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(nav, 0);
        idle();
        return ((RecyclerView) a.findViewById(R.id.recylerView)).findViewHolderForAdapterPosition(0).itemView;
    }

    protected static boolean shown(Activity a, int view) {
        return a.findViewById(view).getVisibility() == View.VISIBLE;
    }

    protected String string(int res) {
        return app.getString(res);
    }

    protected String string(String name) {
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException.
        return string(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** The activity that a started, by class name, or null. */
    protected static String next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so successive calls step through
        // the started activities in order.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    protected static int minutesNow(int offset) {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight plus offset, with no wrap. At 14:05 with offset 10 it gives
        // 14*60+5+10 = 855, and near midnight it can pass 1439 or go below 0.
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + offset;
    }

    /** A signed-up parent as RegisterActivity leaves one (verified or not); returns the user id. */
    protected String parent(String email, String password, String phone, boolean verified) {
        // The hash replaces the plain password before sign-up, so the account secret and the
        // stored PASSWORD are both the hash.
        password = USER_DATA.hash(password, email);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        if (verified) {
            FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
            FirebaseAuth.followVerificationLink(email);
        }
        Map<String, Object> user = new HashMap<>();
        user.put("USERNAME", "Sara");
        user.put("PHONE", phone);
        user.put("EMAIL", email);
        user.put("USER_ID", uid);
        user.put("PASSWORD", password);
        user.put("FIREBASE_PASSWORD", password);
        user.put("DEVICE_ID", "parent-phone");
        // KIDS_NUM starts at 0; the add and edit tests measure against this value.
        user.put("KIDS_NUM", 0);
        // setValue replaces the whole Users/<uid> node with this map.
        db("Users/" + uid).setValue(user);
        return uid;
    }

    /** A parent logged in on this phone, as LoginActivity leaves one. */
    protected String loggedIn() {
        // The email and phone come from id so each test gets its own account. For example, id
        // t5000123456789 gives the phone +20123456789, from its last nine characters.
        String uid = parent(id + "@mail.com", "Secret12", "+20" + id.substring(id.length() - 9), true);
        // These keys are what the screens read back, such as user_id for the child list and QR
        // code and name, email and phone for the profile.
        USER_DATA.putString(app, "user_id", uid);
        USER_DATA.putString(app, "name", "Sara");
        USER_DATA.putString(app, "email", id + "@mail.com");
        USER_DATA.putString(app, "phone", "+201001234567");
        return uid;
    }

    /** A child's record as AddingActivity writes it. */
    protected static void child(String parent, String child, String name, String device) {
        Map<String, Object> map = new HashMap<>();
        map.put("child_ID", child);
        map.put("parent_ID", parent);
        map.put("childname", name);
        map.put("age", "7");
        map.put("image", "no_image");
        map.put("device_ID", device);
        map.put("state", "unlocked");
        // updateChildren merges these fields into the node, leaving any other existing fields of
        // that child in place.
        db("Childes/" + parent + "/" + child).updateChildren(map);
    }
}
