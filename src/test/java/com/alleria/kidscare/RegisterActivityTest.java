/*
 * Tests registration. A new account is stored with its fields, the same phone or email is then
 * refused, every field's checks are run, and a country picked from the popup sets the code shown.
 * register() fills all five fields on a new activity and clicks register. errors() collects each
 * field's shown error in a fixed order, with null for any that is hidden.
 */
package com.alleria.kidscare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.alleria.kidscare.activities.RegisterActivity;
import com.alleria.kidscare.configurations.CountryCode;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Map;

public class RegisterActivityTest extends AppTest {

    private RegisterActivity register(String name, String phone, String email, String pass1, String pass2) {
        RegisterActivity a = start(RegisterActivity.class, null);
        type(a, R.id.username, name);
        type(a, R.id.phone, phone);
        type(a, R.id.email, email);
        type(a, R.id.password, pass1);
        type(a, R.id.password2, pass2);
        click(a, R.id.register);
        return a;
    }

    private String[] errors(RegisterActivity a) {
        // Slot order is username, phone, email, password, confirm; tests index into it, e.g. [1]
        // for phone.
        int[] ids = {R.id.wrong_username, R.id.wrong_phone, R.id.wrong_email, R.id.wrong_password, R.id.wrong_confirm};
        String[] shown = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            shown[i] = shown(a, ids[i]) ? text(a, ids[i]) : null;
        return shown;
    }

    @Test
    public void registersThenRefusesTheSamePhoneAndTheSameEmail() {
        String email = id + "@mail.com", phone = id.substring(id.length() - 10);
        RegisterActivity a = register("Sara", phone, email, "Secret12", "Secret12");
        assertTrue(shown(a, R.id.registration_success));
        Map<?, ?> user = null;
        // Scans every stored user for the matching EMAIL, since the record is keyed by uid rather
        // than email.
        for (Object u : ((Map<?, ?>) read("Users")).values())
            if (email.equals(((Map<?, ?>) u).get("EMAIL"))) user = (Map<?, ?>) u;
        assertEquals("Sara", user.get("USERNAME"));
        // The stored PHONE is the typed digits with "+1" in front, the code used when no country
        // was picked.
        assertEquals("+1" + phone, user.get("PHONE"));
        assertEquals(USER_DATA.hash("Secret12", email), user.get("PASSWORD"));
        // FIREBASE_PASSWORD holds the same hash as PASSWORD, and KIDS_NUM reads back as the Long
        // 0.
        assertEquals(user.get("PASSWORD"), user.get("FIREBASE_PASSWORD"));
        assertEquals(0L, user.get("KIDS_NUM"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), user.get("USER_ID"));
        assertTrue("verification email sent", FirebaseAuth.followVerificationLink(email));

        // Same phone with a new email is refused with phone_exist in slot 1.
        a = register("Sam", phone, "x" + email, "Secret12", "Secret12");
        assertEquals(string(R.string.phone_exist), errors(a)[1]);
        assertFalse(shown(a, R.id.registration_success));

        // Prefixing "9" gives a new phone, so only the repeated email is refused, with email_exist
        // in slot 2.
        a = register("Sam", "9" + phone, email, "Secret12", "Secret12");
        assertEquals(string(R.string.email_exist), errors(a)[2]);
        assertFalse(shown(a, R.id.registration_success));
    }

    @Test
    public void fieldChecks() {
        assertEquals(Arrays.asList(string(R.string.username_empty), string(R.string.please_enter_phone),
                string(R.string.email_empty), string(R.string.please_enter_password), string(R.string.confirm_empty)),
                Arrays.asList(errors(register("", "", "", "", ""))));
        // A valid name leaves slot 0 null. "Ab1" fails on length before classes are checked, and
        // "Ab2" does not match it.
        assertEquals(Arrays.asList(null, string(R.string.invalid_phone), string(R.string.invalid_email),
                string(R.string.too_short), string(R.string.miss_match)),
                Arrays.asList(errors(register("Sara", "12345", "sara@x", "Ab1", "Ab2"))));
        // Each password is seven characters, so only the missing character class decides the
        // message in slot 3.
        String[][] passwords = {{"Abcdefg", "no_numbers"}, {"ABCDEF1", "no_lowercase"}, {"abcdef1", "no_uppercase"}};
        for (String[] p : passwords)
            assertEquals(string(p[1]), errors(register("Sara", "1234567890", "sara@mail.com", p[0], p[0]))[3]);
    }

    @Test
    public void countryCodeFromThePopup() {
        RegisterActivity a = start(RegisterActivity.class, null);
        click(a, R.id.country);
        // The popup's content is a ListView. Egypt's index in countryNames is clicked, and the
        // same index in countryAreaCodes is expected, so the two arrays must stay parallel.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        int egypt = Arrays.asList(CountryCode.countryNames).indexOf("Egypt");
        list.performItemClick((View) null, egypt, egypt);
        idle();
        assertEquals("+" + CountryCode.countryAreaCodes[egypt], text(a, R.id.country_code));
    }
}
