/*
 * Shows a list of audio tracks with a player control bar and drives playback through a bound
 * AudioService, sending it play, pause, stop, previous and next intents. The list is built
 * directly from resource arrays, or, when the tracks need expanding, loaded or expanded by a
 * playlist manager service that answers with broadcasts handled in PlaylistManagerReceiver.
 * onStart binds the audio service and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them. The connection callback reconciles this screen's playlist with the
 * service's and runs any pending auto-play. Context menu actions set a track as ringtone,
 * notification or alarm after permission checks, share text, download, delete or rewind cached
 * tracks, and fetch track info shown in dialogs. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both this screen's list and the service's list.
 */
package com.melmeza.noriel;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button wired in onCreate, and as both the item
 * listener and the menu listener of the PlaylistAdapter built in setupRecyclerView. List taps
 * therefore reach onItemClick and long presses reach onCreateItemMenu.
 */
public class Audio446203 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
    // boolean constants for deciding whether or not to show context menu items and toolbar items
    private static final boolean ringtoneEnabled = true;
    /**
     * Like ringtoneEnabled, these flags gate both the entries added in onCreateItemMenu and the
     * matching cases in onContextItemSelected. A disabled case falls through to break and is still
     * reported as handled.
     */
    private static final boolean notificationEnabled = true;
    private static final boolean alarmEnabled = true;
    private static final boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private static final boolean showShareAction = true;
    private static boolean featuresEnabled = true;
    /**
     * Static, so every instance shares it. isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    // permission request constants
    private static final int PERMISSION_REQUEST_UNKNOWN = -1;
    /**
     * Codes 1 to 3 name the pending sound action and also serve as the requestCode passed to
     * requestPermissions. onRequestPermissionsResult therefore switches on these same values.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult. It is
     * kept apart from 1 to 3, and onActivityResult resumes the pending action only for this code.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // dialog ID's
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Identifiers passed to showDialog. onCreateDialog builds the dialog for each of them, and
     * onPrepareDialog fills it or starts work each time it is shown.
     */
    static final int DIALOG_PROGRESS = 3;

    // maximum age of a saved playlist before it is reloaded
    private static final long PLAYLIST_LOAD_TIMEOUT = 1000 * 60 * 60 * 24;   // 24 hours

    /**
     * Set in onCreate from R.id.recycler. playTrack, updatePlayerUi and the receivers call
     * getAdapter on it directly, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Reads the first fully visible row for savePlaylistState and restores the scroll position in
     * setupRecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Background pass that reconciles cache records with files on disk and with playback state.
     * onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    //////// Saved state variables

    // set while the track info dialog is showing
    boolean showingTrackInfo;

    /**
     * Location of the last stream treated as having bad metadata. onPrepareDialog skips
     * downloading again from it, and both error paths reset it to null. It is saved and restored
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // contents of the track info dialog
    String trackInfoTitle;
    /**
     * showTrackInfo sets artist, album and year to empty strings, so onPrepareDialog hides their
     * sections unless something else fills them.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle. updatePlayerUi and the service receiver compare it with
     * the no_track string to decide whether a title may be replaced or blanked. It is saved under
     * "StatusText".
     */
    private String statusText;

    // while we are in the process of looking up track info, this gets set to the item we are getting info for
    AudioItem trackInfoItem;

    // background task used to get info about the current track
    MetadataTask trackInfoTask;

    /**
     * -1 means not yet set. onCreate fills it from ColorHelper, and share texts fall back to its
     * display name when there is no track text.
     */
    int accentColor = -1;

    // whether the refresh action is shown in the options menu
    private boolean needRefreshAction;

    // set when the refresh animation should start as soon as the menu item exists
    private boolean startProgressWhenReady;

    // set to -1 if we're not auto-playing a track, otherwise it's an index into the playlist
    private int autoPlayTrack = -1;
    // if this is true, we will auto-play the first track in the playlist
    private boolean pendingAutoPlay;

    // keep track of the refresh menu item so we can toggle its animation
    private MenuItem refreshItem;

    //////// Member variables

    // the requestCode and track index are used to handle a workflow that has interactive callbacks
    private int pendingRequestCode = PERMISSION_REQUEST_UNKNOWN;
    /**
     * Together with pendingRequestCode, -1 means no sound assignment is waiting. Dialog cancels,
     * denials and completed requests reset both fields.
     */
    private int pendingTrackIndex = -1;

    /**
     * The list shown on screen, which may differ from the service's list. playlist.matches against
     * the service's list decides whether this screen controls current playback. It stays null
     * until a direct build or a load or expand broadcast supplies it.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    // uses a single toast instance for displaying info to the user
    private Toast toast = null;

    /**
     * Fixed defaults until applyThemeColor sets them. primaryColor tints the active controls and
     * the selected shuffle or repeat state, and secondaryColor tints inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Background for the music controls bar. It is updated only from a swatch other than -1.
     */
    private int toolbarColor;

    /**
     * serviceStarting is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound. onStart checks both flags so it never binds twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * True when the resource arrays describe tracks that need expanding. It selects loading
     * through the playlist manager over a direct build, and enables saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;

    /**
     * Taken from the binder's service reference in onServiceConnected. It is null before the first
     * connection and after onDestroy, and most playback actions do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart, then unregistered and nulled in
     * onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set once the cache connection succeeds. While it is null, downloads and deletes fall back to
     * starting AudioCacheService with an intent, and cancel and rewind do nothing.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheBinding;
    private boolean cacheBound;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop null it so the next lookup finds the
     * current view.
     */
    private TextView trackTitleView;

    /**
     * Found again on every updatePlayerUi call and nulled in onStop, so progressUpdater and the
     * position broadcasts stop touching it while the screen is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int displayRotation = -1;
    /**
     * Visibility the blinker applies on its next tick. It flips after each application.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted from
     * showTrackInfo and the error paths run their UI work there.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onCreate. Every receiver here is registered through it, so they only get broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // View of the dialog we inflate so we can get references to UI elements
    private View trackInfoView;

    /**
     * Used by both the bind in onStart and the bind in playTrack. Its callbacks arrive on the main
     * thread, so they can touch views directly.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, which is read here.
            // audioService is null-checked before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls now that playback state can be queried. updatePlayerUi resets
            // them to the no-track state when the service is not using this screen's list.
            updatePlayerUi();
            // A track paused on this screen's list starts the blinking time display, as the load
            // broadcast handler also does.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // if the player service has a playlist, get it and set our playlist to that one, otherwise
            // set the player service's playlist to our playlist
            if (playlist != null && audioService != null) {
                // A non-empty service list that matches this one replaces it, so the service's
                // current index and player state carry over to the screen. An empty or missing
                // service list is replaced by this screen's list instead.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the lists do not match, neither is changed here, so playback of another
                    // playlist goes on untouched.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        // Player type 0 and auto-play off accompany handing a list to the service
                        // here and in playTrack.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play waits for the binding because playTrack needs audioService. An
                // explicit index wins over pendingAutoPlay, and both are cleared so the track
                // starts only once. As in refreshList, a track playing, or paused on this list,
                // is not interrupted.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: with autoPlayTrack 3 and the service stopped, track 3 starts. With the
                // service paused on this same list, nothing starts, but 3 is still cleared so it
                // never fires later.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
            // The icons follow the stored preferences rather than the service, since
            // getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared "audio_cache.dat" is merged and deleted before useCacheFile switches the
            // service to this screen's own cache file, so the old records are folded in first.
            audioCacheService.mergeAndDeleteCache("audio_cache.dat");
            audioCacheService.useCacheFile("Audio446203_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the binding object together with the flag.
            cacheBinding = null;
        }
    };
    // toggles the visibility of the current time display while blinking
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up the time view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each application gives alternating visible and invisible ticks.
                // stopBlinking forces the view back to VISIBLE.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while playing and reschedules itself on the seek bar. The
     * chain ends once playback stops or the seek bar is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 means none is known. The bar then gets -1, which SeekBar clamps to
            // its minimum of 0, and the label shows 0:00.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // Rescheduling only while playing ends the chain as soon as playback pauses or stops.
            if (audioService.isPlaying()) {
                // run again in 1 second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Called when track info has been retrieved; fills the track info fields and shows the
     * track info dialog in the UI thread.
     *
     * @param source the AudioItem for this track
     * @param info   the MediaInfo for this track
     */
    void showTrackInfo(final AudioItem source, final MediaInfo info) {
        // we are done retrieving track info, so clear the member variables
        trackInfoTask = null;
        // Both fields are cleared before posting. The progress dialog's cancel listener then finds
        // no task, and a new request can start.
        trackInfoItem = null;
        if (handler != null) {
            // Results may arrive from a background task's callback, so all dialog and field work
            // is posted to the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) rebuilds it through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS);
                    String EOL = System.getProperty("line.separator");
                    // A null info, or one identical (==) to MediaInfo.empty(), shows only the item
                    // title and an empty statistics section, which onPrepareDialog hides.
                    if (info == null || info == MediaInfo.empty()) {
                        trackInfoTitle = source.title;
                        trackInfoShoutcast = "";
                    } else {
                        String songTitle;
                        // A non-empty stream title goes under the item title after a blank line.
                        // For example, "Radio One" becomes "Radio One", a blank line, then "Song -
                        // Artist".
                        if (info.getStreamTitle().length() > 0) {
                            songTitle = source.title + EOL + EOL + info.getStreamTitle();
                        } else {
                            songTitle = source.title;
                        }
                        trackInfoTitle = songTitle;
                        StringBuilder sb = new StringBuilder();
                        // STATUS
                        if (info.status != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        // CURRENT LISTENERS
                        sb.append(EOL);
                        // Each statistic goes on its own line, using the platform line separator.
                        // The current-listeners line also includes the unique-listener count.
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners));
                        // PEAK LISTENERS
                        sb.append(EOL);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        // MAX LISTENERS
                        sb.append(EOL);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        // BITRATE
                        sb.append(EOL);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, so it shows even when no
                    // metadata was found.
                    trackInfoDescription = source.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog returns early while
                    // it is false.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(source.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both this screen's list and the service's list, updates the icon
     * and stores the mode under "PLAYLIST_MODE". The toast appears only for a non-empty
     * toastString, so menu choices pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only SHUFFLE reorders the list. Switching to SEQUENTIAL just changes the mode
                // field and leaves the track order to Playlist.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // the service playlist only needs shuffling if it isn't already in our playlist's order
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with secondaryColor. SHUFFLE keeps the current
     * drawable and tints it with primaryColor. Nothing happens if the indicator is not in the
     * layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                // Any other mode resets the drawable, applies the secondary tint and returns
                // before the shared tint below.
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to this screen's list, refreshes the icon, stores it
     * under "REPEAT_MODE" and shows the toast if non-empty. The service takes its repeat mode
     * through setRepeatMode, while shuffle is written onto the service's list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Utility function to show an alert dialog with the specified message and the given listeners.
     *
     * @param msg the text to display in the alert dialog
     */
    private void showPermissionDialog(
            final String msg,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share clickListener, which tells them apart by its which argument.
        // cancelListener covers back presses and outside touches, which do not call clickListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the action and track in the pending fields first, because the permission callbacks
     * arrive later and read them from there.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        // check for permission first
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission the action is deferred, either through a rationale dialog or
        // a direct request. onRequestPermissionsResult then finishes it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that an earlier request
            // was declined. Its OK button makes the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode doubles as the permission request
                                        // code, so the result arrives with 1, 2 or 3 and maps back
                                        // to the sound type.
                                        ActivityCompat.requestPermissions(Audio446203.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending state so no later result
                                        // can act on it.
                                        pendingRequestCode = PERMISSION_REQUEST_UNKNOWN;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = PERMISSION_REQUEST_UNKNOWN;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
            // Returns without clearing the pending fields, since the permission result handler
            // reads and then clears them.
            return;
        }
        // With permission already held, the action runs at once and the pending state is cleared.
        // An unknown code does nothing except clear it.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                startSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                startSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                startSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = PERMISSION_REQUEST_UNKNOWN;
        pendingTrackIndex = -1;
    }

    /**
     * Checks storage, the list, the index, the item type and telephony in that order. It shows a
     * toast and stops at the first failure, and only after every check passes does it start
     * SetRingtoneService.
     */
    private void startSoundService(int trackIndex, int type) {
        // need to access SD card
        String sdState = android.os.Environment.getExternalStorageState();
        // Requires mounted external storage. The message includes the label from getSoundTypeName.
        if (!android.os.Environment.MEDIA_MOUNTED.equals(sdState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so an index it rejects leads to the error toast instead of
        // a lookup.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // if this is a stream source, don't try to set it
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones can't be set on non-telephony devices
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the item, the playlist folder it belongs to and the RingtoneManager
        // type. SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.melmeza.noriel.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.melmeza.noriel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.melmeza.noriel.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label string. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int labelSuffixId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelSuffixId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelSuffixId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelSuffixId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelSuffixId);
    }

    /**
     * Centralizes all the work of displaying messages to the user to one helper function.
     *
     * @param msg the string to display
     */
    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg == null || msg.length() <= 0) {
            return;
        }
        // One Toast is created lazily and reused, so repeated calls update a single toast instead
        // of creating new ones.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Applies the primary color (and a secondary color derived from the toolbar theme) to the
     * music controls.
     */
    private void applyThemeColor(int color) {
        // -1 means no color was given. The toolbar theme's primary color is used when a
        // toolbar_theme attribute exists; otherwise primaryColor keeps its earlier value.
        if (color == -1) {
            // no color given, so derive one from the toolbar theme
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts as the primary color and is then derived from the toolbar theme
        // and the primary color when that theme exists.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeId), primaryColor);
        }
        // Play, pause, previous, next and the text views take primaryColor, and the shuffle and
        // repeat indicators take secondaryColor. updateShuffleIcon and updateRepeatIcon may retint
        // the indicators later by mode.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * @param html the location to check
     * @return true if the location is not the last one known to have bad metadata
     */
    private boolean isDifferentFromLastHtml(String html) {
        // A null location counts as not different, so no download is attempted for it. While
        // lastBadHtml is null, every non-null location counts as different.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the cache service to turn a file name into a path. With no service, or a null or empty
     * name, the file counts as absent without touching the disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Pop up a notice explaining the write settings permission, then jump to the system panel
     * where it can be granted.
     *
     * @param requestCode The ringtone, notification, or alarm request code
     * @param trackIndex   The track index to set as the ringtone, notification, or alarm
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The pending fields are set before the dialog so onActivityResult can resume the action
        // when the settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings panel for this app's own package.
                                intent.setData(Uri.parse("package:com.melmeza.noriel"));
                                // The result comes back to onActivityResult under
                                // PERMISSION_REQUEST_WRITE_SETTINGS, which checks canWriteSettings
                                // rather than resultCode.
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = PERMISSION_REQUEST_UNKNOWN;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = PERMISSION_REQUEST_UNKNOWN;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a new list exist. When the service has no list,
        // the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's list has the same id and tracks as our current list, the index
                // transfer is skipped and the new list only picks up the player state.
                if (!sPlaylist.contentEquals(playlist)) {
                    // If the service's list does not match the new one, the method returns before
                    // setPlaylist, so the service keeps playing its own list.
                    if (!sPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index is 4, but the item there is not the one
                    // the service is playing. The playing item is then searched in the new list,
                    // first as an item and then by uri. If it sits at 2, the new list's index
                    // becomes 2.
                    int position = sPlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(sPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            position = newPlaylist.indexOf(nowPlaying);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index outside the new list, including -1, is not applied, and the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Whenever a service list exists and the early return is not taken, the new list
                // copies the player state, so the rows show playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is treated as lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records statusText even when the view is not found, so later comparisons use the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void startRefreshAnimation() {
        // if the menu item doesn't exist yet, start the animation once it does
        if (refreshItem != null) {
            // The refresh icon is replaced by the refresh_progress layout while work is under way.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // onCreateOptionsMenu checks this flag and calls back here once refreshItem exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a later menu creation does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Attaches the playlist to the recycler view, restores the saved scroll position and starts
     * any pending auto-play.
     */
    private void setupRecyclerView() {
        // Called once a playlist is available: from onCreate's direct build and from the load and
        // expand broadcasts.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is created only once. Later playlists are swapped into it, so the
            // RecyclerView keeps the same adapter.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446203);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position saved by savePlaylistState, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // if we are in the process of auto-playing a given track index, and the track we want is
        // not already playing, we want to start playing it now
        if (playlist != null && audioService != null) {
            boolean isPlaylistActive;
            // Auto-play runs here or in onServiceConnected, whichever first finds both a playlist
            // and a service. Clearing the flags keeps the other path from repeating it, and the
            // same stopped-or-paused-elsewhere rule applies.
            if (autoPlayTrack >= 0) {
                isPlaylistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                isPlaylistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * True only when the service's list matches this screen's list, meaning this screen controls
     * current playback. It is false with no service or no list.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows the pause button while playing and the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while this screen's list is playing; every other case shows play. Each
        // button is looked up lazily.
        boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the time view to have been looked up already. It forces the view visible so a stop
     * never leaves the time hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service while this screen's
     * list is active, and otherwise resets them to the no-track state. Nothing happens if the
     * layout has no seek bar.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // we are only supposed to update UI elements if our service is currently active
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the service's duration, because the drag listener
                    // passes the bar's progress straight to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is set, or when it still reads
                    // no_track, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime((duration != -1) ?
                            TimeFormatter.format(duration) : "0:00");
                    // run in 1 second
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updater while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks only while this
                // screen's list is active, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Progress set from code reports fromUser false and is ignored here, so
                        // the updater's own calls never seek.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // All rows are redrawn so they reflect that this list is not the one playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the index on this screen's list, hands the list to the service and sends a play intent
     * carrying the index. If the screen is not yet bound, it also binds using the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter. With no adapter, item or service, the method
        // returns after only moving the list's current index.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);
        // The action string comes from the service so the intent matches an action it handles, and
        // the explicit class keeps the intent inside the app.
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.melmeza.noriel.extra.TRACK_INDEX", index);
        // Starting the service, not only binding to it, keeps playback running after this screen
        // unbinds in onStop.
        startService(intent);

        // A null view makes updatePlayerUi treat the title as unset and show the service's
        // now-playing text.
        trackTitleView = null;
        // If the screen is not yet bound, binding lets onServiceConnected refresh the UI;
        // otherwise the UI is refreshed now.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * @return the preferences shared by the audio activities
     */
    private SharedPreferences getPrefs() {
        // A named preferences file shared by the audio activities holds the shuffle and repeat
        // modes. savePlaylistState writes to this activity's own getPreferences file instead.
        return getSharedPreferences("com.melmeza.noriel.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Stored names go through Enum.valueOf, so a value naming no constant throws
        // IllegalArgumentException. A missing key defaults to SEQUENTIAL.
        Playlist.ShuffleMode mode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist
                .ShuffleMode.SEQUENTIAL.name())) : null;
        // Reached only when preferences are unavailable. This screen's list wins over the service,
        // then SEQUENTIAL applies.
        if (mode == null) {
            // no preferences available
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // As with shuffle, a missing key defaults to OFF and an unknown name makes valueOf throw.
        Playlist.RepeatMode mode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist
                .RepeatMode.OFF.name())) : null;
        if (mode == null) {
            // no preferences available
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Builds an empty playlist template with the stored modes and puts it into the manager's
     * static slot. It then asks the manager service to expand it from the four resource arrays,
     * and the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melmeza.noriel.Audio446203.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio446203_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio446203/playlist_871403_739462_446203";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The template is placed before startService, so it is already in the slot when the
        // service handles the intent.
        Audio446203_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446203_track_files);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446203_track_titles);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446203_track_descriptions);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446203_track_types);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", "Audio446203_playlist.json");
        // Asks the manager to save the expanded list to the JSON file that loadPlaylist reads
        // later.
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED arrives, or an ERROR broadcast with status
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /*
     * Ask the PlaylistManager to load the saved playlist.
     * @param maxAgeMillis maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expandPlaylist.
        Intent intent = new Intent("com.melmeza.noriel.Audio446203.PlaylistManager.action.LOAD", null,
                this, Audio446203_PlaylistManager.class);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", "Audio446203_playlist.json");
        // PLAYLIST_LOAD_TIMEOUT is 1000*60*60*24 = 86,400,000 ms. onCreate passes 0 instead while
        // a track info dialog is showing or being restored.
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ask the PlaylistManager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melmeza.noriel.Audio446203.PlaylistManager.action.SAVE", null,
                this, Audio446203_PlaylistManager.class);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", "Audio446203_playlist.json");
        // The list to save goes through the same static slot as in expandPlaylist, set before the
        // service starts.
        Audio446203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the list scroll position and the playlist state in the activity's preferences.
     */
    private void savePlaylistState() {
        // Without a layout manager nothing is saved.
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, as with an empty list, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously before the activity goes into the background.
                ed.commit();
            }
        }
    }

    //////// Base class overrides

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics identify this screen by its title string and the fixed type "Audio".
        return getString(R.string.Audio446203_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens are read from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" argument.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the track index and the group id selects the action. Group ids must
        // match those added in onCreateItemMenu, and a known group that reaches break is still
        // reported as handled.
        Intent intent = null;
        // Items added in onCreateItemMenu use the track position, which is never -1, so -1 marks
        // an item not built for a track and goes to the base class.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one flow. Without write-settings access the
            // user is sent to the system panel first, and storage permission is checked afterwards
            // in applySoundWithPermission.
            case 1:    // REQUEST_RINGTONE:
                if (ringtoneEnabled) {
                    // check for permission first
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSION_REQUEST_RINGTONE, track);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, track);
                    }
                    return true;
                }
                break;
            case 2:    // REQUEST_NOTIFICATION:
                if (notificationEnabled) {
                    // check for permission first
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, track);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, track);
                    }
                    return true;
                }
                break;
            case 3:    // REQUEST_ALARM:
                if (alarmEnabled) {
                    // check for permission first
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSION_REQUEST_ALARM, track);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, track);
                    }
                    return true;
                }
                break;
            case 4:    // REQUEST_SHARE:
                if (shareEnabled) {
                    // errorId keeps -1 only when the intent is built, so the toast always gets a
                    // real string id.
                    int errorId = -1;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            String announceText = getListeningText(item1);
                            if (announceText.length() == 0) {
                                announceText = getString(R.string.listening_to,
                                        ColorHelper.getDisplayName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, announceText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (intent == null) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Only records the item and shows the progress dialog. onPrepareDialog then starts
            // retrieval for trackInfoItem, and the break reports the selection as handled.
            case 6:    // REQUEST_TRACKINFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        // pop up a ProgressDialog
                        trackInfoItem = item1;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Wraps a PLAY intent for this track in a PendingIntent and hands it to the cache
            // download as its auto-play intent. A second PendingIntent lets the service reload the
            // saved playlist through the manager.
            case 11:    // download and play
            {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        if (item1.isDownloadable()
                            && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, an intent equal apart from extras and sharing a code would
                            // otherwise reuse an existing PendingIntent with stale extras.
                            final int intentId = IdGenerator.next();

                            Playlist queuePlaylist = playlist;
                            String queueTitle = item1.title;

                            Intent queueIntent = new Intent("com.melmeza.noriel.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            queueIntent.putExtra("com.melmeza.noriel.extra.TRACK_INDEX", track);
                            queueIntent.putExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
                            if (queuePlaylist != null) {
                                queueIntent.putExtra("com.melmeza.noriel.extra.PLAYLIST_ID",
                                        queuePlaylist.id);
                            }
                            queueIntent.putExtra("com.melmeza.noriel.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio446203_PlaylistManager.getActionPrefix());
                            if (queueTitle != null && !queueTitle.isEmpty()) {
                                queueIntent.putExtra("com.melmeza.noriel.extra.TITLE", queueTitle);
                            }
                            // The reload intent asks the manager to load this screen's JSON
                            // playlist file.
                            Intent reloadIntent = Audio446203_PlaylistManager.createLoadIntent(this,
                                    "Audio446203_playlist.json");
                            queueIntent.putExtra("com.melmeza.noriel.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            reloadIntent, 0));
                            PendingIntent queueMultiStreamIntent = PendingIntent.getService(this,
                                    intentId, queueIntent, 0);
                            if (queueMultiStreamIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent starts the service and carries the same
                            // auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true,
                                        queueMultiStreamIntent);
                            } else {
                                intent = new Intent("com.melmeza.noriel.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.melmeza.noriel.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("com.melmeza.noriel.extra.AUTOPLAY", true);
                                intent.putExtra("com.melmeza.noriel.extra.AUTOPLAY_INTENT",
                                        queueMultiStreamIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
            }
            break;
            // Like case 11, but with AUTOPLAY false and no play intent attached.
            case 12:    // download without playing
            {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        if (item1.isDownloadable()
                            && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            } else {
                                intent = new Intent("com.melmeza.noriel.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.melmeza.noriel.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("com.melmeza.noriel.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
            }
            break;
            // Cancelling needs the bound cache service. Without it, the case falls to break and is
            // still reported as handled.
            case 13:    // cancel download
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
            }
            break;
            // Groups 14 and 15 both start the track through playTrack.
            case 14:    // play
            case 15:
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the current track of this screen's active list. Any other
            // track breaks out and is still reported as handled.
            case 16:    // pause
                // Only allow pause if the selected item is the one we are currently playing.
                boolean active = (audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                if (active) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:    // stop
                boolean canStop = (audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                if (canStop) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:    // rewind to the start
            {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // On the current track of our active list the player also seeks to 0.
                    // Otherwise only the item's count in the cache is reset to 0, which needs the
                    // cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemCount(playlist.getTrackUri(track), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemCount(playlist.getTrackUri(track), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
            // Deletes through the bound cache service if present, and otherwise starts
            // AudioCacheService with a DELETE intent for the item's uri.
            case 19:    // delete the cached file
            {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item1.uri);
                            return true;
                        } else {
                            intent = new Intent("com.melmeza.noriel.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melmeza.noriel.extra.FROM_URI",
                                    item1.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio446203_activity_title);
        // The music controls come from a ViewStub. If inflating it yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes never change its own size, so updates need
        // no full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorHelper.getAccentColor(this);
        }
        // true if track info was showing or being retrieved before the activity was recreated
        boolean restoringTrackInfo;
        // A saved trackInfoItem means retrieval was under way, and that also counts as restoring
        // track info for the load timeout below.
        if (savedState != null) {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A caller can ask for a track index to auto-play through the "AutoPlayTrack" extra,
            // where -1 means none. It runs once a list and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is not already expanding this list, an expandable list is loaded from
        // its saved file. Otherwise the list is built directly from resources and shown at once.
        if (!Audio446203_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446203_track_types,
                    R.array.Audio446203_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while a track info dialog is showing or being restored, and 24
                // hours otherwise.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_LOAD_TIMEOUT : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio446203/playlist_871403_739462_446203";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio446203_track_files,
                        R.array.Audio446203_track_titles,
                        R.array.Audio446203_track_descriptions,
                        R.array.Audio446203_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                // A list built from resources is ready immediately, so the recycler view is set up
                // here. Loaded lists are set up in PlaylistManagerReceiver.
                playlist = resourceExpander.build();
                setupRecyclerView();
            }
        } else {
            // During an expansion already running, a fresh start works out expandability itself, a
            // recreated activity keeps its saved flags, and the refresh animation resumes.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio446203_track_types, R.array.Audio446203_track_files);
            }
            if (Audio446203_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may apply swatch
        // colors later.
        applyThemeColor(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                // Access is checked directly instead of through resultCode.
                if (canWriteSettings()) {
                    if (pendingRequestCode != PERMISSION_REQUEST_UNKNOWN
                            && pendingTrackIndex != -1) {
                        applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // permission was not granted
                    pendingRequestCode = PERMISSION_REQUEST_UNKNOWN;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // Acts only when the first permission was granted. A denied or empty result does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, including those handled by the base
        // class.
        pendingRequestCode = PERMISSION_REQUEST_UNKNOWN;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position every time the screen loses the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // Cancels and drops a running metadata task along with the item it was fetching.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the screen returns, an expandable list is refreshed according to the manager's
        // status. EXPANDED runs the expansion again, and SAVED reloads the file subject to the
        // 24-hour age.
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio446203_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_LOAD_TIMEOUT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    //////// Menu handling
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while retrieval is under way. onCreate treats its presence as restoring track
        // info.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows. Otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // The share item is pinned to the toolbar with the share icon.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only when a refresh action is needed. An animation start
        // requested before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu submenu = modeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode curMode = getShuffleMode();
                // Checks the submenu entry for the stored mode; any mode other than SEQUENTIAL
                // marks shuffle on.
                MenuItem item = submenu.findItem(((curMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu submenu = modeMenu.getSubMenu();
            if (submenu != null) {
                int menuId = -1;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    // OFF and any unknown mode check the off entry.
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        int errorId = -1;
        switch (item.getItemId()) {
            // Saving the scroll state first lets the list return to the same place once the
            // expanded list is set up.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shuffle choices change the mode but leave handled false, so they are also passed to
            // the base class, whose result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a list exists. Without one they fall through to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                errorId = R.string.no_current_track;
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop is reported as handled even when there is no service.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // describe the playing track, else the current playlist track, else the app
                String announceText = "";
                AudioItem audioItem;
                // Example: the now-playing text "Song A" gives the listening_to text for "Song A".
                // A shareable link item then gets a space and its uri appended.
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(R.string.no_track))) {
                        announceText = getString(R.string.listening_to, statusText);
                    }
                    audioItem = audioService.getCurrentItem();
                    // A shareable link item also gets its uri appended after a space.
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (announceText.length() > 0) {
                            announceText += " ";
                        }
                        announceText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    announceText = getListeningText(playlist.getCurrentItem());
                }
                if (announceText.length() == 0) {
                    announceText = getString(R.string.listening_to,
                            ColorHelper.getDisplayName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, announceText);
                startActivity(intent);
                handled = true;
            }
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio446203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind whose connection is still pending is undone too. Unbinding clears serviceStarting
        // as well, so onStart binds again.
        if (serviceBound || serviceStarting) {
            // Unbinds whether or not the connection finished, and clears both flags so onStart can
            // bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so the lazy lookups find them again after onStart, and progressUpdater
        // stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the preferred player type, although the bind below still passes type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service
        // if needed, and onServiceConnected finishes the setup.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.melmeza.noriel.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // listen for state change updates from the service
        if (audioReceiver == null) {
            // The audio receiver gets state, now-playing text, position, track-change and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.melmeza.noriel.broadcast.STATE_CHANGED");
            filter.addAction("com.melmeza.noriel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melmeza.noriel.broadcast.POSITION_CHANGED");
            filter.addAction("com.melmeza.noriel.broadcast.TRACK_CHANGED");
            filter.addAction("com.melmeza.noriel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // listen for ringtone set confirmation
        if (ringtoneReceiver == null) {
            // The ringtone receiver gets the success and error actions of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.melmeza.noriel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melmeza.noriel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // listen for playlist manager intents
        if (playlistReceiver == null) {
            // The playlist receiver gets the manager's loaded, not-loaded, saved, expanded and
            // error broadcasts for this screen.
            IntentFilter filter = new IntentFilter(
                    "com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls at once. While audioService is still null, this shows the no-track
        // state until onServiceConnected refreshes it.
        updatePlayerUi();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background alone. The text color always becomes the
        // primary control color, and -1 there falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        // onCreate's view lookups search this audio_main layout.
        setContentView(R.layout.audio_main);
    }

    //////// Class extensions

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        // Each entry uses the position as its item id and a group id that onContextItemSelected
        // dispatches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony, matching the check in
        // startSoundService.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the track info dialog or the progress dialog shown while track info is retrieved.
     *
     * @param id One of the DIALOG_* constants
     * @return a Dialog instance
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState no longer records the dialog as showing.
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
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling stops a running retrieval and removes the dialog so it is rebuilt
                // next time. Without a task, cancel only dismisses it.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dlg = progressDlg;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Fills the track info dialog, or starts retrieving track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs on each showDialog. It returns early when the dialog should not show
                // content or its view was never created.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section shows its heading, divider and text only when its field
                // has text, and hides all three otherwise. Album, year, statistics and description
                // below follow the same pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable after the text is laid out,
                        // because ScrollView clamps scrollTo to the current content height.
                        ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            final ScrollView scrollView = scrollview;
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Showing the progress dialog is what starts retrieval, run in a task given a
                // callback object built for this activity and item.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // A live stream fetches its metadata from the item's uri, unless that uri is
                    // the last one known bad. In that case the dialog shows without statistics.
                    if (item.type.isLiveStream()) {
                        // don't download metadata again from a location known to be bad
                        if (isDifferentFromLastHtml(item.uri)) {
                            this.trackInfoItem = item;
                            DownloadTask task = new DownloadTask(new Audio446203_TrackInfoDownloadCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // create the dialog view but don't download the metadata
                            showTrackInfo(item, MediaInfo.empty());
                        }
                        return;
                    }
                    this.trackInfoItem = item;
                    Audio446203_TrackDetailsCallback callback = new Audio446203_TrackDetailsCallback(this, item);
                    // Bundled assets are read through a file descriptor. Every other item goes to
                    // a remote metadata task with its uri.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String rawAssetName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset names are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3". A null or empty folder (no playlist
                            // yet, while a restored dialog's list still loads) uses the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                rawAssetName = folder + "/" + rawAssetName;
                            }
                            // openFd raises IOException for a missing asset, and also for one
                            // stored compressed, which the catch below handles.
                            AssetFileDescriptor fd = getAssets().openFd(rawAssetName);
                            task.execute(fd);
                        } catch (IOException e1) {
                            // On failure the task and item are cleared, and the progress dialog is
                            // removed with an error toast posted to the main thread.
                            e1.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        lastBadHtml = null;
                                        Toast.makeText(Audio446203.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    // With no item recorded, the dialog is removed with the same error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                lastBadHtml = null;
                                Toast.makeText(Audio446203.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads ads into the same content layout used in onCreate.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int vid = view.getId();

        Intent intent = null;
        // Play hands this screen's list to the service and plays its current index, or 0 with no
        // list. Nothing happens before the service connects.
        if (vid == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.melmeza.noriel.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.prev) {
            // Previous and next go through the service when this screen controls playback.
            // Otherwise they only move the list's current index and redraw the rows, without
            // playing.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns "audio_event", built from the lowercased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * @return a "listening to" text naming the track with its artist, album and year, plus its
     * link if it has one; the track's location is used when it has no title
     */
    private String getListeningText(AudioItem audioItemSource) {
        // Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
        // With no artist, album or year the result is just "Song", all wrapped in the listening_to
        // text.
        String contentText = "";
        if (audioItemSource != null) {
            String title = audioItemSource.title;
            if (title != null && title.length() > 0) {
                String artist = audioItemSource.artist;
                String album = audioItemSource.album;
                String year = audioItemSource.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                contentText = title;
                // Parts are joined with ", " inside parentheses in the order artist, album, year,
                // skipping any that are missing.
                if (hasArtist || hasAlbum || hasYear) {
                    contentText = title + " (";
                    if (hasArtist) {
                        contentText += artist;
                        if (hasAlbum) {
                            contentText += ", " + album;
                        }
                        if (hasYear) {
                            contentText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        contentText += album;
                        if (hasYear) {
                            contentText += ", " + year;
                        }
                    } else if (hasYear) {
                        contentText += year;
                    }
                    contentText += ")";
                }
                // A shareable link item gets a space and its uri after the text.
                if (audioItemSource.isShareableLink()) {
                    if (contentText.length() > 0) {
                        contentText += " ";
                    }
                    String mediaID = audioItemSource.uri;
                    contentText += mediaID;
                }
            } else {
                // Without a title the uri is used; with neither, the listening text gets an empty
                // part.
                String mediaID = audioItemSource.uri;
                if (mediaID != null && mediaID.length() > 0) {
                    contentText = mediaID;
                }
            }
        }

        return getString(R.string.listening_to, contentText);
    }

    /**
     * Walks this screen's list in the background, aligning cache records with the files on disk
     * and with the service's playback state. It returns whether any row needs redrawing.
     */
    private final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because both doInBackground and onPostExecute read it.
         */
        Audio446203 activity;

        @Override
        protected void onPostExecute(Object booleanResult) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean refresh = ((Boolean) booleanResult).booleanValue();

            if (!isCancelled() && refresh) {
                if (activity.recyclerView == null) {
                    return;
                }
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] param) {
            // returns true if any cache state changed and the list needs to be redrawn
            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The caching settings are read once for the whole pass.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Playback state is copied only for this screen's list. For any other list,
                    // currentItem is the placeholder empty item.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaID = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(mediaID)) {
                                CacheItem cacheItemStored = activity.audioCacheService.getItem(mediaID);
                                // A record marked downloaded whose file is gone, or any downloaded
                                // record while caching is disabled, is marked not downloaded.
                                if (cacheItemStored.downloaded) {
                                    // With caching disabled, fileExists is false without touching
                                    // the disk, so downloaded records are marked not downloaded.
                                    boolean fileExists = cachingEnabled
                                            && activity.isCachedFilePresent(cacheItemStored.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(mediaID, false);
                                        refresh = true;
                                    }
                                } else if (cacheItemStored.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked downloaded is marked so if
                                    // its file exists and drops back to NONE otherwise. Either way
                                    // the row changes.
                                    boolean fileExists = cachingEnabled
                                            && activity.isCachedFilePresent(cacheItemStored.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(mediaID, true);
                                    } else {
                                        activity.audioCacheService.setState(mediaID,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItemStored.state;
                                // Queued items are resubmitted only while auto-download is on, and
                                // only if they can be downloaded and are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued items are resubmitted for download only while
                                    // auto-download is on, and only when they are downloadable and
                                    // not live streams.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item on this list becomes STOPPED.
                                    activity.audioCacheService.setState(mediaID,
                                            CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other service states leave the
                            // record unchanged.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(mediaID,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(mediaID,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(mediaID,
                                            CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and playback states are left as
                    // they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaID = audioItem.uri;
                            if (activity.audioCacheService.hasItem(mediaID)) {
                                CacheItem cacheItemStored = activity.audioCacheService.getItem(mediaID);
                                if (cacheItemStored.downloaded) {
                                    final boolean exists = cachingEnabled
                                            && activity.isCachedFilePresent(cacheItemStored.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(mediaID, false);
                                        refresh = true;
                                    }
                                } else if (cacheItemStored.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = cachingEnabled
                                            && activity.isCachedFilePresent(cacheItemStored.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(mediaID, true);
                                    } else {
                                        activity.audioCacheService.setState(mediaID,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(refresh);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for status updates from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melmeza.noriel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melmeza.noriel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces this screen's
     * list, a list that could not be loaded starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced. The service counts as using this
                // screen's list when it has no list, or when its list matches the old one.
                boolean isActiveList = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist()).matches(playlist));
                // The stored modes are read first and applied to the new list, so a loaded file
                // does not override the current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio446203_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before setupRecyclerView puts the index carried over from the
                    // service in place before rows are drawn and auto-play is checked.
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through savePlaylist, which also places it in
                    // the manager's static slot.
                    savePlaylist();
                    // A service that had no list, or this screen's old list, receives the new one
                    // even when syncServicePlaylist returned early.
                    if (isActiveList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded leads to a fresh expansion, which answers later
                // with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActiveList = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist()).matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio446203_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isActiveList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Expansion has finished either way, so the refresh animation stops even when no
                // list arrived.
                stopRefreshAnimation();
            } else if ("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.melmeza.noriel.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs action, since it ends a refresh.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is using this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                // broadcasts for other playlists are ignored
                return;
            }
            if ("com.melmeza.noriel.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.melmeza.noriel.extra.STATE");
                intent.getIntExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for a
                // missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the progress display
                        // to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks a real title but keeps the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // Paused shows the play button and blinks the time until playback resumes or
                    // stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    default:
                        break;
                }
                // Every state change redraws the rows so their state indicators follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melmeza.noriel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and label only while the bar exists, that is,
                    // between updatePlayerUi and onStop.
                    int position = intent.getIntExtra("com.melmeza.noriel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.melmeza.noriel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.melmeza.noriel.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real text is blanked if the
                // current title differs from no_track; if the title reads no_track or is unset,
                // the new text is shown.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.melmeza.noriel.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.melmeza.noriel.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.melmeza.noriel.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    // An error message replaces the track title.
                    setTrackTitle(errorString);
                }
            }
        }
    }
}
