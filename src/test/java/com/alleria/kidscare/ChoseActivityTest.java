/*
 * Opens ChoseActivity and presses parent, then child, on the same instance. The parent choice must
 * store isParent true and start LoginActivity. The child choice must start DecoderActivity and
 * finish the chooser.
 */
package com.alleria.kidscare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alleria.kidscare.activities.ChoseActivity;
import com.alleria.kidscare.activities.DecoderActivity;
import com.alleria.kidscare.activities.LoginActivity;
import com.alleria.kidscare.configurations.USER_DATA;

import org.junit.Test;

public class ChoseActivityTest extends AppTest {

    @Test
    public void parentOpensLoginAndChildOpensDecoder() {
        ChoseActivity a = start(ChoseActivity.class, null);
        click(a, R.id.parent);
        // next removes the intent it returns, so the later check sees only the intent from the
        // child button.
        assertEquals(LoginActivity.class.getName(), next(a));
        assertTrue(USER_DATA.getBoolean(app, "isParent"));

        click(a, R.id.child);
        assertEquals(DecoderActivity.class.getName(), next(a));
        // Only the child button is checked for finishing the chooser.
        assertTrue(a.isFinishing());
    }
}
