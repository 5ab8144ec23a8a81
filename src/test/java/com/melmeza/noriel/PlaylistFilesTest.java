/*
 * Drives the playlist managers' LOAD, EXPAND, SAVE and CANCEL intents through AppDriver under
 * Robolectric, and checks the local broadcasts each job sends back. A Recorder listens on one
 * manager's action prefix. Each intent is run by the driver, and take() pumps pending work before
 * it copies and clears what was heard, so each assertion sees only its own job's broadcasts. job()
 * and expand() build the intents the screens send, with extras keyed by the X prefix plus a name.
 * Tests set and read the managers' static current or shared playlist between calls. One test swaps
 * the context Playlist remembers and must restore it in finally.
 */
package com.melmeza.noriel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist file jobs of the managers: LOAD (fresh, stale, missing, broken), EXPAND (playlist
 * entries from an asset and over HTTP), SAVE and CANCEL, through the managers' intents the way
 * the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest {
    /**
     * Every extra key is this prefix plus a name, for example X + "FILENAME". This includes the
     * STATUS that the managers put on their broadcasts.
     */
    static final String X = "com.melmeza.noriel.PlaylistManager.extra.";
    /**
     * Max age for LOAD in milliseconds: 24 * 3600 * 1000 = 86400000. A file stamped 25 hours back
     * is therefore past the limit, and one written just now is within it.
     */
    static final long ONE_DAY = 86400000L;

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own driver and
     * app context.
     */
    final AppDriver driver = new AppDriver();
    final Context app = driver.app;

    /** Records a manager's broadcasts as "NAME STATUS". */
    final class Recorder extends BroadcastReceiver {
        /**
         * Broadcasts heard since the last take(), in arrival order, each stored as "NAME" or "NAME
         * STATUS".
         */
        final List<String> seen = new ArrayList<>();

        Recorder(String prefix) {
            IntentFilter filter = new IntentFilter();
            // Only these five result actions are heard; any other action a manager sends never
            // reaches seen.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            // A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists that
            // category too. A broadcast with no categories still matches.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Nothing here unregisters the receiver, so it keeps recording for the rest of the
            // test.
            LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "STATUS");
            String action = intent.getAction();
            // Keeps the last dot-separated segment of the action. For example, prefix +
            // "broadcast.ERROR" with STATUS "CANCELLED_LOADING" is stored as "ERROR
            // CANCELLED_LOADING", and a broadcast without STATUS is stored as the bare name.
            seen.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }

        /** Runs the intent as the system would, and returns what the manager broadcast. */
        List<String> run(Intent intent) {
            driver.run(intent);
            return take();
        }

        /**
         * Pumping first lets queued deliveries reach onReceive before the copy. Copying and then
         * clearing limits each result to the broadcasts since the previous take().
         */
        List<String> take() {
            driver.pump();
            List<String> result = new ArrayList<>(seen);
            seen.clear();
            return result;
        }
    }

    /**
     * Builds an explicit intent for the manager class with the action prefix + "action." + action.
     * FILENAME is always set, and MAX_AGE_MILLISECS is put as a long, so SAVE and EXPAND are sent
     * with 0.
     */
    Intent job(Class<?> manager, String prefix, String action, String file, long maxAge) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        intent.putExtra(X + "FILENAME", file);
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** An EXPAND of the morning screen's arrays, saved afterwards, as the screens send it. */
    Intent expand(Class<?> manager, String prefix, String file) {
        Intent intent = job(manager, prefix, "EXPAND", file, 0);
        // Four resource arrays read side by side by index: files, titles, descriptions and types.
        // The later tests expect them to expand into six tracks.
        intent.putExtra(X + "FILES_RES_ID", R.array.Audio446203_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Audio446203_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio446203_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio446203_track_types);
        // With this flag, a successful run broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
        // as the 446215 test expects.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Joins the playlist's text fields, its repeat, shuffle and player modes, the current index,
     * and every item's fields into one string. One assertEquals then compares a whole round trip
     * and shows which field differs. item.type.name() throws if an item has no type.
     */
    static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(String.join("|", p.id, p.title, p.author, p.description,
                p.image, p.info, p.language, p.version, p.location, p.genre)
                + " " + p.repeatMode + " " + p.shuffleMode + " " + p.playerState + " at " + p.getCurrentIndex());
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            text.append("\n").append(String.join("|", item.title, item.uri, item.description, item.artist,
                    item.album, item.year, item.type.name()));
        }
        return text.toString();
    }

    /**
     * A shorter per-item form for expanded lists, holding only title, uri, description and type,
     * with the type printed through its string form (for example ASSET).
     */
    static List<String> tracks(Playlist p) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            tracks.add(item.title + "|" + item.uri + "|" + item.description + "|" + item.type);
        }
        return tracks;
    }

    @Test
    public void savedPlaylistLoadsBackFreshWithItsFieldsModesItemsAndIndex() {
        // Every field is set to a non-default value, so a field that is lost on save or load shows
        // up as a difference in describe().
        AudioItem tagged = new AudioItem("Moonrise", "moonrise.wav", "A quiet tone", AudioItem.Type.ASSET);
        tagged.artist = "Owl";
        tagged.album = "Nights";
        tagged.year = "2019";
        Playlist saved = new Playlist("Audio446263/playlist_1", "Night Sounds", Arrays.asList(tagged,
                new AudioItem("Story", "http://127.0.0.1/story.mp3", "Talk", AudioItem.Type.URL),
                new AudioItem("Radio", "http://127.0.0.1/radio", "Live", AudioItem.Type.STREAM)));
        saved.author = "Noriel";
        saved.description = "Quiet";
        saved.image = "moon.png";
        saved.info = "info";
        saved.language = "en";
        saved.version = "3";
        saved.location = "here";
        saved.genre = "ambient";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.playerState = AudioService.PlaybackState.Paused;
        // The index is set before shuffle(). The test then expects both the index and the shuffled
        // play order to survive the file.
        saved.setCurrentIndex(1);
        saved.shuffle();

        String prefix = Audio446263_PlaylistManager.getActionPrefix();
        Recorder recorder = new Recorder(prefix);
        // SAVE writes the manager's current playlist, so that playlist is set first. It is cleared
        // afterwards so that the LOAD must rebuild it from night.json.
        Audio446263_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"),
                recorder.run(job(Audio446263_PlaylistManager.class, prefix, "SAVE", "night.json", 0)));
        Audio446263_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                recorder.run(job(Audio446263_PlaylistManager.class, prefix, "LOAD", "night.json", ONE_DAY)));
        Playlist loaded = Audio446263_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio446263_PlaylistManager.getStatus(driver.app));
        // loaded is rebuilt from the file, so the comparison is of describe() text, not of object
        // identity.
        assertEquals(describe(saved), describe(loaded));
        assertTrue("shuffled play order kept", loaded.hasSameOrder(saved));
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        String prefix = Audio446208_PlaylistManager.getActionPrefix();
        Recorder recorder = new Recorder(prefix);
        // write() produces a valid one-item file, whose timestamp field is then rewritten below.
        new Playlist.PlaylistLoader(new Playlist("Audio446208/p", "Evening", Arrays.asList(
                new AudioItem("Sunset", "sunset.wav", "", AudioItem.Type.ASSET)))).write(app, "old.json");
        // Written 25 hours ago.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("old.json").toPath()),
                StandardCharsets.UTF_8));
        // 25 * 3600 * 1000 = 90000000 ms, one hour over ONE_DAY, so a LOAD with ONE_DAY reports
        // STALE and not FRESH.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        write("old.json", json.toString());
        // The JSON stops inside the items array, so the file exists but does not parse:
        // ERROR_LOADING, not NOT_FOUND.
        write("broken.json", "{\"timestamp\": 1, \"items\": [");

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                recorder.run(job(Audio446208_PlaylistManager.class, prefix, "LOAD", "old.json", ONE_DAY)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                recorder.run(job(Audio446208_PlaylistManager.class, prefix, "LOAD", "none.json", ONE_DAY)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                recorder.run(job(Audio446208_PlaylistManager.class, prefix, "LOAD", "broken.json", ONE_DAY)));
        // The managers' own load intent (a queued play's reload) takes a file of any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                recorder.run(Audio446208_PlaylistManager.createLoadIntent(app, "old.json")));
        // The age-free load fills the manager's shared playlist with the file's single item.
        assertEquals("Sunset", Audio446208_PlaylistManager.getSharedPlaylist().getItem(0).title);
    }

    private void write(String file, String text) throws Exception {
        // MODE_PRIVATE replaces any existing content, so old.json ends up holding only the edited
        // JSON.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void playlistEntriesExpandFromAnAssetAndOverHttp() throws Exception {
        // The server is closed by try-with-resources after both expansions have run.
        try (LocalServer server = new LocalServer()) {
            // Each #EXTINF line gives the title for the URI on the next line, and "# note" is
            // skipped. In the expected output, the http entry becomes URL and the bare file name
            // becomes ASSET.
            server.serve("/list.m3u", 200, "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:61,Remote Talk\nhttp://127.0.0.1/talk.mp3\n# note\n#EXTINF:-1,Dusk Again\ndusk.wav\n");
            // PLS entries are ordered by their number, not by line order: File2 is written before
            // File1, yet Song (1) precedes Crickets Again (2) in the result.
            server.serve("/list.pls", 200, "audio/x-scpls",
                    "[playlist]\nNumberOfEntries=2\nFile2=crickets.wav\nTitle2=Crickets Again\n"
                            + "File1=http://127.0.0.1/song.mp3\nTitle1=Song\nVersion=2\n");
            server.serve("/gone.m3u", 404, "text/plain", "");
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.name = "Audio446208/playlist_1";
            // The arrays are parallel by index. Each "playlist" entry is replaced by the tracks it
            // lists, and those tracks take the entry's description but never its title ("More",
            // "Remote" and "Pls" do not appear). more.m3u is read from the app's assets.
            Playlist expanded = expander.addTracks(
                    new String[] {"sunset.wav", "more.m3u", server.url("/list.m3u"), server.url("/list.pls")},
                    new String[] {"Sunset", "More", "Remote", "Pls"},
                    new String[] {"Warm", "From the asset", "From the server", "From a pls"},
                    new String[] {"asset", "playlist", "playlist", "playlist"}).build();
            // Seven tracks: 1 plain asset, plus 2 from the asset list, 2 from the m3u and 2 from
            // the pls, in entry order.
            assertEquals(Arrays.asList(
                    "Sunset|sunset.wav|Warm|ASSET",
                    "Twilight|twilight.wav|From the asset|ASSET",
                    "Dusk|dusk.wav|From the asset|ASSET",
                    "Remote Talk|http://127.0.0.1/talk.mp3|From the server|URL",
                    "Dusk Again|dusk.wav|From the server|ASSET",
                    "Song|http://127.0.0.1/song.mp3|From a pls|URL",
                    "Crickets Again|crickets.wav|From a pls|ASSET"), tracks(expanded));

            // A list that cannot be read fails the expansion (the managers' ERROR_EXPANDING).
            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander(app);
            failing.name = "Audio446208/playlist_1";
            // One unreadable list makes build() return null for the whole expansion, even though
            // sunset.wav alone would have succeeded.
            assertNull(failing.addTracks(new String[] {"sunset.wav", server.url("/gone.m3u")},
                    new String[] {"Sunset", "Gone"}, new String[] {"", ""}, new String[] {"asset", "playlist"}).build());
        }
    }

    @Test
    public void cancelStopsARunningExpansionAndAQueuedLoad() throws Exception {
        String prefix = Audio446203_PlaylistManager.getActionPrefix();
        Recorder recorder = new Recorder(prefix);
        // The two latches force an order: the expansion reaches its asset read, then CANCEL is
        // delivered, and only then does the read go on.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The expansion's asset read waits until the CANCEL was delivered (a slow list).
        Playlist.rememberContext(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                reading.countDown();
                try {
                    // The wait is bounded at 10 seconds, so a CANCEL that never comes slows the
                    // test instead of hanging it.
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.getAssets();
            }
        });
        try {
            driver.service(Audio446203_PlaylistManager.class);
            // This is the playlist the EXPAND fills; it starts with no items.
            Audio446203_PlaylistManager.setCurrentPlaylist(
                    new Playlist("Audio446203/playlist_871403_739462_446203", "Morning Sounds", null));
            // EXPAND runs on its own thread because it blocks inside getAssets(); the main thread
            // must stay free to send the CANCEL.
            Thread worker = new Thread(() -> driver.run(expand(Audio446203_PlaylistManager.class, prefix, "m.json")));
            worker.start();
            // Once reading has counted down, the expansion is under way, so the manager's status
            // is EXPANDING.
            assertTrue(reading.await(10, TimeUnit.SECONDS));
            assertEquals(PlaylistStatus.EXPANDING, Audio446203_PlaylistManager.getStatus(driver.app));
            // CANCEL is delivered while the expansion is still blocked. Only after that is the
            // asset read released.
            driver.run(new Intent(prefix + "action.CANCEL", null, app, Audio446203_PlaylistManager.class));
            cancelled.countDown();
            worker.join(10000);
            // Only the cancellation is broadcast: neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED,
            // and no file was written.
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), recorder.take());
            assertFalse("not saved", app.getFileStreamPath("m.json").exists());

            // A LOAD still queued behind the CANCEL is dropped as well.
            assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"),
                    recorder.run(job(Audio446203_PlaylistManager.class, prefix, "LOAD", "m.json", ONE_DAY)));
        } finally {
            // The latch is counted down again so that a worker is released even if an assertion
            // failed first; a second countDown on a spent latch does nothing. The app context is
            // then put back for later tests.
            cancelled.countDown();
            Playlist.rememberContext(app);
        }
    }

    @Test
    public void manager446215AnswersLoadExpandSaveAndCancel() {
        String prefix = Audio446215_PlaylistManager.getActionPrefix();
        Class<?> manager = Audio446215_PlaylistManager.class;
        Recorder recorder = new Recorder(prefix);
        // No p215.json exists yet, so the first LOAD finds nothing.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                recorder.run(job(manager, prefix, "LOAD", "p215.json", ONE_DAY)));
        // The template a screen hands over before its EXPAND.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.name = "Audio446203/playlist_215";
        // A template built with only a name, and no tracks, is handed over as the current playlist
        // that EXPAND fills.
        Audio446215_PlaylistManager.setCurrentPlaylist(template.build());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                recorder.run(expand(Audio446215_PlaylistManager.class, prefix, "p215.json")));
        // Six tracks from the morning arrays, with the playlist entry already expanded.
        assertEquals(6, Audio446215_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), recorder.run(job(manager, prefix, "SAVE", "p215.json", 0)));
        Audio446215_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), recorder.run(job(manager, prefix, "LOAD", "p215.json", ONE_DAY)));
        // Index 5 is the last of the six tracks, so the whole expanded list survived the save and
        // load.
        assertEquals("First Light", Audio446215_PlaylistManager.getCurrentPlaylist().getItem(5).title);

        // The CANCEL's own broadcasts are not checked. The LOAD after it shows the effect: it is
        // answered CANCELLED_LOADING even though p215.json now exists.
        recorder.run(new Intent(prefix + "action.CANCEL", null, app, manager));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"),
                recorder.run(job(manager, prefix, "LOAD", "p215.json", ONE_DAY)));
    }

    /**
     * AudioService takes the expanded list of each manager in place of the list it held; an
     * EXPAND after a CANCEL is reported once, as cancelled.
     */
    @Test
    public void expandedListsReachTheAudioServiceAndACancelledExpandIsReportedOnce() {
        // managers and prefixes are parallel arrays, with index i naming the same manager in both.
        Class<?>[] managers = {Audio446203_PlaylistManager.class, Audio446208_PlaylistManager.class,
                Audio446263_PlaylistManager.class, Audio446215_PlaylistManager.class};
        String[] prefixes = {Audio446203_PlaylistManager.getActionPrefix(),
                Audio446208_PlaylistManager.getActionPrefix(), Audio446263_PlaylistManager.getActionPrefix(),
                Audio446215_PlaylistManager.getActionPrefix()};
        for (int i = 0; i < managers.length; i++) {
            // A fresh one-item playlist each round, with an id that differs by i.
            Playlist held = new Playlist("Audio446203/playlist_" + i, "Held", new ArrayList<>(Arrays.asList(
                    new AudioItem("Sunrise", "sunrise.wav", "", AudioItem.Type.ASSET))));
            // The service and all four managers get the same held object, so whichever manager
            // runs this round expands the list the service holds.
            driver.audioService.setPlaylist(held);
            Audio446203_PlaylistManager.setCurrentPlaylist(held);
            Audio446208_PlaylistManager.setSharedPlaylist(held);
            Audio446263_PlaylistManager.setCurrentPlaylist(held);
            Audio446215_PlaylistManager.setCurrentPlaylist(held);
            Recorder recorder = new Recorder(prefixes[i]);
            recorder.run(expand(managers[i], prefixes[i], "x.json"));
            // The service's list goes from one track to six and keeps held's id. This shows that
            // the expansion reached the list the service holds.
            assertEquals(6, driver.audioService.getPlaylist().size());
            assertEquals(held.id, driver.audioService.getPlaylist().id);

            recorder.run(new Intent(prefixes[i] + "action.CANCEL", null, app, managers[i]));
            // After CANCEL, the next EXPAND yields exactly one broadcast, the cancellation, and no
            // PLAYLIST_EXPANDED or PLAYLIST_SAVED.
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"),
                    recorder.run(expand(managers[i], prefixes[i], "x.json")));
        }
    }
}
