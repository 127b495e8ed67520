/*
 * Tests the screen that edits one child's daily schedule: day buttons, hour pickers, am/pm
 * toggles, inserting a range and deleting it. Each test opens the activity with extras for "p"+id
 * and "c"+id before it runs, and no parent or child records are created. Hours are stored under
 * schedules/parent/child/day as one key per hour set to 1 when booked and 0 when freed.
 */
package com.alleria.kidscare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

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

public class ScheduleActivityTest extends AppTest {

    /**
     * The English three-letter weekday in lower case, e.g. "mon", is used both as a view id name
     * and as the database key.
     */
    private final String today = new SimpleDateFormat("EE", Locale.ENGLISH).format(new Date()).toLowerCase();
    private ScheduleActivity a;

    @Before
    public void open() {
        a = start(ScheduleActivity.class, new Intent(app, ScheduleActivity.class).putExtra("parent", "p" + id)
                .putExtra("id", "c" + id).putExtra("name", "Adam").putExtra("image", "no_image"));
    }

    private int color(int button) {
        return ((ColorDrawable) a.findViewById(button).getBackground()).getColor();
    }

    private void clicks(int view, int times) {
        for (int i = 0; i < times; i++) click(a, view);
    }

    @Test
    public void todayIsSelectedDaysSwitchAndPickersWrap() {
        int accent = app.getColor(R.color.colorAccent), dark = app.getColor(R.color.colorPrimaryDark);
        // Resolves today's button by name, so the check works whatever day the test runs.
        int todays = a.getResources().getIdentifier(today, "id", a.getPackageName());
        // Picks Sunday as the other day unless today is Sunday, then Monday.
        int other = today.equals("sun") ? R.id.mon : R.id.sun;
        assertEquals("add to " + today, text(a, R.id.insert));
        assertEquals(accent, color(todays));
        assertEquals(dark, color(other));
        click(a, other);
        assertEquals("add to " + (other == R.id.sun ? "sun" : "mon"), text(a, R.id.insert));
        assertEquals(accent, color(other));
        assertEquals(dark, color(todays));
        // Start begins at 8: four ups reach 12, one more wraps to 1, and one down wraps back to
        // 12. End begins at 9, so nine downs reach 12.
        clicks(R.id.start_up, 4);
        assertEquals("12", text(a, R.id.start_h));
        clicks(R.id.start_up, 1);
        assertEquals("1", text(a, R.id.start_h));
        clicks(R.id.start_down, 1);
        assertEquals("12", text(a, R.id.start_h));
        clicks(R.id.end_down, 9);
        assertEquals("12", text(a, R.id.end_h));
        clicks(R.id.end_up, 1);
        assertEquals("1", text(a, R.id.end_h));
        click(a, R.id.start_ampm);
        click(a, R.id.end_ampm);
        // Start begins am and end pm, so one click each reads "pm am".
        assertEquals("pm am", text(a, R.id.start_ampm) + " " + text(a, R.id.end_ampm));
        click(a, R.id.start_ampm);
        assertEquals("am", text(a, R.id.start_ampm));
    }

    @Test
    public void insertBooksAValidRangeAndDeleteFreesIt() {
        String path = "schedules/p" + id + "/c" + id + "/" + today;
        // End moves from 9pm to 8pm, then to 8am, so 8am to 8am is refused and nothing is written.
        click(a, R.id.end_down);
        click(a, R.id.end_ampm);
        click(a, R.id.insert);
        assertEquals("Invalid time interval !!", ShadowToast.getTextOfLatestToast());
        assertNull(read(path));
        // Three ups take end to 11am. The booked keys are 8, 9 and 10, so the end hour itself is
        // not booked.
        clicks(R.id.end_up, 3);
        click(a, R.id.insert);
        Map<String, Long> hours = new HashMap<>();
        for (int h = 8; h < 11; h++) hours.put("" + h, 1L);
        assertEquals(hours, read(path));
        RecyclerView list = a.findViewById(R.id.recylerView);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("8am - 11am", text(row, R.id.period));
        // Delete sets each booked hour to 0 rather than removing it, and the row disappears from
        // the list.
        click(row.findViewById(R.id.delete));
        hours.replaceAll((h, v) -> 0L);
        assertEquals(hours, read(path));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void anotherDayHearsNothingFromTheFirst() {
        // With another day selected, a booking written under today must not reach that day's list.
        click(a, today.equals("sun") ? R.id.mon : R.id.sun);
        db("schedules/p" + id + "/c" + id + "/" + today + "/8").setValue(1);
        idle();
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recylerView)).getAdapter().getItemCount());
    }
}
