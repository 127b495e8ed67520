/*
 * Tests the parent's main screen after login. It covers the drawer header's name and kid count,
 * each drawer destination, and logout clearing the stored flags. It also covers the home list
 * opening AddingActivity, the devices page's QR code, the profile page, and a header that stops
 * updating once destroyed. main() logs in, adds two children and starts the activity, keeping the
 * parent's uid in the uid field for later asserts.
 */
package com.alleria.kidscare;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.activities.AddingActivity;
import com.alleria.kidscare.activities.LoginActivity;
import com.alleria.kidscare.activities.MainActivity;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

public class MainActivityTest extends AppTest {

    private String uid;

    private MainActivity main() {
        uid = loggedIn();
        child(uid, id + "a", "Ali", "null");
        child(uid, id + "b", "Mona", "null");
        return start(MainActivity.class, null);
    }

    /**
     * Runs the menu item as if tapped, then idles so the navigation it triggers has settled before
     * the caller checks it.
     */
    private static void open(MainActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test // header, each destination, log out
    public void drawerShowsParentOpensDestinationsAndLogsOut() {
        MainActivity a = main();
        NavigationView nav = a.findViewById(R.id.nav_view);
        assertEquals("Sara", text(nav.getHeaderView(0), R.id.username));
        // "2 kids" matches the two children main() adds before starting.
        assertEquals("2 kids", text(nav.getHeaderView(0), R.id.count));
        for (int d : new int[]{R.id.nav_time, R.id.nav_location, R.id.nav_devices, R.id.nav_profile, R.id.nav_home}) {
            open(a, d);
            // After each item, the nav controller's current destination must be that item's id.
            assertEquals(d, Navigation.findNavController(a, R.id.nav_host_fragment).getCurrentDestination().getId());
        }
        // Both flags are set true first, so the assert after logout shows each one was cleared.
        USER_DATA.putBoolean(app, "islogin", true);
        USER_DATA.putBoolean(app, "isParent", true);
        open(a, R.id.logout);
        assertFalse(USER_DATA.getBoolean(app, "islogin") || USER_DATA.getBoolean(app, "isParent"));
        assertEquals(LoginActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    @Test // add, and a tapped child with its extras
    public void homeOpensAddingEmptyOrWithChild() {
        MainActivity a = main();
        click(a, R.id.add);
        assertEquals(AddingActivity.class.getName(), next(a));
        // Row 0 is Ali. Its extras are joined into one string, with age 7 and no_image expected
        // for a child created with image "null".
        click(((RecyclerView) a.findViewById(R.id.recylerView)).findViewHolderForAdapterPosition(0).itemView);
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(AddingActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Ali " + id + "a 7 no_image", i.getStringExtra("name") + " " + i.getStringExtra("id") + " "
                + i.getStringExtra("age") + " " + i.getStringExtra("image"));
    }

    @Test
    public void devicesShowsUserIdAsQrCode() throws Exception {
        MainActivity a = main();
        open(a, R.id.nav_devices);
        // Reads the devices page's bitmap pixels and decodes them with ZXing; the text must be the
        // parent's uid.
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.qr)).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // PURE_BARCODE: the image is the code itself, which the general detector misreads now and then
        assertEquals(uid, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    @Test
    public void profileShowsStoredUser() {
        MainActivity a = main();
        open(a, R.id.nav_profile);
        View f = a.findViewById(R.id.nav_host_fragment);
        // Name, email and phone from the profile fragment are joined so one assert checks all
        // three.
        assertEquals("Sara " + id + "@mail.com +201001234567", text(f, R.id.name) + " " + text(f, R.id.email) + " " + text(f, R.id.phone));
    }

    @Test
    public void headerHearsNothingOnceDestroyed() {
        uid = loggedIn();
        // Only one child exists before destroy, so a count of 1 afterwards shows the header heard
        // no later change.
        child(uid, id + "a", "Ali", "null");
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View head = ((NavigationView) ctl.get().findViewById(R.id.nav_view)).getHeaderView(0);
        // Runs the activity through to destroy. The username change and the second child that
        // follow must leave the header at "Sara 1 kids".
        ctl.pause().resume().pause().stop().destroy();
        db("Users/" + uid + "/USERNAME").setValue("Omar");
        child(uid, id + "b", "Mona", "null");
        idle();
        assertEquals("Sara 1 kids", text(head, R.id.username) + " " + text(head, R.id.count));
    }
}
