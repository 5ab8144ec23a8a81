/*
 * Tests the track-info entry of a row's context menu on the three Audio screens: a progress dialog
 * while the lookup runs, then an info dialog whose sections appear only when they have text.
 * pickTrackInfo long-presses a real row view, so the menu is built through the adapter, and
 * infoText flattens the info dialog into one string for comparison. Metadata comes from
 * ShadowMediaMetadataRetriever, keyed by DataSource and cleared after each test, and stream status
 * comes from LocalServer or from a port where nothing listens. Further tests cover recreating the
 * screen during a lookup, a stream address remembered as bad (lastBadHtml), and cancelling the
 * progress dialog.
 */
package com.melmeza.noriel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Track info from a row's context menu, on each screen: the progress dialog (3) while the
 * track's details are fetched, then the info dialog (2) with the sections that have text. The
 * three kinds of lookup are each taken once: an asset's tags (203), a url track's tags (208)
 * and a live stream's status page from a local server (263).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * JUnit makes a new test instance for every test, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void resetDataSources() {
        // Clears the metadata registered with the shadow and any fd naming transform, so that one
        // test's tags never answer another test's lookup.
        DataSource.reset();
    }

    /** Long-presses the row (its context menu is built through the adapter) and picks group 6. */
    static void pickTrackInfo(AppCompatActivity screen, int row) {
        ScreenStartTest.rows(screen); // lays the rows out
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu on the row's view runs the listener the adapter installed, so the
        // entry is the one the screen really offers.
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first entry of group 6 is taken, and its selection must report that it was
            // handled.
            if (item.getGroupId() == 6) {
                assertEquals("Track info", item.getTitle().toString());
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no track info entry in row " + row + "'s menu");
    }

    /** The row's track, as the screen's playlist holds it. */
    static AudioItem track(AppCompatActivity screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The playlist's item itself is returned, so tests change its uri in place before picking
        // and the screen then looks up the changed address.
        return ((PlaylistAdapter) recycler.getAdapter()).getItem(row);
    }

    /** The info dialog's title and its visible sections, "title | name: text | ...". */
    static String infoText(Dialog dialog) {
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        StringBuilder sb = new StringBuilder(
                ((TextView) dialog.findViewById(R.id.title_text)).getText());
        section(sb, dialog, "artist", R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        section(sb, dialog, "album", R.id.album_heading, R.id.album_line, R.id.album_text);
        section(sb, dialog, "year", R.id.year_heading, R.id.year_line, R.id.year_text);
        section(sb, dialog, "genre", R.id.genre_heading, R.id.genre_line, R.id.genre_text);
        section(sb, dialog, "stream", R.id.shoutcast_heading, R.id.shoutcast_line,
                R.id.shoutcast_text);
        section(sb, dialog, "comment", R.id.comment_heading, R.id.comment_line,
                R.id.comment_text);
        section(sb, dialog, "description", R.id.description_heading, R.id.description_line,
                R.id.description_text);
        // Line breaks turn into "/", e.g. the stream's title, an empty line and the song read as
        // "Night Radio//Owl & Moon".
        return sb.toString().replace(System.getProperty("line.separator"), "/");
    }

    private static void section(StringBuilder sb, Dialog dialog, String name, int heading,
            int line, int text) {
        TextView tv = dialog.findViewById(text);
        // A section counts as shown when its text is visible, and its heading and divider line
        // must be visible exactly when the text is.
        boolean shown = tv.getVisibility() == View.VISIBLE;
        assertEquals(name, shown, dialog.findViewById(heading).getVisibility() == View.VISIBLE);
        assertEquals(name, shown, dialog.findViewById(line).getVisibility() == View.VISIBLE);
        if (shown) {
            sb.append(" | ").append(name).append(": ").append(tv.getText());
        }
    }

    /**
     * The progress dialog the pick showed; it must be up while the lookup runs. (Robolectric's
     * removeDialog only forgets a managed dialog, so "dialog 3 removed" is checked as
     * getDialogById(3) == null.)
     */
    static ProgressDialog progress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        return (ProgressDialog) dialog;
    }

    /** An address on this machine where nothing listens (the server refuses). */
    static String refusedAddress() throws IOException {
        int port;
        // Port 0 lets the system choose a free port; closing the socket frees it, so a later
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        return "http://127.0.0.1:" + port + "/stream";
    }

    @Test
    public void morningAssetTrackShowsItsTags() throws IOException {
        Audio446203 screen = driver.open(Audio446203.class).get();
        // AssetMetadataTask reads the asset through its file descriptor, offset and length;
        // name such sources by their offset so that the test's own descriptor names the same.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The test opens the same asset, so its key carries the same offset that the task's
        // descriptor will carry.
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio446203/sunrise.wav");
        DataSource sunrise = DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(sunrise,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Early");
        // The year is padded with spaces, and the expected text reads "2001", so the screen must
        // trim it.
        ShadowMediaMetadataRetriever.addMetadata(sunrise,
                MediaMetadataRetriever.METADATA_KEY_YEAR, " 2001 ");

        pickTrackInfo(screen, 0);
        progress();
        // The wait ends when the info dialog's flag is set, after the lookup has finished off the
        // main thread.
        driver.waitFor(() -> screen.showingTrackInfo);

        assertNull(shadowOf(screen).getDialogById(3));
        // Only artist, year and description are expected; album, genre, stream and comment had no
        // text and stay hidden.
        assertEquals("Sunrise | artist: Ann Early | year: 2001"
                + " | description: A calm tone to start the day",
                infoText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void eveningUrlTrackShowsItsTags() {
        Audio446208 screen = driver.open(Audio446208.class).get();
        // A url track's metadata is keyed by its uri string.
        ShadowMediaMetadataRetriever.addMetadata(track(screen, 2).uri,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dusk Talks");

        pickTrackInfo(screen, 2);
        progress();
        driver.waitFor(() -> screen.showingTrackInfo);

        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Evening Talk | album: Dusk Talks | description: A downloadable recording",
                infoText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void nightStreamShowsItsServerStatus() throws IOException {
        Audio446263 screen = driver.open(Audio446263.class).get();
        try (LocalServer server = new LocalServer()) {
            // The status page's comma-separated fields appear in the expected text as 12
            // listeners, 40 peak, 100 maximum, 9 unique, 128 kbps and the song, with &amp;
            // unescaped to &.
            server.serve("/7.html", 200, "text/html",
                    "<html><body>12,1,40,100,9,128,Owl &amp; Moon</body></html>");
            // The track points at "/night-radio", but the server answers only "/7.html", so the
            // screen must ask for that status page on the same host.
            track(screen, 3).uri = server.url("/night-radio");

            pickTrackInfo(screen, 3);
            progress();
            driver.waitFor(() -> screen.showingTrackInfo);

            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals("Night Radio//Owl & Moon | stream: Stream is online/"
                    + "Listeners: 12 (9 unique)/Peak listeners: 40/Maximum listeners: 100/"
                    + "Bitrate: 128 kbps | description: A live radio stream",
                    infoText(ShadowDialog.getLatestDialog()));
        }
    }

    /**
     * The night screen recreated while an asset's details are read, before its playlist has
     * loaded again: the restored progress dialog has no asset folder yet, and the lookup ends.
     */
    @Test
    public void nightScreenRecreatedWhileReadingAnAssetEndsTheLookup() {
        ActivityController<Audio446263> controller = driver.open(Audio446263.class);
        pickTrackInfo(controller.get(), 0);
        Bundle state = new Bundle();
        // The controller's save holds the screen's state but no dialogs, so the managed dialog is
        // added by hand below.
        controller.saveInstanceState(state);
        // The shown progress dialog, saved as the system saves a managed dialog (Robolectric's
        // showDialog keeps none).
        Bundle dialogs = new Bundle();
        // These keys and this layout match the way Activity saves its managed dialogs, so the
        // restore brings dialog 3 back.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", progress().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();

        // create with the state restores the progress dialog before the playlist has loaded, so
        // the restored lookup finds no asset folder.
        Audio446263 screen = Robolectric.buildActivity(Audio446263.class).create(state).start()
                .restoreInstanceState(state).get();
        driver.pump();
        // The lookup has ended, with nothing left pending.
        assertNull(screen.pendingItem);
        // The playlist has loaded again after the lookup ended.
        assertEquals("Moonrise", track(screen, 0).title);
    }

    /** A stream whose server refuses: the wait ends with the title alone, and is not asked again. */
    @Test
    public void refusedStreamShowsTitleOnlyAndIsNotFetchedAgain() throws IOException {
        Audio446208 screen = driver.open(Audio446208.class).get();
        String refused = refusedAddress();
        track(screen, 3).uri = refused;

        pickTrackInfo(screen, 3);
        progress();
        driver.waitFor(() -> screen.showingTrackInfo);

        assertNull(shadowOf(screen).getDialogById(3));
        // The refused address is remembered as bad.
        assertEquals(refused, screen.lastBadHtml);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Evening Radio | description: A live radio stream", infoText(info));

        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);

        pickTrackInfo(screen, 3);
        assertNull(screen.metadataTask); // no second fetch of the bad location
        // Without a fetch, one pump is enough to show the info dialog again.
        driver.pump();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Evening Radio | description: A live radio stream",
                infoText(ShadowDialog.getLatestDialog()));
    }

    /** Cancelling the progress dialog cancels the fetch: its outcome never reaches the screen. */
    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws IOException {
        Audio446203 screen = driver.open(Audio446203.class).get();
        MetadataTask task;
        ProgressDialog progress;
        // A server that takes the connection but never answers, until it is closed; then the
        // fetch fails, which it would report were it not cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            track(screen, 3).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";

            pickTrackInfo(screen, 3);
            progress = progress();
            task = screen.trackInfoTask;
            // Cancelling the dialog must cancel the task and clear trackInfoTask and dialog 3
            // before the fetch has failed.
            progress.cancel();
            driver.pump();
            assertTrue(task.isCancelled());
            assertNull(screen.trackInfoTask);
            assertNull(shadowOf(screen).getDialogById(3));
        }
        // The fetch fails once the socket has closed; waiting until the task finishes shows its
        // outcome had its chance to arrive.
        driver.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.lastBadHtml);
        // No new dialog appeared, since the latest is still the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
