/*
 * Drives AudioService through the start intents the screens send, using AppDriver to run each
 * intent and pump the work it posts. setUp captures every local broadcast of the five service
 * actions as short strings in broadcasts. It also keeps the shadow of the newest MediaPlayer in
 * lastPlayer, so tests can assert the broadcast sequence and inject player errors. Each test first
 * hands the service a playlist through threeTracks or setPlaylist, because every intent acts on
 * the list the service holds at that moment. Track ends are simulated by advancing the main looper
 * clock.
 */
package com.melmeza.noriel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService's state rules, driven by its intents as the screens send them: the end of a
 * track under each repeat mode, NEXT and PREV at the ends of the list (also shuffled), seeking,
 * a track that cannot play, and a PLAY for a playlist the service does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AppDriver driver;
    private AudioService service;
    /** The local broadcasts the service sent, as "ACTION extra" lines. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Overwritten on every player creation, so it always points at the player of the track started
     * last; the error test relies on this to fail the current track.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        driver = new AppDriver();
        service = driver.audioService;
        // Registered before any intent is sent so the first player is captured too; the listener
        // is set through a static method and applies to every player created afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Picks the extra key by action; anything not matched earlier, which here is only
                // NOW_PLAYING_TEXT_CHANGED, falls through to EXTRA_NOW_PLAYING_TEXT.
                Object extra = intent.getExtras().get(
                        action.equals(AudioService.BROADCAST_STATE_CHANGED) ? AudioService.EXTRA_STATE
                        : action.equals(AudioService.BROADCAST_POSITION_CHANGED) ? AudioService.EXTRA_SEEK_POSITION
                        : action.equals(AudioService.BROADCAST_ERROR) ? AudioService.EXTRA_ERROR_MESSAGE
                        : action.equals(AudioService.BROADCAST_TRACK_CHANGED) ? AudioService.EXTRA_TRACK_INDEX
                        : AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Keeps only the text after the last dot of the action, so a state change to
                // Stopped is stored as "STATE_CHANGED Stopped"; an empty now-playing text leaves a
                // trailing space.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " " + extra);
            }
        }, filter);
    }

    /** Three asset tracks of the morning screen's folder. */
    private Playlist threeTracks(Playlist.RepeatMode repeat) {
        Playlist list = new Playlist("Audio446203/test", "Test", Arrays.asList(
                new AudioItem("Sunrise", "sunrise.wav", null, AudioItem.Type.ASSET),
                new AudioItem("Birdsong", "birdsong.wav", null, AudioItem.Type.ASSET),
                new AudioItem("Dawn Chorus", "dawn_chorus.wav", null, AudioItem.Type.ASSET)));
        // The mode is set on the list object itself. Later steps change list.repeatMode directly
        // and expect the service to follow, so the test and the service share this one instance.
        list.repeatMode = repeat;
        service.setPlaylist(list);
        return list;
    }

    /**
     * A negative index leaves EXTRA_TRACK_INDEX out, letting the service choose the track. The
     * pump makes the resulting state settle before the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action).setClass(driver.app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        driver.run(intent);
        driver.pump();
    }

    /** Lets the playing 2 s track run to its end. */
    private void finishTrack() {
        // The asset tracks are taken as 2 s long: advancing the clock 2000 ms lets the shadow
        // player reach the end and report completion, and the pump runs what the service posts in
        // reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        driver.pump();
    }

    /**
     * Yields "state index text", e.g. "Playing 2 Dawn Chorus"; when stopped the text is empty,
     * hence "Stopped 2 " with its trailing space.
     */
    private String now() {
        return service.getState() + " " + service.getPlaylist().getCurrentIndex() + " "
                + service.getNowPlayingText();
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Trace: PLAY at 1 plays Birdsong, the first end moves to 2, and the second end with OFF
        // stops on index 2 instead of wrapping.
        Playlist list = threeTracks(Playlist.RepeatMode.OFF);
        send(AudioService.ACTION_PLAY, 1);
        finishTrack();
        assertEquals("Playing 2 Dawn Chorus", now());
        finishTrack();
        assertEquals("OFF stops after the last track", "Stopped 2 ", now());

        // ONE_TRACK replays the same track, and the position is expected back at 0 rather than at
        // the end of the old run.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(AudioService.ACTION_PLAY, 0);
        finishTrack();
        assertEquals("Playing 0 Sunrise", now());
        assertEquals(0, service.getPosition());

        // Goes through service.setRepeatMode rather than the field, so both ways of changing the
        // mode are covered.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 2);
        finishTrack();
        assertEquals("ALL_TRACKS wraps", "Playing 0 Sunrise", now());
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        Playlist list = threeTracks(Playlist.RepeatMode.OFF);
        // While stopped, NEXT starts nothing and the expected index stays 0.
        send(AudioService.ACTION_NEXT, -1);
        assertEquals("stopped: NEXT only selects", "Stopped 0 ", now());

        send(AudioService.ACTION_PLAY, 0);
        // With OFF, PREV on the first track stays on 0 and NEXT on the last stays on 2; both keep
        // playing.
        send(AudioService.ACTION_PREV, -1);
        assertEquals("Playing 0 Sunrise", now());
        send(AudioService.ACTION_PLAY, 2);
        send(AudioService.ACTION_NEXT, -1);
        assertEquals("Playing 2 Dawn Chorus", now());

        // ALL_TRACKS wraps both ways: NEXT from 2 goes to 0, PREV from 0 goes back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(AudioService.ACTION_NEXT, -1);
        assertEquals("Playing 0 Sunrise", now());
        send(AudioService.ACTION_PREV, -1);
        assertEquals("Playing 2 Dawn Chorus", now());

        // Shuffled, the tracks are played once each from the current one; the rows stay as they are.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // Seeded with 2 because Dawn Chorus is the track still playing; the two track ends must
        // then reach the other two indices.
        HashSet<Integer> played = new HashSet<>(Arrays.asList(2));
        for (int i = 0; i < 2; i++) {
            finishTrack();
            played.add(list.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        // Once each track has played, a further end under OFF stops playback instead of starting a
        // new shuffled round.
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Birdsong", list.getItem(1).title);
    }

    @Test
    public void seekMovesThePreparedTrack() {
        threeTracks(Playlist.RepeatMode.OFF);
        // A seek while stopped is ignored; -1 is the position reported without a prepared track.
        service.seekTo(500);
        assertEquals("stopped: no seek", -1, service.getPosition());

        // Run without a pump, so the player is still preparing when the seek below arrives and
        // must be applied once playback starts.
        driver.run(new Intent(AudioService.ACTION_PLAY).setClass(driver.app, AudioService.class));
        service.seekTo(700);
        driver.pump();
        assertEquals("a seek while preparing waits for the start", 700, service.getPosition());

        // Cleared so the assertion sees only what the seek itself broadcast.
        broadcasts.clear();
        service.seekTo(1500);
        driver.pump();
        assertEquals(1500, service.getPosition());
        assertEquals(Arrays.asList("POSITION_CHANGED 1500"), broadcasts);
        // From 1500 ms into the 2 s track, the 2000 ms advance passes its end, so the second track
        // is playing afterwards.
        finishTrack();
        assertEquals("Playing 1 Birdsong", now());
    }

    @Test
    public void aTrackThatCannotPlayStopsWithAnError() {
        Playlist list = new Playlist("Audio446203/test", "Test", Arrays.asList(
                new AudioItem("Missing", "missing.wav", null, AudioItem.Type.ASSET),
                new AudioItem("Sunrise", "sunrise.wav", null, AudioItem.Type.ASSET)));
        service.setPlaylist(list);
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The error is expected as the last broadcast, after the stop had been announced.
        String error = broadcasts.get(broadcasts.size() - 1);
        assertTrue(error, error.startsWith("ERROR Unable to play Missing"));
        assertTrue(broadcasts.contains("STATE_CHANGED Stopped"));

        // A player error during playback stops it the same way.
        send(AudioService.ACTION_PLAY, 1);
        assertEquals("Playing 1 Sunrise", now());
        broadcasts.clear();
        // Fires the current player's error listener with the values 1 and -1004; the expected
        // message echoes both numbers.
        lastPlayer.invokeErrorListener(1, -1004);
        driver.pump();
        assertEquals("Stopped 1 ", now());
        // The order is fixed: the stop, then an empty now-playing text, then the error message.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ",
                "ERROR Unable to play Sunrise (error 1, -1004)"), broadcasts);
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThroughTheManager() {
        // The morning screen saves its expanded playlist; then the service holds another list.
        driver.open(Audio446203.class).pause().stop().destroy();
        // Pumped so the work from closing the screen completes before the service is handed the
        // test list.
        driver.pump();
        threeTracks(Playlist.RepeatMode.OFF);
        // The id of the saved list; it differs from the three-track list the service now holds, so
        // the PLAY below has to fetch its list.
        String id = "Audio446203/playlist_871403_739462_446203";

        // Index 5 does not exist in the held three-track list, so the expected title can only come
        // from the loaded list; the PendingIntent carries the manager's load request for the named
        // file.
        Intent play = new Intent(AudioService.ACTION_PLAY).setClass(driver.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 5)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(driver.app, 1,
                        Audio446203_PlaylistManager.createLoadIntent(driver.app, "Audio446203_playlist.json"), 0));
        driver.run(play);
        // Loading goes through the manager service and completes later, so the test waits for
        // Playing instead of pumping once.
        driver.waitFor(() -> service.getState() == AudioService.PlaybackState.Playing);
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Playing 5 First Light", now());
    }
}
