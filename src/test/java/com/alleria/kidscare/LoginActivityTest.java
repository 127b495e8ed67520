/*
 * Tests the login screen: a verified parent logging in and being remembered, the unverified-email
 * block with its resend, field and account checks, and the eye that shows and hides the password.
 * login() fills both fields, sets remember and clicks login on a new activity. wrong() reads an
 * error view only while it is shown.
 */
package com.alleria.kidscare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.alleria.kidscare.activities.LoginActivity;
import com.alleria.kidscare.activities.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

public class LoginActivityTest extends AppTest {

    private LoginActivity login(String email, String password, boolean remember) {
        LoginActivity a = start(LoginActivity.class, null);
        type(a, R.id.email, email);
        type(a, R.id.password, password);
        ((CheckBox) a.findViewById(R.id.remember)).setChecked(remember);
        click(a, R.id.login);
        return a;
    }

    private String wrong(LoginActivity a, int view) {
        // Returns null for a hidden view, so asserts can tell a hidden error from one with empty
        // text.
        return shown(a, view) ? text(a, view) : null;
    }

    @Test
    public void verifiedParentLogsInAndIsRemembered() {
        parent(id + "@mail.com", "Secret12", "+201001234567", true);
        LoginActivity a = login(id + "@mail.com", "Secret12", true);
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());

        // Because remember was checked, a new LoginActivity goes straight to MainActivity with
        // nothing typed.
        LoginActivity again = start(LoginActivity.class, null);
        assertEquals(MainActivity.class.getName(), next(again));
    }

    @Test
    public void unverifiedEmailShowsTheBlockAndSendsTheEmailAgain() {
        parent(id + "@mail.com", "Secret12", "+201001234567", false);
        LoginActivity a = login(id + "@mail.com", "Secret12", false);
        assertTrue(shown(a, R.id.verification_not_ok));
        assertEquals(string(R.string.verify_now), wrong(a, R.id.wrong_email));
        assertNull(next(a));
        // No verification link can be followed yet. After send_code one can, and following it lets
        // the same fields log in on the next click.
        assertFalse(FirebaseAuth.followVerificationLink(id + "@mail.com"));

        click(a, R.id.send_code);
        assertTrue(FirebaseAuth.followVerificationLink(id + "@mail.com"));
        click(a, R.id.login);
        assertEquals(MainActivity.class.getName(), next(a));
    }

    @Test
    public void fieldChecksUnknownEmailAndWrongPassword() {
        LoginActivity a = login("", "", false);
        assertEquals(string(R.string.email_empty), wrong(a, R.id.wrong_email));
        assertEquals(string(R.string.please_enter_password), wrong(a, R.id.wrong_password));
        // "sara@x" fails the email format check and the five-character "12345" gives too_short.
        a = login("sara@x", "12345", false);
        assertEquals(string(R.string.invalid_email), wrong(a, R.id.wrong_email));
        assertEquals(string(R.string.too_short), wrong(a, R.id.wrong_password));

        // A well-formed email with no account gives invalid_user. Once the account exists,
        // Secret13 instead of Secret12 gives wrong_password.
        a = login(id + "@mail.com", "Secret12", false);
        assertEquals(string(R.string.invalid_user), wrong(a, R.id.wrong_email));
        parent(id + "@mail.com", "Secret12", "+201001234567", true);
        a = login(id + "@mail.com", "Secret13", false);
        assertEquals(string(R.string.wrong_password), wrong(a, R.id.wrong_password));
        assertNull(next(a));
    }

    @Test
    public void eyeShowsAndHidesThePassword() {
        LoginActivity a = start(LoginActivity.class, null);
        EditText password = a.findViewById(R.id.password);
        ImageView eye = a.findViewById(R.id.eye);
        // The initial type is kept whole so the second click can be checked to restore it exactly,
        // not just its variation.
        int hidden = password.getInputType();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, hidden & InputType.TYPE_MASK_VARIATION);
        click(eye);
        // The first click shows plain person-name text with ic_eye; the second goes back to the
        // masked type with ic_visibility_off.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, password.getInputType());
        assertEquals(R.drawable.ic_eye, shadowOf(eye.getDrawable()).getCreatedFromResId());
        click(eye);
        assertEquals(hidden, password.getInputType());
        assertEquals(R.drawable.ic_visibility_off, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }
}
