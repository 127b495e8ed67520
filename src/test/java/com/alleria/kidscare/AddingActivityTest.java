/*
 * form() logs a parent in, sets USER_DATA.count, and opens an empty form. added() fills a name and
 * age, submits, and returns the single child then stored under Childes/<parent>. The tests cover
 * the name and age checks, a gallery picture stored as a local file, and editing a child picked
 * from the home list. They also check when the parent's KIDS_NUM and the saved kids value change.
 */
package com.alleria.kidscare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alleria.kidscare.activities.AddingActivity;
import com.alleria.kidscare.configurations.USER_DATA;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class AddingActivityTest extends AppTest {

    private String p;
    private AddingActivity a;

    @Before
    public void form() {
        p = loggedIn();
        // After one new child the tests expect KIDS_NUM to be 3, one more than this 2. After an
        // edit it stays at the 0 that parent() wrote.
        USER_DATA.count = 2;
        a = start(AddingActivity.class, null);
    }

    /**
     * Each plus click adds one year from the form's current age; from a fresh form, two clicks
     * give age 2.
     */
    private Map<?, ?> added(String name, int clicks) {
        type(a, R.id.child_name, name);
        for (int i = 0; i < clicks; i++) click(a, R.id.plus);
        click(a, R.id.add_child);
        Map<?, ?> all = (Map<?, ?>) read("Childes/" + p);
        // Exactly one child must exist under the parent, so the returned map is that child
        // whatever key it was stored under.
        assertEquals(1, all.size());
        return (Map<?, ?>) all.values().iterator().next();
    }

    @Test
    public void refusesEmptyNameAndAgeThenAddsAndEmptiesTheForm() {
        // Submitting an untouched form shows both errors.
        click(a, R.id.add_child);
        assertTrue(shown(a, R.id.wrong_name) && shown(a, R.id.wrong_age));
        // minus, plus, minus goes 0, 0, 1, 0, so minus does not go below zero. Age 0 still fails
        // the age check, as the next assertions show.
        click(a, R.id.minus);
        click(a, R.id.plus);
        click(a, R.id.minus);
        type(a, R.id.child_name, "Adam");
        click(a, R.id.add_child);
        assertTrue(shown(a, R.id.wrong_age) && !shown(a, R.id.wrong_name));
        assertEquals("0 years", text(a, R.id.age));
        // Nothing is written while either check fails.
        assertNull(read("Childes/" + p));
        Map<?, ?> child = added("Adam", 2);
        // A new child has device_ID null because no phone is linked yet, and image no_image
        // because no picture was picked.
        assertEquals("Adam|2|null|no_image|" + p, child.get("childname") + "|" + child.get("age") + "|"
                + child.get("device_ID") + "|" + child.get("image") + "|" + child.get("parent_ID"));
        // The child's child_ID field equals the key it is stored under.
        assertEquals(child.get("child_ID"), ((Map<?, ?>) read("Childes/" + p)).keySet().iterator().next());
        assertEquals(3L, read("Users/" + p + "/KIDS_NUM"));
        // After a successful add, the form resets to an empty name, 0 years and a hidden age
        // error.
        assertEquals("", text(a, R.id.child_name));
        assertEquals("0 years", text(a, R.id.age));
        assertFalse(shown(a, R.id.wrong_age));
    }

    @Test
    public void uploadsAPictureFromTheGalleryFirst() throws Exception {
        click(a, R.id.image);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The last path segment comes from the test id, so each test registers its own stream.
        Uri uri = Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/" + id.substring(1));
        byte[] bytes = ("picture of " + id).getBytes();
        // The shadow content resolver will return exactly these bytes for uri.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The stored image is a file URI whose file holds the picked bytes unchanged.
        Uri image = Uri.parse((String) added("Adam", 1).get("image"));
        assertEquals("file", image.getScheme());
        assertArrayEquals(bytes, Files.readAllBytes(new File(image.getPath()).toPath()));
        assertEquals(3L, read("Users/" + p + "/KIDS_NUM"));
    }

    @Test
    public void editFromHomeWritesOverTheSameChild() {
        child(p, "c" + id, "Adam", "null");
        click(firstRow(R.id.nav_home));
        // Tapping the first home row started the edit intent; that intent opens the form here.
        a = start(AddingActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("Adam", text(a, R.id.child_name));
        // The "7" age written by child() shows as "7 years".
        assertEquals("7 years", text(a, R.id.age));
        assertEquals("update information", text(a, R.id.add_child));
        // Zero plus clicks keeps the age at 7, and the same child_ID is written over.
        Map<?, ?> child = added("Omar", 0);
        assertEquals("Omar|c" + id, child.get("childname") + "|" + child.get("child_ID"));
        // 0 is the value parent() wrote, so an edit leaves the count untouched.
        assertEquals(0L, read("Users/" + p + "/KIDS_NUM"));
    }

    @Test
    public void newChildWithoutPictureIsAddedNotUpdated() {
        added("Adam", 1);
        // The negative check confirms an add without a picture is not treated as an update.
        assertFalse(ShadowToast.showedToast("Updated successfully"));
        assertEquals(3L, read("Users/" + p + "/KIDS_NUM"));
    }

    @Test
    public void editWithAPictureLeavesTheKidsCount() {
        child(p, "c" + id, "Adam", "null");
        USER_DATA.putInt(app, "kids", 2);
        // The intent is built by hand with the same four extras HomeFragment sends.
        a = start(AddingActivity.class, new Intent(app, AddingActivity.class).putExtra("name", "Adam")
                .putExtra("id", "c" + id).putExtra("age", "7").putExtra("image", "no_image"));
        click(a, R.id.image);
        Uri uri = Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/" + id.substring(1));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[]{1}));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        added("Omar", 0);
        // The saved kids value stays 2 after an edit with a picture.
        assertEquals(2, app.getSharedPreferences("USER_DATA", 0).getInt("kids", 0));
    }
}
