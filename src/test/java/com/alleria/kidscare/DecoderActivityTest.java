package com.alleria.kidscare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.activities.DecoderActivity;

import org.junit.Before;
import org.junit.Test;

public class DecoderActivityTest extends AppTest {

    private static int listed(DecoderActivity a) {
        return ((RecyclerView) a.findViewById(R.id.recylerView)).getAdapter().getItemCount();
    }

    private static DecoderActivity scanned(String parent) {
        DecoderActivity a = start(DecoderActivity.class, null);
        a.onQRCodeRead(parent, null);
        idle();
        return a;
    }

    @Before // a phone with a camera
    public void camera() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Test // job 13 by QR code: only the unlinked child is offered, a tap links this phone to it
    public void qrCodeListsUnlinkedChildAndLinksThisPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-" + id);
        String uid = parent(id + "@mail.com", "Secret12", "+20" + id.substring(id.length() - 9), true);
        child(uid, id + "a", "Ali", "null");
        child(uid, id + "b", "Mona", "other-phone");
        DecoderActivity a = scanned(uid);
        assertEquals(1, listed(a));
        assertEquals("Matched, select from kids list please", text(a.findViewById(R.id.qr_layout), R.id.scanning));
        click(((RecyclerView) a.findViewById(R.id.recylerView)).findViewHolderForAdapterPosition(0).itemView);
        assertEquals("phone-" + id, read("Childes/" + uid + "/" + id + "a/device_ID"));
        assertTrue(a.isFinishing());
        DecoderActivity b = scanned(uid);
        assertEquals(0, listed(b));
        assertTrue(shown(b, R.id.no_child));
    }

    @Test // job 13 by email, camera refused: field checks, unverified parent, verified parent's children
    public void emailLoginChecksFieldsAndVerificationThenListsChildren() {
        DecoderActivity a = start(DecoderActivity.class, null);
        click(a, R.id.or_button);
        assertTrue(shown(a, R.id.login_layout));
        View form = a.findViewById(R.id.login_layout);
        type(a, R.id.email, "");
        type(a, R.id.password, "abc");
        click(a, R.id.login);
        assertEquals(string(R.string.email_empty) + string(R.string.too_short), text(form, R.id.wrong_email) + text(form, R.id.wrong_password));
        parent(id + "u@mail.com", "Secret12", "+21" + id.substring(id.length() - 9), false);
        type(a, R.id.email, id + "u@mail.com");
        type(a, R.id.password, "Secret12");
        click(a, R.id.login);
        assertEquals(string(R.string.verify_now), text(form, R.id.wrong_email));
        String uid = parent(id + "@mail.com", "Secret12", "+20" + id.substring(id.length() - 9), true);
        child(uid, id + "a", "Ali", "null");
        type(a, R.id.email, id + "@mail.com");
        click(a, R.id.login);
        assertEquals(1, listed(a));
        assertFalse(shown(a, R.id.login_layout));
    }
}
