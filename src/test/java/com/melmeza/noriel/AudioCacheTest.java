/*
 * Integration tests for the audio cache. AudioCacheService is created directly and reached through
 * its CacheBinding, while the test's own pump delivers every intent the service or its helpers
 * start: those for AudioCacheService go to the one instance under test, and the rest go through
 * AppDriver.run. A recorder collects the cache and FileDownloader local broadcasts, and await
 * polls them until one with a given action and URI or file name appears. LocalServer serves fixed
 * responses, while slowServer sends half a track and then blocks on the release latch, so a test
 * can act while a download is in progress. tearDown clears the registered cache maps so the shared
 * registry carries nothing into the next test.
 */
package com.melmeza.noriel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * AudioCacheService's jobs, driven through its intents and its binder (CacheBinding) with the
 * services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater: plain
 * services with worker threads) delivered here; the test waits on their local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes of the action and extra names the cache and the downloader use; the tests build
     * full names by appending to them.
     */
    private static final String CACHE = "com.melmeza.noriel.AudioCache.";
    private static final String DOWNLOADER = "com.melmeza.noriel.FileDownloader.broadcast.";
    private static final String EXTRA = "com.melmeza.noriel.extra.";
    /**
     * Size of each half of the slow track, 64 KiB, so a finished slow download is 2 * 65536 =
     * 131072 bytes.
     */
    private static final int CHUNK = 64 * 1024;

    private AppDriver driver;
    private AudioCacheService cache;
    private CacheBinding binding;
    private LocalServer server;
    private HttpServer slowServer;
    /** Holds the second half of the slow track back until released. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every intent pump delivered, in order, kept for startedService to search.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * A synchronized list; await iterates it while holding its lock, as such a list requires.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        IntentFilter filter = new IntentFilter();
        // Cache broadcasts are named CACHE + "broadcast." + name, downloader ones DOWNLOADER +
        // name.
        for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        for (String action : new String[] {"PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction(DOWNLOADER + action);
        }
        // The loader and the updater announce results under their own action constants, not the
        // cache's prefix.
        filter.addAction(AudioCacheLoader.BROADCAST_LOADED);
        filter.addAction(AudioCacheUpdater.BROADCAST_SAVED);
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(recorder, filter);
        // The service exists before the servers start; tests reach it only through binding and
        // intents.
        newCacheService();
        server = new LocalServer();
        // Port 0 lets the system pick a free loopback port, and backlog 0 asks for the default
        // queue size.
        slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowServer.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full 2 * CHUNK length, so the client keeps reading until the second
            // half is sent.
            exchange.sendResponseHeaders(200, 2 * CHUNK);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[CHUNK]);
                // The flush pushes the first half out, so the downloader can report PROGRESS while
                // this handler waits.
                out.flush();
                // Blocks this server thread until a test, or tearDown, counts the latch down.
                release.await();
                out.write(new byte[CHUNK]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slowServer.start();
    }

    @After
    public void tearDown() {
        // Frees a handler still blocked on the latch before the server is stopped.
        release.countDown();
        slowServer.stop(0);
        server.close();
        cache.onDestroy();
        LocalBroadcastManager.getInstance(driver.app).unregisterReceiver(recorder);
        for (String name : new String[] {"t7_saved.dat", "t7_a.dat", "t7_b.dat"}) {
            // Clears the registration for each file name the tests use, so no map stays registered
            // for the next test.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /** A new AudioCacheService instance, bound the way a client binds it. */
    private void newCacheService() {
        // A new instance on each call; a previous instance is destroyed by the caller, not here.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked")
        ServiceBinder<CacheBinding> binder = (ServiceBinder<CacheBinding>) cache.onBind(new Intent());
        // get() gives the CacheBinding that the tests call directly.
        binding = binder.serviceReference.get();
    }

    /** Runs the main looper and delivers every started service intent, recording them. */
    private void pump() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(driver.app).getNextStartedService();
            if (intent == null) {
                return;
            }
            started.add(intent);
            // Intents for AudioCacheService go to the instance under test, not one AppDriver would
            // create, with the list size as the start id.
            if (AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                cache.onStartCommand(intent, 0, started.size());
            } else {
                // Other services are created by the driver on first use and kept for later
                // intents.
                driver.run(intent);
            }
        }
    }

    /** Pumps until a local broadcast with the action (and FROM_URI/FILENAME, if given) arrived. */
    private Intent await(String action, String about) {
        long end = System.currentTimeMillis() + 10000;
        // Checks after each pump, so broadcasts sent during that pump are seen in the same round.
        while (System.currentTimeMillis() < end) {
            pump();
            synchronized (broadcasts) {
                for (Intent intent : broadcasts) {
                    // Returns the first match in arrival order, even one recorded before await was
                    // called, which is why tests clear the list between phases.
                    if (action.equals(intent.getAction()) && ((about == null)
                            || about.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                            || about.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
                        return intent;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no broadcast " + action + " for " + about + " in 10 s");
    }

    /** Sends an action intent to AudioCacheService the way a client starts it. */
    private void send(String action, String extra, String value) {
        // The explicit component puts the intent in the app's started-service queue, where pump
        // finds it.
        driver.app.startService(new Intent(CACHE + "action." + action)
                .setClass(driver.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
    }

    private boolean startedService(Class<?> type, String action) {
        for (Intent intent : started) {
            if (type.getName().equals(intent.getComponent().getClassName())
                    && java.util.Objects.equals(action, intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadStoresTheFilePlaysItAndDeleteRemovesIt() throws Exception {
        // 3 * 8192 + 17 = 24593 bytes, a length that ends partway through a buffer, filled with a
        // repeating byte pattern so a lost or reordered chunk changes the content.
        byte[] body = new byte[3 * 8192 + 17];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        String uri = server.serve("/song.mp3", 200, "audio/mpeg", body).url("/song.mp3");
        List<AudioItem> items = Collections.singletonList(new AudioItem("Song", uri, "", AudioItem.Type.URL));
        // The play intent below refers to track index 0, which is this playlist's only item.
        driver.audioService.setPlaylist(new Playlist("t7/list", "T7", new ArrayList<>(items)));
        PendingIntent play = PendingIntent.getService(driver.app, 0,
                new Intent(AudioService.ACTION_PLAY).setClass(driver.app, AudioService.class)
                        .putExtra(AudioService.EXTRA_TRACK_INDEX, 0), PendingIntent.FLAG_IMMUTABLE);
        driver.app.startService(new Intent(CACHE + "action.DOWNLOAD")
                .setClass(driver.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        // await delivers each started service in turn until DOWNLOADED for this URI is recorded.
        Intent done = await(CACHE + "broadcast.DOWNLOADED", uri);
        String path = binding.getPath(uri);
        assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // No partial file may remain next to the finished one.
        assertFalse(new File(path + ".part").exists());
        CacheItem item = binding.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded && binding.isDownloaded(uri));
        assertEquals(new File(path).getName(), item.fileName);
        // getCacheFilePath("") gives the cache folder, and the stored file must lie inside it.
        assertTrue(path.startsWith(cache.getCacheFilePath("")));
        // The play intent reached AudioService, which plays the track.
        assertTrue(startedService(AudioService.class, AudioService.ACTION_PLAY));
        assertTrue(driver.audioService.isPlaying());

        // DELETE is keyed by the same FROM_URI extra as the download, and its broadcast reports
        // the removed path.
        send("DELETE", "FROM_URI", uri);
        assertEquals(path, await(CACHE + "broadcast.DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(binding.isDownloaded(uri));
    }

    @Test
    public void errorStatusRefusedTypeAndCancelEndInTheirBroadcastsWithoutAFile() {
        // A 404, an HTML body under a track name and a track that stalls halfway cover the error,
        // refused-type and cancel paths.
        String missing = server.serve("/missing.mp3", 404, "text/plain", "gone").url("/missing.mp3");
        String page = server.serve("/page.mp3", 200, "text/html", "<html></html>").url("/page.mp3");
        String slow = "http://" + slowServer.getAddress().getAddress().getHostAddress() + ":"
                + slowServer.getAddress().getPort() + "/slow.mp3";

        // download answers true here even though this download later fails.
        assertTrue(binding.download(missing));
        // Both the downloader and the cache report the 404 in their error messages.
        assertTrue(await(DOWNLOADER + "ERROR", missing).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(await(CACHE + "broadcast.ERROR", null).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // Cleared so the next await cannot return the 404 error again.
        broadcasts.clear();
        send("DOWNLOAD", "FROM_URI", page);
        // A 200 answer is still refused when its Content-Type is text/html.
        assertTrue(await(CACHE + "broadcast.ERROR", null).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        send("DOWNLOAD", "FROM_URI", slow);
        // PROGRESS shows the first half arrived, and the transfer is now held on the latch.
        await(DOWNLOADER + "PROGRESS", slow);
        assertEquals(CacheItem.CacheState.DOWNLOADING, binding.getItem(slow).state);
        // The cancel goes out while the worker waits mid-body; pump hands the FileDownloader
        // CANCEL to onStartCommand, as AppDriver.run does for CANCEL actions.
        binding.cancelDownload(slow);
        pump();
        // Releasing the rest lets the waiting worker continue, and it must still end in CANCELLED.
        release.countDown();
        await(DOWNLOADER + "CANCELLED", slow);
        assertTrue(startedService(FileDownloader.class, FileDownloader.ACTION_CANCEL));

        // Each failed or cancelled URI keeps a cache entry with its end state, but neither a file
        // nor a partial file.
        for (String uri : new String[] {missing, page, slow}) {
            assertFalse(uri, new File(binding.getPath(uri)).exists());
            assertFalse(uri, new File(binding.getPath(uri) + ".part").exists());
            assertFalse(uri, binding.isDownloaded(uri));
            assertEquals(uri, uri.equals(slow) ? CacheItem.CacheState.CANCELLED : CacheItem.CacheState.ERROR,
                    binding.getItem(uri).state);
        }
        // No DOWNLOADED broadcast at all, not even for the slow track after its release.
        assertFalse(broadcasts.toString(), broadcasts.stream().anyMatch(
                intent -> intent.getAction().equals(CACHE + "broadcast.DOWNLOADED")));
    }

    @Test
    public void aTrackAlreadyInTheCacheLeavesTheNextDownloadToBeSaved() throws Exception {
        String first = server.serve("/first.mp3", 200, "audio/mpeg", new byte[100]).url("/first.mp3");
        String second = server.serve("/second.mp3", 200, "audio/mpeg", new byte[200]).url("/second.mp3");
        // Every download below is recorded in t7_a.dat.
        binding.useCacheFile("t7_a.dat");
        assertTrue(binding.download(first));
        // The first download is finished and saved before the repeat requests begin.
        await(CACHE + "broadcast.SAVED", "t7_a.dat");
        broadcasts.clear();

        // Asking again for a track already cached must not swallow the save the second download
        // needs, so second has to reach the file.
        assertTrue(binding.download(first));
        assertTrue(binding.download(second));
        await(CACHE + "broadcast.SAVED", "t7_a.dat");
        // Read from disk, not from the in-memory map.
        assertTrue(AudioCacheMap.readFile(driver.app, "t7_a.dat").isDownloaded(second));
    }

    @Test
    public void saveThenLoadGivesBackTheItemsInANewService() {
        String kept = "http://example.invalid/kept.ogg";
        String failed = "http://example.invalid/failed.mp3";
        // One downloaded entry with an item count and one failed entry, set through the binding
        // with no network use.
        binding.setDownloaded(kept, true);
        binding.setState(kept, CacheItem.CacheState.DOWNLOADED);
        binding.setItemCount(kept, 3);
        binding.setState(failed, CacheItem.CacheState.ERROR);
        CacheItem before = binding.getItem(kept);

        send("SAVE_CACHE", "FILENAME", "t7_saved.dat");
        await(CACHE + "broadcast.SAVED", "t7_saved.dat");
        // The saver is started with no action, hence the null.
        assertTrue(startedService(AudioCacheSaver.class, null));

        // A new process: the registry is empty and a new service instance starts.
        cache.onDestroy();
        AudioCacheService.registerCacheMap("t7_saved.dat", null);
        newCacheService();
        // Nothing carries over in memory, so only the file can bring the entries back.
        assertFalse(binding.hasItem(kept));
        send("LOAD_CACHE", "FILENAME", "t7_saved.dat");
        // LOAD_CACHE is answered by the loader's own broadcast, keyed by file name.
        await(AudioCacheLoader.BROADCAST_LOADED, "t7_saved.dat");
        binding.useCacheFile("t7_saved.dat");

        CacheItem after = binding.getItem(kept);
        // The stored file name, with the .ogg extension taken from the URI, survives the round
        // trip.
        assertEquals(before.fileName, after.fileName);
        assertEquals(".ogg", after.fileName.substring(after.fileName.length() - 4));
        assertEquals(CacheItem.CacheState.DOWNLOADED, after.state);
        assertTrue(after.downloaded);
        assertEquals(3, after.itemCount);
        // The failed entry keeps its ERROR state and is still not counted as downloaded.
        assertEquals(CacheItem.CacheState.ERROR, binding.getItem(failed).state);
        assertFalse(binding.isDownloaded(failed));
    }

    @Test
    public void downloadForAnotherCacheFileEndsInThatFileThroughTheUpdater() throws Exception {
        String slow = "http://" + slowServer.getAddress().getAddress().getHostAddress() + ":"
                + slowServer.getAddress().getPort() + "/slow.mp3";
        // Entries made before any cache file was in use go into the first file chosen.
        String early = "http://example.invalid/early.mp3";
        binding.setState(early, CacheItem.CacheState.QUEUED);
        binding.useCacheFile("t7_a.dat");
        // pump lets the switch to t7_a.dat finish, and the early entry must still be present
        // afterwards.
        pump();
        assertEquals(CacheItem.CacheState.QUEUED, binding.getItem(early).state);
        assertTrue(binding.download(slow));
        await(DOWNLOADER + "PROGRESS", slow);
        // The screen switches to its own cache file while the track downloads.
        binding.useCacheFile("t7_b.dat");
        pump();
        // The download finishes only after t7_b.dat is in use.
        release.countDown();

        // The result belongs to t7_a.dat, no longer in use, so the updater writes it into that
        // file and names the file in its SAVED broadcast.
        Intent saved = await(AudioCacheUpdater.BROADCAST_SAVED, null);
        assertEquals("t7_a.dat", saved.getStringExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME));
        assertTrue(startedService(AudioCacheUpdater.class, AudioCacheUpdater.ACTION_SET_DOWNLOADED));
        String path = await(CACHE + "broadcast.DOWNLOADED", slow).getStringExtra(EXTRA + "TO_PATH");
        // The full 131072 bytes are on disk, so the released half was written too.
        assertEquals(2 * CHUNK, new File(path).length());
        // t7_b.dat's map never had the slow URI.
        assertFalse(binding.hasItem(slow));

        // Read from disk: the entry, its state and its path all reached t7_a.dat.
        AudioCacheMap fileA = AudioCacheMap.readFile(driver.app, "t7_a.dat");
        assertTrue(fileA.isDownloaded(slow));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fileA.getState(slow));
        assertEquals(path, fileA.getPath(slow));
    }

    @Test
    public void mergingTheSharedFileKeepsTheScreensOwnAndNewestEntries() throws Exception {
        String own = "http://example.invalid/own.mp3";
        String shared = "http://example.invalid/shared.mp3";
        String both = "http://example.invalid/both.mp3";
        // The two files are written straight to app storage, standing in for what earlier runs
        // would have left there.
        AudioCacheMap ownFile = new AudioCacheMap(null);
        ownFile.setDownloaded(own, true);
        ownFile.setState(both, CacheItem.CacheState.QUEUED);
        ownFile.writeFile(driver.app, "t7_a.dat");
        AudioCacheMap sharedFile = new AudioCacheMap(null);
        sharedFile.setState(shared, CacheItem.CacheState.ERROR);
        sharedFile.writeFile(driver.app, "t7_b.dat");

        // As a screen does on binding: merge the old shared file, then use its own file; an entry
        // changes while the files load.
        binding.mergeAndDeleteCache("t7_b.dat");
        binding.useCacheFile("t7_a.dat");
        // Set before LOADED arrives, so this in-memory change has to win over the QUEUED state
        // stored in t7_a.dat.
        binding.setState(both, CacheItem.CacheState.DOWNLOADED);
        await(CACHE + "broadcast.LOADED", "t7_a.dat");

        assertTrue(binding.isDownloaded(own));
        assertEquals(CacheItem.CacheState.ERROR, binding.getItem(shared).state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, binding.getItem(both).state);
        // The merged shared file is gone from app storage.
        assertFalse(driver.app.getFileStreamPath("t7_b.dat").exists());
    }

    /**
     * Results that come for the file in use before a switch, for URIs the new map lacks, still
     * end their downloads: the URIs can be downloaded again.
     */
    @Test
    public void resultsForTheFileInUseBeforeASwitchEndTheirDownloads() {
        String missing = server.serve("/missing.mp3", 404, "text/plain", "gone").url("/missing.mp3");
        String slow = "http://" + slowServer.getAddress().getAddress().getHostAddress() + ":"
                + slowServer.getAddress().getPort() + "/slow.mp3";
        binding.useCacheFile("t7_a.dat");
        assertTrue(binding.download(slow));
        await(DOWNLOADER + "PROGRESS", slow);
        // Started while the slow download is held mid-transfer.
        assertTrue(binding.download(missing));
        binding.cancelDownload(slow);
        // The switch comes before either result arrives, so both results are for t7_a.dat, whose
        // URIs t7_b.dat lacks.
        binding.useCacheFile("t7_b.dat");
        pump();
        release.countDown();
        await(DOWNLOADER + "CANCELLED", slow);
        await(DOWNLOADER + "ERROR", missing);
        broadcasts.clear();

        // Each URI can start again: the 404 gives a fresh ERROR, and with the latch already
        // released, the slow track now downloads in full.
        assertTrue(binding.download(missing));
        await(DOWNLOADER + "ERROR", missing);
        assertTrue(binding.download(slow));
        await(CACHE + "broadcast.DOWNLOADED", slow);
    }

    /** A change made while a save runs, before it is confirmed, is saved by the next save-if-changed. */
    @Test
    public void aChangeWhileTheFileIsSavedIsSavedNextTime() throws Exception {
        String later = "http://example.invalid/later.mp3";
        // One entry so the first save has something to write.
        binding.setState("http://example.invalid/first.mp3", CacheItem.CacheState.ERROR);
        send("SAVE_CACHE", "FILENAME", "t7_saved.dat");
        // Delivered by hand, not through pump, so the service handles SAVE_CACHE first and the
        // saver runs next, under the test's control.
        cache.onStartCommand(shadowOf(driver.app).getNextStartedService(), 0, 1);
        // The saver writes the file; its result waits in the main looper.
        driver.run(shadowOf(driver.app).getNextStartedService());
        Thread.sleep(2);
        // This change comes after the saver wrote the file but before its result is handled on the
        // main looper.
        binding.setState(later, CacheItem.CacheState.ERROR);
        await(CACHE + "broadcast.SAVED", "t7_saved.dat");
        broadcasts.clear();

        // ONLY_IF_CHANGED must still save, because the later entry counts as a change the first
        // save did not confirm.
        driver.app.startService(new Intent(CACHE + "action.SAVE_CACHE").setClass(driver.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "t7_saved.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        await(CACHE + "broadcast.SAVED", "t7_saved.dat");
        // The later entry in the file shows the second save wrote.
        assertTrue(AudioCacheMap.readFile(driver.app, "t7_saved.dat").hasItem(later));
    }

    /** A delete that ends after the service is destroyed still reports the file deleted. */
    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedIsReported() throws Exception {
        String uri = "http://example.invalid/kept.mp3";
        // A downloaded entry backed by a real, empty file at its path.
        binding.setDownloaded(uri, true);
        File file = new File(binding.getPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        // delete answers true, and onDestroy follows before any intent is delivered, since only
        // await pumps.
        assertTrue(binding.delete(uri));
        cache.onDestroy();
        // The queued delete still runs after onDestroy, and its broadcast still arrives.
        await(CACHE + "broadcast.DELETED", uri);
        assertFalse(file.exists());
    }
}
