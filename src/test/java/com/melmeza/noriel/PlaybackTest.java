/*
 * Opens the real screen activities through AppDriver, acts on them as a user would, then checks
 * both the shared AudioService and what the screens show. Every helper that acts pumps afterwards,
 * so the intents and broadcasts it caused settle before assertions. row lays out the list before
 * looking up a holder. tap refuses a hidden button. menu builds a fresh menu through the screen's
 * own create and prepare calls, so checked items reflect the current stored choices. The last two
 * tests build activities with Robolectric directly to control lifecycle timing against the
 * service's bind callback.
 */
package com.melmeza.noriel;

import static com.melmeza.noriel.ScreenStartTest.playerBar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The screens' player controls, driven as a user does: rows, the player bar's buttons and seek
 * bar, the options menu and a row's context menu, with the one AudioService that AppDriver binds.
 * The jobs are spread over the three screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own driver and service.
     */
    private final AppDriver driver = new AppDriver();
    private final AudioService service = driver.audioService;

    private <T extends AppCompatActivity> T open(Class<T> type) {
        return driver.open(type).get();
    }

    /** The laid-out row of the adapter position. */
    private static View row(AppCompatActivity screen, int position) {
        // Called only for its side effect of laying out the list; without it the holder lookup can
        // return null.
        ScreenStartTest.rows(screen);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(AppCompatActivity screen, int position) {
        row(screen, position).performClick();
        driver.pump();
    }

    private void tap(AppCompatActivity screen, int id) {
        // performClick also fires on hidden views, so visibility is asserted first to match what a
        // user could press.
        assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        screen.findViewById(id).performClick();
        driver.pump();
    }

    /** The options menu as the screen builds and prepares it. */
    private static Menu menu(AppCompatActivity screen) {
        // A new menu each time, so checked states come from the screen's current state rather than
        // an earlier call.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(AppCompatActivity screen, int id) {
        // Calls the handler directly with the item found in that freshly prepared menu.
        screen.onOptionsItemSelected(menu(screen).findItem(id));
        driver.pump();
    }

    private static boolean isShown(AppCompatActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String sharedText() {
        // Each call consumes the next started activity, so successive calls read successive
        // shares.
        Intent intent = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Only advances the clock; callers pump themselves where posted work must run.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapARowThenPauseBlinksTheTimeAndPlayResumes() {
        Audio446203 screen = open(Audio446203.class);
        tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The player bar reads "title current / total", and 0:02 is the 2 s length of the asset
        // tracks.
        assertEquals("Birdsong 0:00 / 0:02", playerBar(screen));
        assertTrue(isShown(screen, R.id.pause) && !isShown(screen, R.id.play));
        assertTrue(row(screen, 1).isSelected());
        assertFalse(row(screen, 0).isSelected());

        tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(isShown(screen, R.id.play) && !isShown(screen, R.id.pause));
        TextView time = screen.findViewById(R.id.time_current);
        idle(BlinkController.INTERVAL_MS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(BlinkController.INTERVAL_MS);
        assertEquals(View.VISIBLE, time.getVisibility());
        // A third interval puts the blink back in its hidden phase, so the check after PLAY shows
        // that resuming ends the blinking and makes the time visible.
        idle(BlinkController.INTERVAL_MS);

        tap(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Birdsong", service.getNowPlayingText());
        idle(1000);
        assertEquals("the blinking stopped and the time runs", View.VISIBLE, time.getVisibility());
        // After 1000 ms of playing, the elapsed time reads 0:01.
        assertEquals("Birdsong 0:01 / 0:02", playerBar(screen));
    }

    @Test
    public void nextAndPreviousButtonsMoveTheServiceAndTheRows() {
        Audio446208 screen = open(Audio446208.class);
        tapRow(screen, 0);
        tap(screen, R.id.next);
        assertEquals("Crickets", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(playerBar(screen), playerBar(screen).startsWith("Crickets"));
        assertTrue(row(screen, 1).isSelected());

        tap(screen, R.id.prev);
        assertEquals("Sunset", service.getNowPlayingText());
        assertTrue(row(screen, 0).isSelected());
        assertFalse(row(screen, 1).isSelected());
    }

    @Test
    public void refreshKeepsTheTrackAndOtherScreensLeaveAnotherListPlaying() {
        Audio446208 screen = open(Audio446208.class);
        tapRow(screen, 4);
        Playlist before = service.getPlaylist();
        // Refresh replaces the playlist object, so the test waits until the service holds a
        // different instance, then checks that track 4 carries on.
        select(screen, R.id.refresh);
        driver.waitFor(() -> service.getPlaylist() != before);
        assertEquals("Twilight", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        assertTrue(row(screen, 4).isSelected());

        // Another screen's list does not match: it stays idle and the evening list plays on.
        Audio446263 night = open(Audio446263.class);
        // Opening the night screen does not hand its list to the service, which still holds the
        // evening list.
        assertEquals("Audio446208/playlist_871403_739462_446208", service.getPlaylist().id);
        assertEquals("No track 0:00 / 0:00", playerBar(night));
        assertTrue(isShown(night, R.id.play) && !isShown(night, R.id.pause));
        // NEXT on a screen whose list is not playing leaves the evening track unchanged.
        tap(night, R.id.next);
        assertEquals("Twilight", service.getNowPlayingText());
    }

    @Test
    public void stopFromTheMenuAndGoToCurrentTrack() {
        Audio446263 screen = open(Audio446263.class);
        tapRow(screen, 1);
        assertTrue(playerBar(screen), playerBar(screen).startsWith("Night Wind"));

        select(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The stop leaves the total time as it was (the screens' own rule).
        assertEquals("No track 0:00 / 0:02", playerBar(screen));
        // The seek bar is reset to 0 even though the total time stays.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(isShown(screen, R.id.play) && !isShown(screen, R.id.pause));

        select(screen, R.id.goto_current_track);
        // With nothing playing, going to the current track only shows this toast.
        assertEquals("No track is playing right now", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        Audio446263 screen = open(Audio446263.class);
        tapRow(screen, 0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bar's range is the track length in milliseconds.
        assertEquals(2000, seekBar.getMax());

        seekBar.setProgress(1500);
        // The listener is called with fromUser true, as a drag would call it; setProgress above
        // makes the bar itself agree.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        driver.pump();
        assertEquals(1500, service.getPosition());
        // 1500 ms shows as 0:01, so seconds are cut off rather than rounded.
        assertEquals("Moonrise 0:01 / 0:02", playerBar(screen));
        // The remaining 500 ms reach the end of the 2 s track; the pump then lets the next track
        // start and the rows update.
        idle(500);
        driver.pump();
        assertEquals("the track ended and the next one plays", "Night Wind", service.getNowPlayingText());
        assertTrue(row(screen, 1).isSelected());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuEntriesPersist() {
        Audio446208 screen = open(Audio446208.class);
        // The screens store their choices in this preferences file under the keys PLAYLIST_MODE
        // and REPEAT_MODE.
        android.content.SharedPreferences prefs =
                screen.getSharedPreferences("com.melmeza.noriel.AudioActivity", Context.MODE_PRIVATE);

        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());

        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] checks = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Starting from OFF, each tap of the repeat indicator moves one step through ONE_TRACK,
        // ALL_TRACKS and back to OFF. The toast, the stored value, the service and the menu check
        // must all agree after every step.
        for (int i = 0; i < 3; i++) {
            tap(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode());
            assertTrue(menu(screen).findItem(checks[i]).isChecked());
        }

        // The menu entries set the same stored values and service modes as the buttons.
        select(screen, R.id.repeat_mode_all);
        select(screen, R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // A screen opened later shows the stored choices.
        Audio446203 other = open(Audio446203.class);
        // A screen opened later reads the stored choices when it prepares its menu.
        assertTrue(menu(other).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(other).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheListeningText() {
        Audio446203 screen = open(Audio446203.class);
        select(screen, R.id.share);
        assertEquals("nothing plays: the app's name", "Listening to Noriel", sharedText());

        // A row's context menu (long press, then Share) describes that row's track.
        AudioItem walk = service.getPlaylist().getItem(2); // the screen's list, handed to the service
        // Changing the item the service holds shows up in the shared text, which proves the screen
        // and the service share the same objects.
        walk.artist = "Ann";
        walk.year = "2020";
        row(screen, 2).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Looks the entry up by its label rather than by position in the dialog's list.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Share".equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The row's share text is "Listening to title (artist, year)" followed by the track's
        // address.
        assertEquals("Listening to Morning Walk (Ann, 2020) http://example.invalid/audio/morning-walk.mp3",
                sharedText());

        // Once a track plays, the menu's share names it; Sunrise has no artist or year, so only
        // the title follows.
        tapRow(screen, 0);
        select(screen, R.id.share);
        assertEquals("Listening to Sunrise", sharedText());
    }

    /**
     * A screen launched to play a track leaves another list that plays alone, also when its
     * playlist arrives before the service's bind callback does. (On a device the manager's
     * worker may answer first; here sendBroadcastSync hands on its answers before the callback.)
     */
    @Test
    public void launchedToPlayATrackTheEveningScreenLeavesAnotherListPlaying() {
        // The night screen starts its second track, Night Wind, which must still be playing at the
        // end.
        tapRow(open(Audio446263.class), 1);
        driver.service(Audio446208_PlaylistManager.class); // created beforehand: creating idles the looper
        // Only created and started, so the screen's service jobs sit queued and nothing has run
        // its bind callback yet.
        Robolectric.buildActivity(Audio446208.class,
                new Intent(driver.app, Audio446208.class).putExtra("AutoPlayTrack", 2)).create().start();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(driver.app);
        // A receiver that does nothing, registered so sendBroadcastSync has a match;
        // LocalBroadcastManager runs pending broadcasts synchronously only when the broadcast
        // finds a receiver.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, new IntentFilter("dispatch"));
        // Runs each queued service job and flushes the broadcasts it queued. The manager's answers
        // therefore reach the screen before the bind callback, which only arrives when the looper
        // runs.
        for (Intent job; (job = shadowOf(driver.app).getNextStartedService()) != null; ) {
            driver.run(job);
            broadcasts.sendBroadcastSync(new Intent("dispatch"));
        }
        // The pump finally delivers the bind callback; the night list must still be the one
        // playing.
        driver.pump();
        assertEquals("Night Wind", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Audio446263/playlist_871403_739462_446263", service.getPlaylist().id);
    }

    /** A screen stopped before its bind callback arrives unbinds, and binds again on restart. */
    @Test
    public void aScreenStoppedWhileItBindsUnbindsAndBindsAgainOnRestart() {
        for (Class<? extends AppCompatActivity> type
                : Arrays.asList(Audio446203.class, Audio446208.class, Audio446263.class)) {
            ActivityController<? extends AppCompatActivity> screen = Robolectric.buildActivity(type).create().start();
            // Starting the screen binds to the service, giving exactly one connection.
            assertEquals(1, shadowOf(driver.app).getBoundServiceConnections().size());
            screen.stop();
            // Stopped without any pump, so no bind callback has arrived; the connection must still
            // be released.
            assertTrue(type.getSimpleName(), shadowOf(driver.app).getBoundServiceConnections().isEmpty());
            screen.restart();
            assertEquals(1, shadowOf(driver.app).getBoundServiceConnections().size());
            // Stopped again so each loop iteration begins with no connections, which the size
            // checks depend on.
            screen.stop();
        }
    }
}
