/*
 * Shows one track's info in two managed dialogs. A caller sets pendingItem and calls
 * showDialog(3); onPrepareDialog then starts a lookup chosen by the item: a server status download
 * for a live stream, or a tag read for a bundled asset or a remote file. Results come back through
 * showTrackInfo or the callback objects created in startLookup, and the preparation of dialog 2
 * copies the info fields into its view. Cancelling dialog 3 and onDestroy both cancel the running
 * task, and onDestroy also drops everything posted to the main-thread handler.
 */
package com.melmeza.noriel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The track info part of the fourth audio screen: it looks up a track's info and shows it in
 * its managed dialogs, 3 (progress, while the lookup runs) and 2 (track info: title, artist,
 * album, genre, comment, description). Set pendingItem and call showDialog(3): preparing the
 * progress dialog starts the lookup, and its callbacks (AudioItemCallback, AudioInfoCallback,
 * AudioDialogRunnable, TrackInfoErrorRunnable) swap it for dialog 2 or a toast. A live stream's
 * server status goes to the comment section.
 */
public class Audio446215 extends AndromoActivity {

    /**
     * Managed dialog ids, used with showDialog, removeDialog and the switch in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /** Asset tracks are named relative to this folder under the assets. */
    static final String ASSET_FOLDER = "Audio446215";

    /** The last stream address whose status could not be read; it is not asked again. */
    volatile String badStreamUri;

    // The texts dialog 2 shows; an empty one hides its section.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** True from the moment dialog 2 is filled until the user closes it. */
    boolean showingTrackInfo;

    /** The running lookup, null when none. */
    MetadataTask metadataTask;
    /** The item whose info is being looked up, null when none. */
    AudioItem pendingItem;
    /** Vertical offset of dialog 2's scroll view; new info opens at the top (0). */
    int trackInfoScrollY;

    /**
     * The content view of dialog 2. It is replaced each time onCreateDialog builds that dialog and
     * is null until then, which fillTrackInfo checks.
     */
    private View trackInfoView;
    /**
     * Bound to the main looper, so posts run on the UI thread whichever thread calls showTrackInfo
     * or startLookup.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onDestroy() {
        // The lookup's callbacks must not act on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // A null token removes every pending post, including a showTrackInfo runnable that would
        // otherwise open a dialog after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called when a stream's status lookup ends: fills the info fields from the item and the
     * stream's status (MediaInfo.empty() or null: none), then swaps the progress dialog for the
     * track info dialog on the main thread. The running task and pending item are cleared first.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo info) {
        // Cleared on the calling thread before the dialog work is posted; the posted part touches
        // only dialogs and the info fields.
        metadataTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                String eol = System.getProperty("line.separator");
                // info is compared by reference with MediaInfo.empty(), the value startLookup
                // passes for a stream it does not query. Both that value and null take the
                // item-only branch.
                if (info != null && info != MediaInfo.empty()) {
                    // Example: item title "Radio" and stream title "Live set" give "Radio", a
                    // blank line, then "Live set"; an empty stream title gives just "Radio".
                    infoTitle = info.getStreamTitle().length() > 0
                            ? item.title + eol + eol + info.getStreamTitle()
                            : item.title;
                    // Any non-zero status counts as online. The following lines give current and
                    // unique listeners, peak, maximum and bitrate, each on its own line.
                    infoComment = getString(info.status != 0 ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + eol + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)
                            + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + eol + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    infoTitle = item.title;
                    infoComment = "";
                }
                // A stream has no tags.
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoDescription = item.description;
                // Reset so that each new result opens dialog 2 at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // This runs onPrepareDialog, which calls fillTrackInfo with the fields set just
                // above.
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A fresh view for each built dialog. While the dialog is kept, later showDialog
                // calls reuse it and only onPrepareDialog refills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by the button and cancelling both clear the flag, so
                                // fillTrackInfo skips filling until new info is set.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup; the next request builds a fresh dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                        }
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
                return progressDialog;
            }
            default:
                // Other ids fall back to the framework, which builds no dialog for them.
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2: fills it from the info fields. Dialog 3: starts the lookup for pendingItem, so
     * every showDialog(3) looks up again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            fillTrackInfo();
        } else if (id == DIALOG_PROGRESS) {
            startLookup();
        }
    }

    private void startLookup() {
        // Without a pending item there is nothing to look up. The error runnable is posted, so it
        // runs after showDialog(3) has returned.
        AudioItem item = pendingItem;
        if (item == null) {
            handler.post(new TrackInfoErrorRunnable(this));
            return;
        }
        // A null type counts as not live, so such an item takes the tag path below.
        if (item.type != null && item.type.isLiveStream()) {
            // A stream whose status could not be read last time shows without it.
            if (item.uri != null && !item.uri.equals(badStreamUri)) {
                DownloadTask task = new DownloadTask(new AudioItemCallback(this, item));
                // Stored before execute, so a cancel can reach the task at once.
                metadataTask = task;
                task.execute(item.uri);
            } else {
                showTrackInfo(item, MediaInfo.empty());
            }
            return;
        }
        // Asset reads and remote reads report to the same callback type.
        AudioInfoCallback callback = new AudioInfoCallback(this, item);
        if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(callback);
            metadataTask = task;
            try {
                // Example: uri "intro.mp3" opens "Audio446215/intro.mp3" from the assets, and the
                // task closes the descriptor when it is done.
                task.execute(getAssets().openFd(ASSET_FOLDER + "/" + item.uri));
            } catch (IOException e) {
                // Without the file, the dialog shows what the item itself holds.
                metadataTask = null;
                // The task never started, so its reference is dropped along with the pending item.
                pendingItem = null;
                // Posted, like the error case, so the dialog switch happens after showDialog(3)
                // returns.
                handler.post(new AudioDialogRunnable(this, item));
            }
        } else {
            RemoteMetadataTask task = new RemoteMetadataTask(callback);
            metadataTask = task;
            task.execute(item.uri);
        }
    }

    private void fillTrackInfo() {
        // Called on every preparation of dialog 2. It does nothing after the user has closed the
        // info, or before the view exists.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
            // A null or empty title shows the track_has_no_title text instead of a blank heading.
            title.setText(infoTitle != null && infoTitle.length() > 0
                    ? infoTitle : getString(R.string.track_has_no_title));
        }
        fillSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        fillSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        fillSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
        fillSection(R.id.comment_heading, R.id.comment_line, R.id.comment_text, infoComment);
        fillSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                infoDescription);
        // This screen fills no year and no stream section of the shared layout.
        fillSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        fillSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            // Copied now, so the post uses the offset current at preparation time.
            final int scrollY = trackInfoScrollY;
            // Posted: the texts are not laid out yet.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    /**
     * Shows a section's heading, line and text with the value, or hides all three when the value
     * is null or empty.
     */
    private void fillSection(int headingId, int lineId, int textId, String value) {
        // A hidden section keeps its old text but stays GONE and takes no room.
        boolean show = value != null && value.length() > 0;
        int visibility = show ? View.VISIBLE : View.GONE;
        // Each view is looked up by id and skipped if the layout lacks it.
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (text != null) {
            if (show) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
    }

    /**
     * The screen itself only hosts the dialogs: its content is its title.
     */
    @Override
    protected void setContentView() {
        TextView content = new TextView(this);
        content.setText(getTitle());
        setContentView(content);
    }
}
