/*
 * Tests the map screen that follows one child. It covers opening from the location list, the
 * single marker and camera target, and the place and dot icons chosen by how old the last report
 * is. It also covers the location_asked flag, which is "1" while the map is shown and "0" after
 * pause or destroy, and that a destroyed map takes no updates. report() updates the child's record
 * and idles. check() asserts the one marker, its title and position, the camera target and both
 * icons.
 */
package com.alleria.kidscare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.alleria.kidscare.activities.MapsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public class MapsActivityTest extends AppTest {

    /**
     * p is set per test from the logged-in parent; c is fixed from id.
     */
    private String p, c = "c" + id;

    private void report(double lat, double lon, int minutesAgo) {
        Map<String, Object> m = new HashMap<>();
        m.put("lat", lat);
        m.put("long", lon);
        // last_place and last_lock get the same time, so one age drives both icons. updateChildren
        // leaves the child's other fields in place.
        m.put("last_place", minutesNow(-minutesAgo));
        m.put("last_lock", minutesNow(-minutesAgo));
        db("Childes/" + p + "/" + c).updateChildren(m);
        idle();
    }

    private void check(MapsActivity a, GoogleMap map, double lat, double lon, int place, int dot) {
        assertEquals(1, map.markers.size());
        MarkerOptions marker = map.markers.get(0);
        assertEquals("Adam", marker.getTitle());
        // Marker position and camera target are joined in one string, so both must equal the
        // reported point.
        assertEquals(lat + "," + lon + " " + lat + "," + lon, marker.getPosition().latitude + ","
                + marker.getPosition().longitude + " " + map.cameraTarget.latitude + "," + map.cameraTarget.longitude);
        assertEquals(place, shadowOf(((ImageView) a.findViewById(R.id.place_state)).getDrawable()).getCreatedFromResId());
        assertEquals(dot, shadowOf(((ImageView) a.findViewById(R.id.state)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappedChildIsFollowedOnTheMapWhileItIsOpen() {
        p = loggedIn();
        child(p, c, "Adam", "null");
        report(30.5, 31.25, 2);
        // Tapping the first row of the location list starts MapsActivity. That same intent builds
        // the activity, so its extras come from the row.
        click(firstRow(R.id.nav_location));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<MapsActivity> ctl = Robolectric.buildActivity(MapsActivity.class, i).setup();
        MapsActivity a = ctl.get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        String asked = "schedules/" + p + "/" + c + "/location_asked";
        assertEquals("1", read(asked));
        assertEquals("Adam", text(a, R.id.name));
        // A report two minutes old shows ic_place and a green dot at zoom 13. One ten minutes old
        // switches to ic_location_off and a gray dot.
        check(a, map[0], 30.5, 31.25, R.drawable.ic_place, R.drawable.ic_dot_green);
        assertEquals(13f, map[0].cameraZoom, 0);
        report(29.75, 32.5, 10);
        check(a, map[0], 29.75, 32.5, R.drawable.ic_location_off, R.drawable.ic_dot_gray);
        // Pause writes "0", resume writes "1" again, and destroy leaves "0".
        ctl.pause();
        assertEquals("0", read(asked));
        ctl.resume();
        assertEquals("1", read(asked));
        ctl.pause().stop().destroy();
        assertEquals("0", read(asked));
    }

    private ActivityController<MapsActivity> open() {
        p = loggedIn();
        child(p, c, "Adam", "null");
        // Builds the activity from explicit extras rather than a tapped row.
        ActivityController<MapsActivity> ctl = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)
                .putExtra("parent", p).putExtra("id", c).putExtra("name", "Adam").putExtra("image", "no_image")).setup();
        idle();
        return ctl;
    }

    private static GoogleMap map(MapsActivity a) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    @Test
    public void reportThisMinuteShowsTheChildOnline() {
        MapsActivity a = open().get();
        // A report aged zero minutes still counts as online.
        report(30.5, 31.25, 0);
        check(a, map(a), 30.5, 31.25, R.drawable.ic_place, R.drawable.ic_dot_green);
    }

    @Test
    public void aClosedMapHearsNothing() {
        ActivityController<MapsActivity> ctl = open();
        MapsActivity a = ctl.get();
        GoogleMap map = map(a);
        // Keeps the drawables from before destroy. assertSame then shows neither icon was
        // replaced, and an empty marker list shows no marker was added.
        Drawable dot = ((ImageView) a.findViewById(R.id.state)).getDrawable();
        Drawable place = ((ImageView) a.findViewById(R.id.place_state)).getDrawable();
        ctl.pause().stop().destroy();
        report(30.5, 31.25, 0);
        assertEquals(0, map.markers.size());
        assertSame(dot, ((ImageView) a.findViewById(R.id.state)).getDrawable());
        assertSame(place, ((ImageView) a.findViewById(R.id.place_state)).getDrawable());
    }
}
