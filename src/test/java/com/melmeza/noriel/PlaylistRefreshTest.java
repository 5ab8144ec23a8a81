/*
 * Checks each screen's playlist across starts, refresh and stop/restart. A screen is opened
 * through AppDriver, pending work is pumped, and then its file is read back with PlaylistLoader or
 * its rows are read with ScreenStartTest.rows. Files are named screen + "_playlist.json". saveList
 * plants a short list there, so a later screen that shows those rows proves the file was loaded
 * and not expanded again.
 */
package com.melmeza.noriel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen's playlist through its manager: the list saved after the first start and loaded on
 * the next, the refresh menu item (progress, then the expanded list), and onStop / onRestart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRefreshTest {
    final AppDriver driver = new AppDriver();

    /** Saves a short list as the screen's playlist file (as an earlier run of the app left it). */
    static void saveList(Context context, String screen, String... titles) throws IOException {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            items.add(new AudioItem(title, title.toLowerCase().replace(' ', '_') + ".wav", "Saved earlier",
                    AudioItem.Type.ASSET));
        }
        Playlist saved = new Playlist(screen + "/playlist_871403_739462_" + screen.substring(5), "Saved", items);
        new Playlist.PlaylistLoader(saved).write(context, screen + "_playlist.json");
    }

    /**
     * Loads the screen's file the way the app does and returns the rebuilt playlist. An
     * IOException from load() fails the test.
     */
    static Playlist readList(Context context, String screen) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, screen + "_playlist.json");
        return loader.getPlaylist(context);
    }

    @Test
    public void morningScreenSavesItsExpandedListAndLoadsItOnTheNextStart() throws Exception {
        // A fresh process: no Playlist call has kept a context yet; the screen's own calls must.
        Field context = Playlist.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);

        ActivityController<Audio446203> first = driver.open(Audio446203.class);
        // With no file present, the first open expands the list and then saves it, which ends in
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio446203_PlaylistManager.getStatus(driver.app));
        Playlist saved = readList(driver.app, "Audio446203");
        assertEquals(6, saved.size());
        assertEquals("Dawn Chorus", saved.getItem(4).title);
        // The controller walks the screen through pause, stop and destroy, then pumps so any work
        // those steps queue has finished before the file is replaced.
        first.pause().stop().destroy();
        driver.pump();

        // Next start within a day: the saved file is loaded, not expanded again.
        saveList(driver.app, "Audio446203", "Kept Track");
        Audio446203 second = driver.open(Audio446203.class).get();
        assertEquals(Arrays.asList("Kept Track | Saved earlier"), ScreenStartTest.rows(second));
    }

    @Test
    public void eveningRefreshShowsProgressThenTheExpandedList() throws Exception {
        saveList(driver.app, "Audio446208", "Old One", "Old Two");
        Audio446208 screen = driver.open(Audio446208.class).get();
        assertEquals(Arrays.asList("Old One | Saved earlier", "Old Two | Saved earlier"), ScreenStartTest.rows(screen));

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // No action view before the refresh; selecting the item swaps in a ProgressBar.
        assertNull(MenuItemCompat.getActionView(refresh));
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        driver.pump();
        // pump() delivers PLAYLIST_EXPANDED, and the screen then removes the progress view.
        assertNull("progress cleared after PLAYLIST_EXPANDED", MenuItemCompat.getActionView(refresh));
        List<String> rows = ScreenStartTest.rows(screen);
        assertEquals(6, rows.size());
        assertEquals("Twilight | Further tracks from a playlist file", rows.get(4));
        // The refresh also rewrites the file, which now holds the six expanded tracks.
        assertEquals(6, readList(driver.app, "Audio446208").size());
    }

    @Test
    public void nightScreenSavesOnStopAndReloadsOrReexpandsOnRestart() throws Exception {
        ActivityController<Audio446263> controller = driver.open(Audio446263.class);
        // assertTrue shows that opening the screen had written the file. Any file present after
        // stop was therefore written on stop.
        assertTrue(driver.app.deleteFile("Audio446263_playlist.json"));
        controller.pause().stop();
        driver.pump();
        assertEquals(6, readList(driver.app, "Audio446263").size());

        // Back after SAVED: the file is loaded again.
        saveList(driver.app, "Audio446263", "Night Kept");
        controller.restart().resume();
        driver.pump();
        assertEquals(Arrays.asList("Night Kept | Saved earlier"), ScreenStartTest.rows(controller.get()));

        // Back after EXPANDED (an expansion not followed by a save): expanded again.
        controller.pause().stop();
        driver.pump();
        // STATUS is forced to EXPANDED in the manager's preferences. The restart then ignores the
        // planted Night Kept file and expands the list again.
        driver.app.getSharedPreferences("com.melmeza.noriel.Audio446263.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.restart().resume();
        driver.pump();
        List<String> rows = ScreenStartTest.rows(controller.get());
        assertEquals(6, rows.size());
        assertFalse(rows.contains("Night Kept | Saved earlier"));
    }
}
