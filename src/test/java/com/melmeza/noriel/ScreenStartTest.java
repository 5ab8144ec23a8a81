/*
 * Opens each launcher screen with a new AppDriver and compares the action bar title, the track
 * rows and the player bar text with the expected values. check() prints the same title, rows and
 * bar before it asserts, so the printout appears even when an assertion fails. rows() measures and
 * lays out the RecyclerView at a fixed size first, because its row views are only read after that
 * layout pass.
 */
package com.melmeza.noriel;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens each launcher screen as a user does and checks what it shows: the title in the action
 * bar, one row per track (the playlist file's entry expanded into its tracks), and the idle
 * player bar. Each screen is printed, so this test is also the way to start the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    /** The rows a screen shows: "title | description". */
    static List<String> rows(AppCompatActivity screen) {
        // Children exist only for rows placed by measure and layout. The fixed 480 by 2000 size is
        // what lets all six rows be read, and rows beyond that height would be missing.
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Each row becomes "title | description", the same form the expected strings use.
            rows.add(text(row, R.id.title) + " | " + text(row, R.id.description));
        }
        return rows;
    }

    static String text(View parent, int id) {
        // A cast failure or a null pointer here means the row lacks a TextView with that id.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String playerBar(AppCompatActivity screen) {
        View bar = screen.findViewById(R.id.music_controls);
        // Reads as "track current / total", for example "No track 0:00 / 0:00" while nothing has
        // been played.
        return text(bar, R.id.track_title) + " " + text(bar, R.id.time_current) + " / "
                + text(bar, R.id.time_total);
    }

    private static void check(Class<? extends AppCompatActivity> type, String title, String... rows) {
        // A new driver for each screen, so no playlist state carries over from a screen checked
        // earlier.
        AppCompatActivity screen = new AppDriver().open(type).get();
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        for (String row : rows(screen)) {
            System.out.println("   " + row);
        }
        System.out.println("   [" + playerBar(screen) + "]");

        // The title is compared after toString(), because the action bar returns a CharSequence.
        assertEquals(title, screen.getSupportActionBar().getTitle().toString());
        // The comparison covers both order and count, so an extra or missing track fails the
        // check.
        assertEquals(Arrays.asList(rows), rows(screen));
        // A just-opened screen shows the idle bar: no track, and zero current and total times.
        assertEquals("No track 0:00 / 0:00", playerBar(screen));
    }

    @Test
    public void morningScreenShowsItsTracks() {
        check(Audio446203.class, "Morning Sounds",
                "Sunrise | A calm tone to start the day",
                "Birdsong | A bright, short chirp",
                "Morning Walk | A downloadable recording",
                "Morning Radio | A live radio stream",
                "Dawn Chorus | Further tracks from a playlist file",
                "First Light | Further tracks from a playlist file");
    }

    @Test
    public void eveningScreenShowsItsTracks() {
        check(Audio446208.class, "Evening Sounds",
                "Sunset | A warm, low tone",
                "Crickets | A soft, steady hum",
                "Evening Talk | A downloadable recording",
                "Evening Radio | A live radio stream",
                "Twilight | Further tracks from a playlist file",
                "Dusk | Further tracks from a playlist file");
    }

    @Test
    public void nightScreenShowsItsTracks() {
        check(Audio446263.class, "Night Sounds",
                "Moonrise | A quiet, high tone",
                "Night Wind | A deep, slow tone",
                "Night Story | A downloadable recording",
                "Night Radio | A live radio stream",
                "Starlight | Further tracks from a playlist file",
                "Midnight | Further tracks from a playlist file");
    }
}
