/*
 * Drives the QR-code screen that links this phone to one of a parent's children, under
 * Robolectric. Each test starts the activity and gives it input in one of two ways: scanned text
 * through onQRCodeRead, or the email and password form. It then checks the kids list, the messages
 * shown and the database paths written. The camera feature is switched on before every test. The
 * last test reaches into the reader view's fields to see the preview stop on pause and start again
 * on resume.
 */
package com.alleria.kidscare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.activities.DecoderActivity;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.client.android.camera.open.OpenCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DecoderActivityTest extends AppTest {

    /**
     * Counts rows through the adapter rather than laid-out children, so it reflects every child
     * the activity bound.
     */
    private static int listed(DecoderActivity a) {
        return ((RecyclerView) a.findViewById(R.id.recylerView)).getAdapter().getItemCount();
    }

    /**
     * Starts a new decoder and passes the text as if the camera had read it, with null as the
     * second argument. It then idles so the caller's asserts see the outcome of the lookup the
     * read triggers.
     */
    private static DecoderActivity scanned(String parent) {
        DecoderActivity a = start(DecoderActivity.class, null);
        a.onQRCodeRead(parent, null);
        idle();
        return a;
    }

    @Before // a phone with a camera
    public void camera() {
        // Runs before each test starts its activity, so the activity sees a device that reports a
        // camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test // by QR code: only the unlinked child is offered, a tap links this phone to it
    public void qrCodeListsUnlinkedChildAndLinksThisPhone() {
        // ANDROID_ID is set to a known value so the later read of device_ID can be compared with
        // it exactly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-" + id);
        scanned("https://example.com/" + id); // an ordinary code, no parent's id
        assertEquals("Parent account dose not exist", ShadowToast.getTextOfLatestToast());
        String uid = parent(id + "@mail.com", "Secret12", "+20" + id.substring(id.length() - 9), true);
        // Ali's device field is "null" and Mona's is "other-phone". Only one row is expected, so
        // only the "null" child counts as unlinked.
        child(uid, id + "a", "Ali", "null");
        child(uid, id + "b", "Mona", "other-phone");
        DecoderActivity a = scanned(uid);
        assertEquals(1, listed(a));
        assertEquals("Matched, select from kids list please", text(a.findViewById(R.id.qr_layout), R.id.scanning));
        // Tapping the only row writes this phone's ANDROID_ID into Ali's device_ID and finishes
        // the activity, which the next two asserts check.
        click(((RecyclerView) a.findViewById(R.id.recylerView)).findViewHolderForAdapterPosition(0).itemView);
        assertEquals("phone-" + id, read("Childes/" + uid + "/" + id + "a/device_ID"));
        assertTrue(a.isFinishing());
        // A second scan of the same parent lists nobody, since both children now have a device,
        // and shows the no_child view instead.
        DecoderActivity b = scanned(uid);
        assertEquals(0, listed(b));
        assertTrue(shown(b, R.id.no_child));
    }

    @Test // by email, camera refused: field checks, unverified parent, verified parent's children
    public void emailLoginChecksFieldsAndVerificationThenListsChildren() {
        DecoderActivity a = start(DecoderActivity.class, null);
        // The or button swaps the scanner for the login form, which must be visible before typing
        // into it.
        click(a, R.id.or_button);
        assertTrue(shown(a, R.id.login_layout));
        View form = a.findViewById(R.id.login_layout);
        type(a, R.id.email, "");
        type(a, R.id.password, "abc");
        click(a, R.id.login);
        // An empty email and a three-character password give both errors on one click. Joining the
        // two texts checks them in a single assert.
        assertEquals(string(R.string.email_empty) + string(R.string.too_short), text(form, R.id.wrong_email) + text(form, R.id.wrong_password));
        // This parent is created unverified. The right password therefore yields verify_now in the
        // email error slot, not a list.
        parent(id + "u@mail.com", "Secret12", "+21" + id.substring(id.length() - 9), false);
        type(a, R.id.email, id + "u@mail.com");
        type(a, R.id.password, "Secret12");
        click(a, R.id.login);
        assertEquals(string(R.string.verify_now), text(form, R.id.wrong_email));
        String failing = parent(id + "f@mail.com", "Secret12", "+22" + id.substring(id.length() - 9), true);
        // Overwriting FIREBASE_PASSWORD makes sign-in fail even though the typed password matches
        // the stored one. The test expects the failure toast and a closed dialog.
        db("Users/" + failing + "/FIREBASE_PASSWORD").setValue("not the account's");
        type(a, R.id.email, id + "f@mail.com");
        click(a, R.id.login);
        assertEquals("task failed !!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String uid = parent(id + "@mail.com", "Secret12", "+20" + id.substring(id.length() - 9), true);
        child(uid, id + "a", "Ali", "null");
        // Only the email is retyped; the password field still holds Secret12 from the earlier
        // steps.
        type(a, R.id.email, id + "@mail.com");
        click(a, R.id.login);
        assertEquals(1, listed(a));
        assertFalse(shown(a, R.id.login_layout));
    }

    @Test // the preview that a pause stops runs again on resume
    public void cameraRunsAgainAfterAPause() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera 0 with Robolectric so the reader view has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<DecoderActivity> c = Robolectric.buildActivity(DecoderActivity.class).setup();
        QRCodeReaderView view = c.get().findViewById(R.id.qrdecoderview);
        view.surfaceCreated(view.getHolder()); // as the window hands the view its surface
        // Reads the private mCameraManager and its openCamera field by reflection to reach the
        // Camera whose shadow reports whether preview is running.
        OpenCamera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mCameraManager"), "openCamera");
        assertTrue(shadowOf(camera.getCamera()).isPreviewing());
        c.pause();
        assertFalse(shadowOf(camera.getCamera()).isPreviewing());
        c.resume();
        assertTrue(shadowOf(camera.getCamera()).isPreviewing());
    }
}
