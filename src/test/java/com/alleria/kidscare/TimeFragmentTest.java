/*
 * Tests the time page's row for one child, reached through the drawer's time item. It covers the
 * three lock-type buttons and their colours, today's periods built from booked hours, the edit
 * button's extras, the status dot chosen from last_lock age and state, and a row bound twice
 * reacting only once. Before each test a parent is logged in and one child, Adam, is created.
 */
package com.alleria.kidscare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.activities.ScheduleActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TimeFragmentTest extends AppTest {

    private final String c = "c" + id;
    private String p;

    @Before
    public void adam() {
        p = loggedIn();
        child(p, c, "Adam", "null");
    }

    @Test
    public void lockTypesTodaysPeriodsAndEdit() {
        String day = new SimpleDateFormat("EE", Locale.ENGLISH).format(new Date()).toLowerCase();
        Map<String, Object> hours = new HashMap<>();
        // Hours 8, 9, 10 and 14 are booked and 11 is set to 0. The row should show 8am - 11am and
        // 2pm - 3pm, each run ending one hour after its last booked hour.
        for (int h : new int[]{8, 9, 10, 14}) hours.put("" + h, 1);
        hours.put("11", 0);
        db("schedules/" + p + "/" + c + "/" + day).updateChildren(hours);
        View row = firstRow(R.id.nav_time);
        // Button order matches lock_type values 1 to 3. After each click only the clicked button
        // has the accent colour.
        int[] buttons = {R.id.force_unlock, R.id.force_lock, R.id.scheduler};
        for (int i = 0; i < 3; i++) {
            click(row.findViewById(buttons[i]));
            assertEquals("" + (i + 1), read("schedules/" + p + "/" + c + "/lock_type"));
            for (int j = 0; j < 3; j++)
                assertEquals(app.getColor(i == j ? R.color.colorAccent : R.color.colorPrimaryDark),
                        ((ColorDrawable) row.findViewById(buttons[j]).getBackground()).getColor());
        }
        RecyclerView periods = row.findViewById(R.id.recylerView);
        assertEquals(2, periods.getAdapter().getItemCount());
        assertEquals("8am - 11am", text(periods.getChildAt(0), R.id.period));
        assertEquals("2pm - 3pm", text(periods.getChildAt(1), R.id.period));
        click(row.findViewById(R.id.edit));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), i.getComponent().getClassName());
        // Edit passes parent, child, name and image; joining them checks all four in one assert.
        assertEquals(p + c + "Adamno_image", i.getStringExtra("parent") + i.getStringExtra("id")
                + i.getStringExtra("name") + i.getStringExtra("image"));
    }

    @Test
    public void dotIsGreenRedOrGrayFromLastLockAndState() {
        ImageView dot = firstRow(R.id.nav_time).findViewById(R.id.state);
        // Each row holds a minute offset for last_lock, the state and the expected dot. A lock two
        // minutes ago gives green when unlocked and red when locked. One minute in the future or
        // ten minutes ago gives gray.
        Object[][] cases = {{-2, "unlocked", R.drawable.ic_dot_green}, {1, "unlocked", R.drawable.ic_dot_gray},
                {-2, "locked", R.drawable.ic_dot_red}, {-10, "locked", R.drawable.ic_dot_gray}};
        for (Object[] k : cases) {
            Map<String, Object> m = new HashMap<>();
            m.put("last_lock", minutesNow((Integer) k[0]));
            m.put("state", k[1]);
            db("Childes/" + p + "/" + c).updateChildren(m);
            idle();
            assertEquals(k[2], shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void lastLockThisMinuteGivesAGreenDot() {
        ImageView dot = firstRow(R.id.nav_time).findViewById(R.id.state);
        // An offset of zero, this very minute, must still give a green dot.
        db("Childes/" + p + "/" + c + "/last_lock").setValue(minutesNow(0));
        idle();
        assertEquals(R.drawable.ic_dot_green, shadowOf(dot.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRowBoundAgainHearsEachChangeOnce() {
        firstRow(R.id.nav_time);
        // Writing the child again rebinds the row. Clearing lock_type must then add exactly one
        // toast, not one per binding.
        child(p, c, "Adam", "null");
        idle();
        int toasts = ShadowToast.shownToastCount();
        db("schedules/" + p + "/" + c + "/lock_type").setValue(null);
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
