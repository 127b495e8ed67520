/*
 * Walks the password-recovery path end to end. The forget link on login opens SMS verification, a
 * correct code opens the new-password screen, and the new password then logs in. The SMS code is
 * read back from PhoneAuthProvider.inbox keyed by phone number, and each started intent is reused
 * to start the next screen so its extras carry over. Two more tests check the new-password rules
 * one case at a time and a sign-in attempted before any code was sent.
 */
package com.alleria.kidscare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alleria.kidscare.activities.ForgotActivity;
import com.alleria.kidscare.activities.LoginActivity;
import com.alleria.kidscare.activities.MainActivity;
import com.alleria.kidscare.activities.VerificationActivity;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Test;

import java.time.Duration;

public class ForgotPasswordTest extends AppTest {

    @Test
    public void smsCodeOpensForgotAndTheNewPasswordWorks() {
        String email = id + "@mail.com", phone = "+20" + id.substring(id.length() - 10);
        String uid = parent(email, "Secret12", phone, true);
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.email, email);
        // With only the email filled in, forget starts VerificationActivity, and the intent it
        // used is taken from the shadow.
        click(login, R.id.forget);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), intent.getComponent().getClassName());

        VerificationActivity v = start(VerificationActivity.class, intent);
        assertTrue(shown(v, R.id.message));
        assertEquals(phone, text(v, R.id.phone));
        assertFalse(v.findViewById(R.id.resendCode).isEnabled());
        // Resend starts disabled and becomes enabled only after the main looper advances sixty
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(v.findViewById(R.id.resendCode).isEnabled());
        // Removing the inbox entry first means the get after resend proves a fresh code was sent,
        // not a leftover one.
        PhoneAuthProvider.inbox.remove(phone);
        click(v, R.id.resendCode);
        String code = PhoneAuthProvider.inbox.get(phone);

        // A code one digit short is refused with enter_code.
        type(v, R.id.editTextCode, code.substring(1));
        click(v, R.id.buttonSignIn);
        assertEquals(string(R.string.enter_code), ((EditText) v.findViewById(R.id.editTextCode)).getError().toString());
        // Drops the first digit and appends one unlike it, keeping the length. The result can
        // never equal the code, e.g. 123456 becomes 234560. next(v) being null shows a wrong code
        // of the right length opens nothing.
        type(v, R.id.editTextCode, code.substring(1) + (code.charAt(0) == '0' ? '1' : '0'));
        click(v, R.id.buttonSignIn);
        assertNull(next(v));
        type(v, R.id.editTextCode, code);
        click(v, R.id.buttonSignIn);
        intent = shadowOf(v).getNextStartedActivity();
        assertEquals(ForgotActivity.class.getName(), intent.getComponent().getClassName());

        ForgotActivity f = start(ForgotActivity.class, intent);
        type(f, R.id.password, "Newpass1");
        type(f, R.id.password2, "Newpass1");
        click(f, R.id.continu);
        // The stored PASSWORD must equal USER_DATA.hash of the new password with the email as its
        // second argument.
        assertEquals(USER_DATA.hash("Newpass1", email), read("Users/" + uid + "/PASSWORD"));
        assertEquals(LoginActivity.class.getName(), next(f));

        login = start(LoginActivity.class, null);
        type(login, R.id.email, email);
        type(login, R.id.password, "Newpass1");
        click(login, R.id.login);
        assertEquals(MainActivity.class.getName(), next(login));
    }

    @Test
    public void newPasswordRules() {
        // Only user_id is passed and no parent is created. The final read of Users/id being null
        // shows no refused case wrote anything.
        Intent intent = new Intent().putExtra("user_id", id);
        // Each row holds password, confirm and the name of the expected message resource.
        String[][] cases = {{"", "x", "please_enter_password"}, {"Ab1", "Ab1", "too_short"}, {"Abcdefg", "Abcdefg", "no_numbers"},
                {"ABCDEF1", "ABCDEF1", "no_lowercase"}, {"abcdef1", "abcdef1", "no_uppercase"},
                {"Abcdef1", "", "confirm_empty"}, {"Abcdef1", "Abcdef2", "miss_match"}};
        for (String[] c : cases) {
            ForgotActivity f = start(ForgotActivity.class, intent);
            type(f, R.id.password, c[0]);
            type(f, R.id.password2, c[1]);
            click(f, R.id.continu);
            // Uses the password error view when it is shown, else the confirm view, so one loop
            // covers errors on either field.
            int shown = shown(f, R.id.wrong_password) ? R.id.wrong_password : R.id.wrong_confirm;
            assertEquals(string(c[2]), text(f, shown));
            assertNull(next(f));
        }
        assertNull(read("Users/" + id));
    }

    @Test // before any code was sent (here the lookup found no phone), resend and sign in wait
    public void noCodeSentYet() {
        // The intent carries only an email with no account behind it, so no code is ever sent.
        VerificationActivity v = start(VerificationActivity.class, new Intent().putExtra("email", id + "@mail.com"));
        click(v, R.id.resendCode);
        type(v, R.id.editTextCode, "123456");
        click(v, R.id.buttonSignIn);
        // Sign-in before a code exists gives request_code rather than enter_code.
        assertEquals(string(R.string.request_code), ((EditText) v.findViewById(R.id.editTextCode)).getError().toString());
        assertNull(next(v));
    }
}
