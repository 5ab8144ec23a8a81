/*
 * Drives Audio446215's track info lookup end to end for a stream status page, a refused stream, a
 * URL track's tags, a missing asset and an empty request. Each test builds a fresh screen through
 * request, which sets the pending item and opens dialog 3. info then waits on the screen's
 * showingTrackInfo flag and reads the text of the newest dialog through TrackInfoTest.infoText.
 * The expected strings show the title followed by each non-empty section as "name: value",
 * separated by " | ".
 */
package com.melmeza.noriel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Audio446215's four track info helpers, each reached as its siblings' helpers are: the screen
 * gets a pending item and shows the progress dialog (3), whose lookup calls the helper, which
 * leaves the info in the screen's fields and swaps dialog 3 for dialog 2 (or a toast).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio446215Test {

    /**
     * JUnit makes a new test instance per method, so each test gets its own driver, a fresh
     * LocalBroadcastManager and a new AudioService.
     */
    private final AppDriver driver = new AppDriver();

    private Audio446215 request(AudioItem item) {
        Audio446215 screen = Robolectric.buildActivity(Audio446215.class).setup().get();
        // The lookup started by showDialog(3) reads pendingItem, so the item must be set before
        // the dialog opens.
        screen.pendingItem = item;
        screen.showDialog(3);
        TrackInfoTest.progress();
        return screen;
    }

    /** Waits for dialog 2 and checks that dialog 3 is gone and the lookup state cleared. */
    private String info(Audio446215 screen) {
        // Waits in real time because the lookup runs off the main thread and posts its result
        // back.
        driver.waitFor(() -> screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(3));
        // A cleared task and item show the lookup finished and will not deliver a second result.
        assertNull(screen.metadataTask);
        assertNull(screen.pendingItem);
        return TrackInfoTest.infoText(ShadowDialog.getLatestDialog());
    }

    /** AudioItemCallback: a stream's status goes to the comment section. */
    @Test
    public void streamStatusFillsTheComment() throws IOException {
        try (LocalServer server = new LocalServer()) {
            // The item points at /s, yet the status is served only at /7.html on the same server,
            // so the lookup must reach that page by itself.
            server.serve("/7.html", 200, "text/html", "<html><body>2,0,3,10,1,64,</body></html>");
            Audio446215 screen = request(new AudioItem("Live", server.url("/s"), "On air",
                    AudioItem.Type.STREAM));
            // Every count and the offline status in this line come from the served page body, and
            // the item's own description follows them.
            assertEquals("Live | comment: Stream is offline/Listeners: 2 (1 unique)/"
                    + "Peak listeners: 3/Maximum listeners: 10/Bitrate: 64 kbps"
                    + " | description: On air", info(screen));
            // Stream status goes only into the comment section and sets no artist.
            assertEquals("", screen.infoArtist);
        }
    }

    /** AudioItemCallback.onError: the refused address is kept and not fetched again. */
    @Test
    public void refusedStreamIsKeptAsBad() throws IOException {
        String refused = TrackInfoTest.refusedAddress();
        AudioItem item = new AudioItem("Live", refused, "On air", AudioItem.Type.STREAM);
        Audio446215 screen = request(item);
        // With the status unreachable, only the item's own title and description appear.
        assertEquals("Live | description: On air", info(screen));
        assertEquals(refused, screen.badStreamUri);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // pump lets the dismissal from the positive button run, so showingTrackInfo is cleared
        // before the second request.
        driver.pump();
        assertFalse(screen.showingTrackInfo);
        screen.pendingItem = item;
        screen.showDialog(3);
        // The address is now recorded as bad, so no metadata task is started, yet dialog 2 still
        // appears with the same text.
        assertNull(screen.metadataTask);
        assertEquals("Live | description: On air", info(screen));
    }

    /** AudioInfoCallback: a url track's tags fill artist and genre; comment is cleared. */
    @Test
    public void urlTagsFillTheirSections() {
        String url = "http://example.invalid/talk.mp3";
        // The shadow retriever serves these tags for this exact URL, so no network access happens.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        Audio446215 screen = request(new AudioItem("Talk", url, "", AudioItem.Type.URL));
        // Album and year were never set, so their sections do not appear.
        assertEquals("Talk | artist: Bo | genre: Jazz", info(screen));
        assertEquals("", screen.infoComment);
    }

    /** AudioDialogRunnable: an asset that cannot be opened shows what the item holds. */
    @Test
    public void missingAssetShowsTheItemAlone() {
        // none.wav is not among the app's assets, so opening it fails and the dialog falls back to
        // the item's own fields.
        Audio446215 screen = request(new AudioItem("Gone", "none.wav", "No file",
                AudioItem.Type.ASSET));
        assertEquals("Gone | description: No file", info(screen));
    }

    /** TrackInfoErrorRunnable: with nothing to look up, dialog 3 goes and a toast says so. */
    @Test
    public void nothingPendingShowsAToast() {
        Audio446215 screen = request(null);
        // pump runs whatever the lookup posted to the main looper before the toast and the dialogs
        // are checked.
        driver.pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        // Neither dialog is left: dialog 3 was dismissed and the info dialog never opened.
        assertNull(shadowOf(screen).getDialogById(2));
        assertFalse(screen.showingTrackInfo);
    }
}
