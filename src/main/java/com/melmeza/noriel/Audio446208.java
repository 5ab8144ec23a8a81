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
import android.support.v7.app.AlertDialog;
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
 * PlaylistAdapter calls back into this activity through the two listener interfaces: onItemClick
 * for a tapped row and onCreateItemMenu for a row's long-press menu. View.OnClickListener serves
 * every transport button and both indicators through one onClick.
 */
public class Audio446208 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.NavigationHelper parentChecker;
    /**
     * -1 means not yet resolved; onCreate replaces it with ColorHelper.getAccentColor. The share
     * actions use its display name as a fallback text when there is nothing to describe.
     */
    int accentColor;
    /**
     * Filled by cacheConnection when the cache service connects; menu actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the shown one instead of stacking another toast.
     */
    private Toast toast;
    private int toolbarColor;
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is set once the player connection is live; serviceStarting covers the gap
     * between bindService and that callback. onStart binds only when both are false, and onStop
     * unbinds when either is true, so bind and unbind stay paired.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * These five flags are set true in the constructor and gate the ringtone, notification, alarm
     * and share entries of the track context menu and the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Toggled by the blinker's runnable on every tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; metadata callbacks use it to run dialog work there.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Set false in onCreate; refreshList and onServiceConnected start track 0 when it is true and
     * clear it once acted on.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean pausedForConfigChange;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Remembers that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is there. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Consumed once
     * by refreshList or onServiceConnected.
     */
    private int autoPlayTrack;
    /**
     * Whether the track resource arrays describe a playlist that Audio446208_PlaylistManager must
     * expand; decides between loading through the manager and building from resources, and whether
     * onStop saves the list.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding serviceRecord;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the text for the track info dialog. showTrackInfo fills them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation; an empty or null value hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up; null when no fetch is
     * pending. It is saved as "GettingTrackInfo" so a recreated activity can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it when results arrive.
     */
    MetadataTask metadataTask;
    /**
     * Compared against a live stream's uri by isNewHtml; volatile so a write from another thread
     * is seen here. Restored from and saved to the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen; its OK button and cancel listener
     * reset it.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Its runnable alternates the current-time label's visibility; start is called while playback
     * is paused and stop through startBlink.
     */
    private BlinkController blinker;
    /**
     * Progress loop for the seek bar, defined in the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step; -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    static {
        // Built once when the class loads and shared by all instances.
        Audio446208.parentChecker = new AndromoActivity.NavigationHelper();
    }

    /**
     * Sets the starting state and builds the callbacks that need the enclosing instance: both
     * service connections, the blink runnable and the progress updater.
     */
    public Audio446208() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Placeholder colors until applyThemeColors replaces them from the theme or the toolbar
        // swatch.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Player connection, used by onStart, playTrack and onStop. Once connected it reconciles
        // the service's playlist with the activity's own and carries out any pending auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service; the checks below allow for it
                // yielding null.
                Audio446208.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio446208.this.serviceBound = true;
                // The UI is refreshed first so the seek bar, times and buttons reflect the service
                // before the playlist is reconciled.
                Audio446208.this.updatePlayerUi();
                // A service paused on this playlist gets the current time blinking, matching what
                // the Paused broadcast does.
                if (Audio446208.this.audioService != null && Audio446208.this.isPlayingCurrent() && Audio446208.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio446208.this.blinker != null) {
                    Audio446208.this.blinker.start();
                }
                // Nothing is reconciled until the activity has its own playlist; a playlist that
                // arrives later goes through PlaylistManagerReceiver instead.
                if (Audio446208.this.playlist != null && Audio446208.this.audioService != null) {
                    final Playlist servicePlaylist = Audio446208.this.audioService.getPlaylist();
                    // A service with no playlist or an empty one is handed the activity's list, at
                    // position 0 and without auto-play.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio446208.this.audioService.setPlaylist(Audio446208.this.playlist);
                        Audio446208.this.audioService.startPosition = 0;
                        Audio446208.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio446208.this.playlist.matches(servicePlaylist)) {
                        // When the two lists match, the activity adopts the service's instance so
                        // both share one current index and player state, and the adapter is
                        // pointed at it too.
                        Audio446208.this.playlist = servicePlaylist;
                        Audio446208.this.audioService.startPosition = 0;
                        Audio446208.this.audioService.setAutoPlay(false);
                        // recyclerView is created in onCreate, before any connection can arrive.
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio446208.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The track index from the launching intent wins over the plain auto-play
                    // request. Both are cleared so each fires only once. They run here when
                    // refreshList had no service to play on, and like there they don't interrupt
                    // a track playing, or paused on this playlist.
                    final boolean mayPlay = Audio446208.this.audioService.isStopped() || (Audio446208.this.audioService.isPaused() && !Audio446208.this.playlist.matches(Audio446208.this.audioService.getPlaylist()));
                    // For example, with autoPlayTrack 2 and the service stopped, track 2 starts;
                    // with the service paused on this same playlist, nothing starts, but the
                    // request is still cleared.
                    if (Audio446208.this.autoPlayTrack >= 0) {
                        if (mayPlay) {
                            Audio446208.this.playTrack(Audio446208.this.autoPlayTrack);
                        }
                        Audio446208.this.autoPlayTrack = -1;
                        Audio446208.this.autoPlayPending = false;
                    }
                    else if (Audio446208.this.autoPlayPending) {
                        if (mayPlay) {
                            Audio446208.this.playTrack(0);
                        }
                        Audio446208.this.autoPlayPending = false;
                    }
                }
                // Indicators are redrawn from the stored modes, since the service may have brought
                // a different list.
                Audio446208.this.updateShuffleIndicator(Audio446208.this.getShuffleMode());
                Audio446208.this.updateRepeatIndicator(Audio446208.this.getRepeatMode());
            }

            // Only the flag is reset; the audioService reference is kept until onDestroy clears
            // it.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio446208.this.serviceBound = false;
            }
        };
        // Cache connection. On connect it keeps the service and flags it bound, then passes a
        // general cache file name to mergeAndDeleteCache and selects this activity's own cache
        // file with useCacheFile, in that order.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio446208.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio446208.this.cacheBound = true;
                Audio446208.this.cacheService.mergeAndDeleteCache("audio_cache.dat");
                Audio446208.this.cacheService.useCacheFile("Audio446208_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio446208.this.cacheBound = false;
                // serviceRecord is dropped along with the binding.
                Audio446208.this.serviceRecord = null;
            }
        };
        // Each tick flips the current-time label. With blinkVisible false the label becomes
        // invisible and the flag turns true; the next tick makes it visible again.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio446208.this.currentTimeView != null) {
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the label keeps its space and
                    // the bar does not shift while blinking.
                    Audio446208.this.currentTimeView.setVisibility(Audio446208.this.blinkVisible ? 0 : 4);
                    Audio446208.this.blinkVisible = !Audio446208.this.blinkVisible;
                }
            }
        });
        // Copies the service position into the seek bar and time label, then reposts itself every
        // 1000 ms while the service is playing; once playback stops it is not reposted and the
        // loop ends.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio446208.this.audioService != null && Audio446208.this.seekBar != null) {
                    final int position = Audio446208.this.audioService.getPosition();
                    String currentTime = "0:00";
                    // A position of -1 shows "0:00"; the -1 still reaches setProgress, which
                    // clamps values to the bar's range.
                    if (position != -1) {
                        currentTime = TimeFormatter.format(position);
                    }
                    Audio446208.this.seekBar.setProgress(position);
                    Audio446208.this.setCurrentTime(currentTime);
                    // The loop keeps going only while playing, so pausing or stopping ends it;
                    // updatePlayerUi starts it again.
                    if (Audio446208.this.audioService.isPlaying()) {
                        Audio446208.this.seekBar.postDelayed(Audio446208.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item: the title with artist, album and year in parentheses when
     * any is present, then the uri for shareable links, all wrapped in the listening_to string.
     * Without a title the uri alone is used, and a null item gives an empty argument.
     */
    private String nowPlayingText(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String title = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String titleLine;
                // The details join with ", " in artist, album, year order. For example, title
                // "Song", no artist, album "Best", year "2001" gives "Song (Best, 2001)"; with
                // only a year it gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        withDetails += artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        String withAlbum = withDetails + album;
                        if (hasYear) {
                            withAlbum = withAlbum + ", " + year;
                        }
                        withDetails = withAlbum;
                    }
                    else if (hasYear) {
                        withDetails += year;
                    }
                    titleLine = withDetails + ")";
                }
                else {
                    titleLine = title;
                }
                string = titleLine;
                if (audioItem.isShareableLink()) {
                    if ((string = titleLine).length() > 0) {
                        string = titleLine + " ";
                    }
                    string += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // With no title, the uri itself is the text; the link check above is not applied
                // here.
                string = audioItem.uri;
            }
            else {
                string = "";
            }
        }
        // Every path ends here, so the result always carries the listening_to wording, even around
        // an empty string.
        return this.getString(R.string.listening_to, new Object[] { string });
    }

    /**
     * Request codes 1, 2 and 3 map to the RingtoneManager types ringtone, notification and alarm,
     * the values getRingtoneTypeName accepts. The pending pair is stored first so the rationale
     * dialog and onRequestPermissionsResult can read it. It is cleared once handled or declined.
     */
    private void saveToStorage(final int pendingRequestCode, final int pendingTrackIndex) {
        // The pair is stored before any branch, because the rationale dialog and
        // onRequestPermissionsResult read it from the fields.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // With the grant already in place, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Codes other than 1, 2 and 3 match no case, so nothing is set, but the pair is still
            // cleared.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Clearing marks the request handled, so a later permission result cannot act on it
            // again.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Android reports that the user declined before, so the reason is shown first and the
            // system request runs only after the positive button.
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        // The request reuses the stored code so
                        // onRequestPermissionsResult knows which type to set.
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Audio446208.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio446208.this.pendingRequestCode);
                            return;
                        }
                        // The negative button, any other button and a cancel all drop the
                        // pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            Audio446208.this.pendingRequestCode = -1;
                            Audio446208.this.pendingTrackIndex = -1;
                            return;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    Audio446208.this.pendingRequestCode = -1;
                    Audio446208.this.pendingTrackIndex = -1;
                }
            });
        }
        else {
            // With no rationale needed, the system prompt is shown at once; its result arrives in
            // onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
        }
    }

    /**
     * Asks Audio446208_PlaylistManager to load the saved playlist file; the manager reports back
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(final long longValue) {
        final Intent intent = new Intent("com.melmeza.noriel.Audio446208.PlaylistManager.action.LOAD", null, this, Audio446208_PlaylistManager.class);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", "Audio446208_playlist.json");
        // Milliseconds. onCreate passes 0 while track info is showing or being fetched and
        // 86400000 (24 hours) otherwise; onRestart passes 86400000.
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.MAX_AGE_MILLISECS", longValue);
        this.startService(intent);
    }

    /**
     * Result handler for the metadata fetch. The task and pending item are dropped at once, and
     * the dialog work is posted to the handler so it runs on the handler's looper.
     */
    void showTrackInfo(final AudioItem audioItem, final MediaInfo mediaInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // With a null handler nothing is shown and the progress dialog stays up; the handler
            // is created in the constructor.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog means a later showDialog for it builds a fresh
                    // one.
                    Audio446208.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // The comparison is by identity, so any MediaInfo other than the shared
                    // empty() instance counts as having stream data.
                    if (mediaInfo != null && mediaInfo != MediaInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        Audio446208.this.trackInfoTitle = audioItem.title;
                        // A non-empty stream title follows the item title after a blank line, for
                        // example "Radio One", then an empty line, then "Live Set".
                        if (mediaInfo.getStreamTitle().length() > 0) {
                            Audio446208.this.trackInfoTitle = Audio446208.this.trackInfoTitle + property + property + mediaInfo.getStreamTitle();
                        }
                        // Status 0 reads as offline and anything else as online; the listener
                        // counts, peak, maximum and bitrate follow, one per line, forming the
                        // stream section.
                        trackInfoShoutcast = Audio446208.this.getString((mediaInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio446208.this.getString(R.string.metadata_current_listeners, new Object[] { mediaInfo.currentListeners, mediaInfo.uniqueListeners }) + property + Audio446208.this.getString(R.string.metadata_peak_listeners, new Object[] { mediaInfo.peakListeners }) + property + Audio446208.this.getString(R.string.metadata_max_listeners, new Object[] { mediaInfo.maxListeners }) + property + Audio446208.this.getString(R.string.metadata_bitrate, new Object[] { mediaInfo.bitrate });
                    }
                    else {
                        Audio446208.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio446208.this.trackInfoShoutcast = trackInfoShoutcast;
                    // This path has no artist, album or year data, so those sections are emptied
                    // and onPrepareDialog hides them.
                    Audio446208.this.trackInfoArtist = "";
                    Audio446208.this.trackInfoAlbum = "";
                    Audio446208.this.trackInfoYear = "";
                    Audio446208.this.trackInfoDescription = audioItem.description;
                    // A new result starts at the top of the description rather than at a scroll
                    // offset kept from an earlier dialog.
                    Audio446208.this.trackInfoScrollY = 0;
                    Audio446208.this.showingTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog on first use and calls
                    // onPrepareDialog every time, which copies these fields into the view.
                    Audio446208.this.showDialog(2);
                    Audio446208.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Draws the shuffle indicator for a mode; a missing indicator view makes this a no-op.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                // Sequential shows the plain shuffle icon in the secondary color.
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                // Shuffle keeps whatever icon is set and switches to the primary color.
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                // Any other mode gets the plain icon and the secondary color and returns early,
                // skipping the shared color line below.
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's one, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows message when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only turning shuffle on reorders the list; sequential keeps the current order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local list or hasSameOrder
            // reports a different order from the local one, so a list sharing the local order is
            // not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The enum name is stored so getShuffleMode can turn it back with valueOf; commit
                // writes synchronously before returning.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null, so only the indicator button produces a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Draws the repeat indicator: the plain icon for OFF and ALL_TRACKS, the repeat-one icon for
     * ONE_TRACK, with the primary color for either repeating mode and the secondary color
     * otherwise.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                // A missing view or an unlisted mode falls to the default branch, which returns
                // after drawing it as off.
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, then to the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE for getRepeatMode to read.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The service copy is set directly, so a service bound to a different playlist gets the
        // mode too.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing (the service's state) is true and the service is on this
     * playlist; otherwise play shows. 8 is GONE and 0 is VISIBLE, so exactly one of the two
     * buttons takes space.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // For example, playing true but the service on another playlist gives showPause false, so
        // the play button shows.
        final boolean showPause = playing && this.isPlayingCurrent();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise asks the cache service
     * for the file's path and checks that the file is there.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * A null uri always counts as not new; any other uri counts as new unless it equals
     * lastBadHtml.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then only updated, so repeated calls
            // reuse one toast.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Stores the pending pair, then explains why the write-settings grant is needed. OK opens the
     * system screen for this package; Cancel, any other button or a dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // This settings screen is where the write-settings grant is given;
                        // canWriteSettings checks it afterwards.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melmeza.noriel"));
                        // The result comes back to onActivityResult under code 50, which resumes
                        // with the stored pair.
                        Audio446208.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio446208.this.pendingRequestCode = -1;
                        Audio446208.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio446208.this.pendingRequestCode = -1;
                Audio446208.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist
        // yet, the new one is handed over without any index matching.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Index matching runs only when the service's playlist differs in content from the
                // activity's current list; when they are equal the new list keeps its own current
                // index.
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    // A service playing some other playlist keeps it; the method returns without
                    // handing anything over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is found in the new list by equality, then by
                    // uri. For example, a list rebuilt by expansion holds new item objects, so
                    // indexOf may miss while indexOfUri still finds the track.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // With no current item the index becomes -1, which isValidIndex
                            // rejects below.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise the new list keeps whatever current
                    // index it had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, so
                // savePlaybackState records the service's state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service always ends up with the new list at start position 0 once this point is
            // reached.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Finds the total-time view once and reuses it; a layout without it makes this a no-op.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Colors the transport controls. color -1 means take the primary color from the toolbar theme;
     * any other value is used as the primary color directly.
     */
    private void applyThemeColors(int color) {
        // If the theme attribute is absent, primaryColor keeps its previous value, the constructor
        // placeholder on first use.
        if (color == -1) {
            final int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
                this.primaryColor = color;
            }
        }
        else {
            // An explicit color, such as the swatch text color from onToolbarSwatchReady,
            // overrides the theme.
            this.primaryColor = color;
        }
        // The secondary color starts equal to the primary color and is derived from the theme only
        // when the toolbar theme exists.
        this.secondaryColor = this.primaryColor;
        final int themeId2 = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeId2), this.primaryColor);
        }
        // Buttons, title and times take the primary color.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators take the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator later pick per mode.
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * type is a RingtoneManager type. The checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and a phone radio for
     * ringtones. Each failure shows a long toast and stops. On success
     * SetRingtoneService does the work.
     */
    private void setRingtone(final int trackIndex, final int type) {
        // For example, with storage mounted, a playlist, index 2 valid and a file track, a phone
        // without a radio can still set a notification or alarm sound but not a ringtone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no file to copy, so each type is refused with a message
                    // naming it.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones need a phone radio, as hasTelephony reports.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item and the playlist's folder go to the service, which locates and
                        // installs the sound; replies come as RINGTONE_SET or ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melmeza.noriel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melmeza.noriel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melmeza.noriel.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    // An out-of-range index gives a null item and lands here.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the current-time view once and reuses it; also the view the blink runnable toggles.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track from the list: the local current index moves first, then the service gets the
     * local playlist and a play intent carrying the index.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // The item is taken from the adapter, which shows the local playlist; a null item or no
        // service means nothing plays, though the current index already moved.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }
        if (item != null) {
            // playTrack does nothing without a connected service; auto-play requests wait for
            // onServiceConnected instead.
            if (this.audioService != null) {
                // Handing over the local list makes isPlayingCurrent true afterwards, so the UI
                // and broadcasts follow this playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.melmeza.noriel.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                // Dropping the cached title view lets updatePlayerUi replace the title, since its
                // check treats a null view as needing a new title.
                this.trackTitleView = null;
                // A service reference without a live binding (after a disconnect) is bound again;
                // onServiceConnected then refreshes the UI.
                if (!this.serviceBound) {
                    this.serviceStarting = true;
                    this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                    return;
                }
                // Already bound: the UI is refreshed directly.
                this.updatePlayerUi();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int nameId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameId);
    }

    /**
     * The text is stored in statusText first, so it is kept for the bundle even when the view
     * cannot be found.
     */
    private void setTrackTitle(final String title) {
        // updatePlayerUi and the Stopped broadcast compare statusText with the no_track string to
        // decide whether to replace it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks Audio446208_PlaylistManager to expand the track resources into a full playlist and save
     * it. The answer comes as PLAYLIST_EXPANDED or ERROR, both of which stop the refresh
     * animation.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.melmeza.noriel.Audio446208.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio446208_PlaylistManager.class);
        // The expander carries the playlist name, load mode, current shuffle and repeat modes and
        // this activity's class name.
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio446208/playlist_871403_739462_446208";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        final Playlist built = playlistExpander.build();
        // The built playlist is shared before the service starts, since the intent carries only
        // resource ids and names.
        Audio446208_PlaylistManager.setSharedPlaylist(built);
        // Four parallel resource arrays describe the tracks: files, titles, descriptions and
        // types.
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446208_track_files);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446208_track_titles);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446208_track_descriptions);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446208_track_types);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", "Audio446208_playlist.json");
        // The manager also writes the expanded list to the playlist file.
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh spinner now, or on the next onCreateOptionsMenu if the menu item does
        // not exist yet.
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and then handles pending
     * auto-play. Called after building from resources and after every load or expansion.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is built once; later calls swap in the new playlist so the RecyclerView
        // keeps its adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio446208));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is the first fully visible row stored by savePlaybackState; 0 when nothing was
        // saved.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service the auto-play requests stay pending; onServiceConnected handles them
        // when the connection arrives.
        if (this.playlist != null && this.audioService != null) {
            // An explicit track wins over plain auto-play. Playing starts only if the service is
            // stopped, or paused on a different playlist, so a paused track of this list is not
            // replaced.
            if (this.autoPlayTrack >= 0) {
                final boolean onServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // For example, with autoPlayTrack 3 and the service paused on another app list,
                // track 3 starts; paused on this list, nothing starts.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !onServicePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared whether or not a track started, so the launch request fires at most
                // once.
                this.autoPlayTrack = -1;
            }
            else {
                // With nothing pending the method ends here and autoPlayPending stays false.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean onServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !onServicePlaylist)) {
                    this.playTrack(0);
                }
            }
            // Reached after either branch acted, so the plain auto-play request is also spent.
            this.autoPlayPending = false;
        }
    }

    /**
     * This named file holds the shuffle and repeat modes. getPreferences(MODE_PRIVATE) holds this activity's
     * own list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.melmeza.noriel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; the enum name written by
     * setRepeatMode round-trips through valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode valueOf = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a string that names no mode.
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The fallbacks apply when there is no preferences object: the local playlist's mode, then
        // the service's, then OFF.
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            }
            else {
                if (this.audioService != null) {
                    return this.audioService.getRepeatMode();
                }
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode valueOf = null;
        if (prefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            }
            else {
                if (this.audioService != null) {
                    return this.audioService.getShuffleMode();
                }
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    /**
     * Stores the list's scroll position and, with a playlist, its player state and current index
     * in this activity's own preferences. Runs from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition;
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list; 0 is stored then.
            if ((findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    // The state name and index are written only when a playlist exists; the scroll
                    // position is written regardless.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected, the activity has a playlist and that playlist matches
     * the service's one; most UI updates and broadcast handling depend on it.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (M) writing system settings needs no runtime grant, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device reporting
     * PHONE_TYPE_NONE is treated as without a radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // For example, a tablet without a radio reports PHONE_TYPE_NONE and gets false, hiding the
        // ringtone entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view becomes the progress layout and the deferred
     * flag is cleared; without it the flag is set so onCreateOptionsMenu starts the animation
     * later.
     */
    private void startRefreshAnimation() {
        boolean progressRunning = true;
        // refreshMenuItem exists only after onCreateOptionsMenu found it with refreshNeeded true.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            progressRunning = false;
        }
        this.progressRunning = progressRunning;
    }

    /**
     * Restores the refresh item's normal icon and clears the deferred flag, so a later menu
     * rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressRunning = false;
    }

    /**
     * Brings the transport bar in line with the service: enabled with real times and title when
     * the service plays this playlist, otherwise disabled and reset with the no_track title.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call because onStop drops the reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // A service on another playlist leaves this bar disabled, so one list's position is
            // not shown under another.
            if (this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, nothing was shown
                    // yet, or the no_track text is shown, so text from a NOW_PLAYING_TEXT_CHANGED
                    // broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String currentTime;
                    // -1 means no position; the bar then shows 0 and the label "0:00". For
                    // example, position 95000 shows "1:35" if TimeFormatter treats the value as
                    // milliseconds.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    // While playing, the progress loop starts one second from now and keeps
                    // reposting itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    // No prepared track: the bar is enabled but held at 0.
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. Only user drags are forwarded, and
                // only while on this playlist; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Programmatic setProgress calls from the updater and broadcasts pass
                        // fromUser false, so they do not seek.
                        if (fromUser && Audio446208.this.audioService != null) {
                            if (Audio446208.this.isPlayingCurrent()) {
                                Audio446208.this.audioService.seekTo(progress);
                            }
                            Audio446208.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The service's playing state decides between the play and pause buttons.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Disabled path: the bar, times and buttons reset and the title shows no_track.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                // startBlink stops any blinking and leaves the time visible.
                this.startBlink();
                // Rows are redrawn so any playing marker from another list disappears.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shares the current playlist with Audio446208_PlaylistManager and asks it to write the
     * playlist file; the manager reports PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.melmeza.noriel.Audio446208.PlaylistManager.action.SAVE", null, this, Audio446208_PlaylistManager.class);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", "Audio446208_playlist.json");
        // The list is passed through the shared static before the intent, since the intent names
        // only the file.
        Audio446208_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Despite the name, this stops the blinker and makes the time label visible again; without a
     * blinker or time view it does nothing.
     */
    private void startBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap from PlaylistAdapter; negative positions are ignored, any other value goes straight
     * to playTrack.
     */
    @Override
    public final void onItemClick(final int position) {
        // A negative position from the adapter means no row was resolved.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action in onContextItemSelected: 6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. Every item id carries the track index. The ringtone entry appears only
     * when a phone radio is present.
     */
    @Override
    public final void onCreateItemMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track info entry is added only for a non-null item; the header falls back to
                // the generic menu title otherwise.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone radio, matching the refusal in
            // setRingtone.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio446208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens that count as this activity's parents, read from a string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parentChecker whether a parent screen can be reached for the "material"
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio446208.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. On code 50 it continues the pending
     * ringtone request if the grant is now present, or drops it otherwise; super always runs
     * afterwards.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the settings screen.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both parts of the pair must be set; a cleared pair means the request was already
                // handled or declined.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.saveToStorage(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                // Without the grant the pending pair is cleared so no later callback acts on it.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes transport button clicks: play, pause and stop go to the service as intents; prev and
     * next go to the service only when it plays this playlist and otherwise move the local cursor;
     * the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the local list to the service first, so the service plays from
                    // this playlist even if it held another.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The local current index is played, or 0 without a playlist; the player type
                    // extra is 0.
                    intent.putExtra("com.melmeza.noriel.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (view.getId() == R.id.pause) {
                // Pause and stop need a service; without one the click is ignored.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (view.getId() == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (view.getId() == R.id.prev) {
                // On this playlist the service moves to the previous track itself.
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Not on this playlist: only the local cursor moves and rows redraw; nothing
                    // plays.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.next) {
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Same as prev, moving forward with AdvanceReason.MANUAL.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view.getId() == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (view.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles a track's context menu choice. The item id is the track index and the group id picks
     * the action; each handled group returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An id of -1 carries no track and goes to the base class.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Track info: the item is stored as pendingItem and the progress dialog opened;
                // onPrepareDialog for that dialog starts the actual fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // closes the dialog at once when it is null.
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // For example, choosing ringtone for track 4 on Android 6.0 or later
                        // without the write-settings grant stores code 1 and index 4 and opens the
                        // system settings screen; with the grant it goes straight to the storage
                        // step.
                        if (this.canWriteSettings()) {
                            this.saveToStorage(1, itemId);
                            return true;
                        }
                        // The pending pair is stored by requestWriteSettingsPermission and resumed
                        // in onActivityResult.
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.saveToStorage(2, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.saveToStorage(3, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                // Share: builds plain text from the item through nowPlayingText and opens the
                // system share sheet.
                case 4: {
                    if (!this.shareMenuEnabled) {
                        return true;
                    }
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.nowPlayingText(item);
                            // A blank description falls back to the accent color's display name
                            // inside the listening_to text.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[] { ColorHelper.getDisplayName(this, this.accentColor) });
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    return true;
                }
                // Download-then-play: only for downloadable, non-stream items. A play intent for
                // that track is wrapped in a PendingIntent and handed to the download so playback
                // can start once it finishes.
                case 11: {
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(), as
                        // the platform matches PendingIntents by request code and intent.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        // The play intent names the playlist id, the manager's action prefix and
                        // the title, and carries a PendingIntent that reloads the playlist file.
                        final Intent playIntent = new Intent("com.melmeza.noriel.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melmeza.noriel.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.melmeza.noriel.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.melmeza.noriel.extra.PLAYLIST_MANAGER_PREFIX", Audio446208_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melmeza.noriel.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio446208_PlaylistManager.createLoadIntent(this, "Audio446208_playlist.json");
                        // The load intent lets the service rebuild this playlist from the saved
                        // file if the activity is gone when the download ends.
                        playIntent.putExtra("com.melmeza.noriel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent leaves nothing to hand to the download, so the user
                        // is told and nothing is started.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts directly; otherwise the
                        // same request goes through an intent with the autoplay extras.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true, service);
                        }
                        else {
                            // The application context is used so the request is not tied to this
                            // activity.
                            final Intent downloadIntent = new Intent("com.melmeza.noriel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.melmeza.noriel.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.melmeza.noriel.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.melmeza.noriel.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        eventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    return true;
                }
                // Download only: same checks as above but without any play intent; AUTOPLAY is
                // false.
                case 12: {
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.melmeza.noriel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.melmeza.noriel.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.melmeza.noriel.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                    return true;
                }
                // Cancel download: needs both a playlist and a bound cache service; otherwise
                // nothing is cancelled.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    return true;
                }
                // Both groups simply play the chosen track.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Pause applies only when the service plays this playlist and the chosen row is
                // its current track.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                // Stop uses the same guard as pause.
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                // Resets the item count in the cache to 0. The current track also seeks to 0. Rows
                // are redrawn when anything changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemCount(this.playlist.getTrackUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            // Not the current track of this playlist: only the cache count is
                            // reset, and only with a cache service bound.
                            this.cacheService.setItemCount(this.playlist.getTrackUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Delete the cached file: directly through the cache service when bound, or by a
                // DELETE intent to AudioCacheService.
                case 19: {
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.delete(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.melmeza.noriel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.melmeza.noriel.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                    return true;
                }
                // Unknown groups go to the base class.
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        // Reached only for id -1.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen: toolbar title, inflated music controls, click listeners, the track list,
     * restored dialog and status state, the launch auto-play index, the playlist source choice and
     * theme colors, in that order.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart registers the broadcast receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio446208_activity_title);
        // The controls come from a ViewStub; a layout without the stub skips this part and later
        // lookups find nothing.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks it up as music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // A vertical LinearLayoutManager; savePlaybackState and refreshList use this same instance
        // for scroll positions.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // accentColor is still -1 here on a new instance, so the theme accent is read.
        if (this.accentColor == -1) {
            this.accentColor = ColorHelper.getAccentColor(this);
        }
        // Becomes true when a track info fetch was in progress when the activity was destroyed.
        boolean boolean1 = false;
        // Restores track info, status text and refresh flags from a previous instance; a fresh
        // start skips all of it.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                boolean1 = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // A refresh animation that was running continues once the menu is built.
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and is -1 when
        // absent.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Plain auto-play is off on every creation; only the explicit track index can start
        // playback.
        this.autoPlayPending = false;
        // A manager that is already loading will broadcast its result, so no second load is
        // started.
        if (!Audio446208_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio446208_track_types, R.array.Audio446208_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long longValue;
                // With track info showing or being fetched, the load gets a maximum age of 0;
                // otherwise 86400000 milliseconds, 24 hours.
                if (this.showingTrackInfo || boolean1) {
                    longValue = 0L;
                }
                else {
                    longValue = 86400000L;
                }
                this.loadPlaylist(longValue);
            }
            else {
                // Not expandable: the playlist is built from the four resource arrays right here
                // and shown at once, with no manager round trip.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio446208/playlist_871403_739462_446208";
                final Playlist.PlaylistExpander filledExpander = playlistExpander.fromResources(this, R.array.Audio446208_track_files, R.array.Audio446208_track_titles, R.array.Audio446208_track_descriptions, R.array.Audio446208_track_types);
                filledExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                filledExpander.shuffleMode = this.getShuffleMode();
                filledExpander.repeatMode = this.getRepeatMode();
                filledExpander.activityClassName = this.getClass().getName();
                // The playlist gets the stored shuffle and repeat modes and this activity's class
                // name before it is built.
                this.playlist = filledExpander.build();
                this.refreshList();
            }
        }
        else {
            // The manager is busy. On a fresh start the flags are computed here because no bundle
            // holds them; a restored instance already read them above.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio446208_track_types, R.array.Audio446208_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // A running expansion shows the refresh animation.
            if (Audio446208_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is stored in lastRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 means take the colors from the toolbar theme; onToolbarSwatchReady may apply them
        // again later.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info view and 3 the progress dialog shown while
     * track details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // The view is inflated once per dialog instance and kept in trackInfoView so
            // onPrepareDialog can fill it.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both clear showingTrackInfo so the dialog is not brought
                        // back after recreation.
                        Audio446208.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio446208.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Indeterminate progress with a cancel listener; the fetch starts in onPrepareDialog.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog; with no task
                        // running, cancel only dismisses it.
                        if (Audio446208.this.metadataTask != null) {
                            Audio446208.this.metadataTask.cancel(true);
                            Audio446208.this.metadataTask = null;
                            Audio446208.this.pendingItem = null;
                            Audio446208.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Inflates the list menu: the share item is pinned to the toolbar or removed, and the refresh
     * item is kept only when refreshNeeded is true, starting its animation if one was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareActionEnabled is true from the constructor.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem must be found before startRefreshAnimation so the animation attaches to
        // it now instead of being deferred again.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up an animation requested before the menu existed, or restored from the
            // bundle.
            if (this.progressRunning) {
                this.startRefreshAnimation();
            }
        }
        else {
            // Without refresh the reference is cleared so later animation calls only set the flag.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the menu to the base class's three-argument overload with false as the last
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch, drops the pending item and the service reference, then lets the base
     * class finish.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        // Later callbacks see no service and skip their service work.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar menu items; anything not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll position and state first, then re-expands the playlist from
            // resources.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The three repeat items act only with a playlist; without one the item goes to the
            // base class.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Prefers the service's now-playing text for a prepared track, adding the link for
            // shareable items. Otherwise it describes this playlist's current item. With neither,
            // the accent color's display name fills the text.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.nowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] { ColorHelper.getDisplayName(this, this.accentColor) });
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items apply the mode without a toast, then still pass the item to the
            // base class.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is reported handled even without a service.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Falls through to the base class for anything not marked handled.
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saving on pause keeps the scroll position and current track if the process ends afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, while layoutManager still holds the current scroll position.
        this.savePlaybackState();
        this.pausedForConfigChange = false;
    }

    /**
     * Fills the dialogs each time they are shown: dialog 2 gets the track info fields, and dialog
     * 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 (artist, album, year, stream, description) is shown only when
        // its text is non-empty; otherwise its heading, divider line and text all become GONE.
        if (id == 2) {
            // Filled only while showingTrackInfo is true and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // showTrackInfo empties artist, album and year, so those sections stay hidden
                // unless restored text says otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is shown, since the
                        // scroll view holds it.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting lets the view lay out its new text first; scrolling before
                            // layout would be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio446208.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts a fetch that matches the item type.
            final AudioItem pendingItem = this.pendingItem;
            // With nothing to fetch the dialog is removed on the next loop pass.
            if (pendingItem == null) {
                if (this.handler != null) {
                    // The removal is posted so it runs after the show that triggered this
                    // preparation has finished.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio446208.this.removeDialog(3);
                        }
                    });
                }
            }
            else if (pendingItem.type.isLiveStream()) {
                // A live stream whose uri differs from lastBadHtml is fetched with a DownloadTask;
                // otherwise the dialog goes straight to showTrackInfo with empty stream data.
                if (this.isNewHtml(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    // The callback is told which item it serves.
                    final Audio446208_TrackInfoDownloadCallback metadataTaskListener = new Audio446208_TrackInfoDownloadCallback(this, pendingItem);
                    final DownloadTask downloadTask = new DownloadTask(metadataTaskListener);
                    this.metadataTask = downloadTask;
                    downloadTask.execute(new String[] { pendingItem.uri });
                }
                else {
                    // Skips the network and shows the item's own title and description.
                    this.showTrackInfo(pendingItem, MediaInfo.empty());
                }
            }
            else {
                // Files use the details callback: assets are read from the app's assets, other
                // uris through RemoteMetadataTask.
                this.pendingItem = pendingItem;
                final Audio446208_TrackDetailsCallback metadataTaskListener = new Audio446208_TrackDetailsCallback(this, pendingItem);
                // isAsset decides between the assets path and a remote read.
                if (pendingItem.isAsset()) {
                    final AssetMetadataTask metadataTask = new AssetMetadataTask(metadataTaskListener);
                    this.metadataTask = metadataTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Assets sit under the playlist's folder when it has one. For example,
                        // folder "music" and uri "a.mp3" open "music/a.mp3". A dialog restored
                        // while the playlist still loads has none.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the path is missing, or for an asset
                        // stored compressed.
                        metadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                    }
                    catch (IOException ex) {
                        // On failure the fetch is abandoned and the info dialog shown from the
                        // item alone.
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            // Posted, so it runs after this preparation completes.
                            this.handler.post(new Audio446208_ShowTrackInfoRunnable(this, pendingItem));
                        }
                    }
                }
                else {
                    // Remote items are read by uri on the task.
                    final RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataTaskListener);
                    this.metadataTask = remoteTask;
                    remoteTask.execute(new String[] { pendingItem.uri });
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat sub-menu entries that match the stored modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL ticks "off"; any other shuffle mode ticks "on".
                final MenuItem shuffleChoice = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Defaults to the "off" entry for a mode the switch does not list.
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the ringtone, notification and alarm sound when the first result is
     * granted. An empty results array counts as denied. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the screen returns from the background, an expandable playlist is refreshed from the
     * manager's status: EXPANDED re-expands, SAVED reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists were built from resources and need nothing here.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            // Other statuses start nothing.
            final PlaylistStatus status = Audio446208_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 86400000 milliseconds is 24 hours.
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.pausedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending fetch item, the track info fields and
     * scroll, the status text and the refresh flags.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending fetch is saved so the recreated activity can resume it.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                // Also updates the field, so a dialog prepared again scrolls to the same place.
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service if not already bound or binding, registers
     * the three local broadcast receivers, and refreshes the player UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start so a changed preference takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The flags stop a second bind while the first is still in progress.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // START with player type 0; BIND_AUTO_CREATE creates the service if it does not exist.
            final Intent intent = new Intent("com.melmeza.noriel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so registrations stay paired.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.melmeza.noriel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melmeza.noriel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melmeza.noriel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melmeza.noriel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melmeza.noriel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.melmeza.noriel.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melmeza.noriel.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // The UI is refreshed at once with whatever the service state is; onServiceConnected
        // refreshes it again once bound.
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels cache syncing, unbinds, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving.
        if (this.playlistExpandable && !Audio446208_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // The task reads this activity's fields, so it is cancelled before the service references
        // go stale.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds only when a bind was made or is pending, matching onStart.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 keeps the controls' background. applyThemeColors gets textColor; -1 means
     * use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings each playlist item's cache record in line with files on disk and
     * the service's playback state. It returns whether any record changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set by whoever creates the task; every field access goes through it.
         */
        Audio446208 activity;

        /**
         * Two loops: with a service, download flags, queued downloads and play states are all
         * reconciled; without one, only the download flags against files on disk.
         */
        @Override
        protected final Boolean doInBackground(final Object... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Read once per pass, so a settings change during the pass applies next time.
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // The service may be null when the task runs; then the simpler loop below is used.
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // Items off the service's playlist are compared against AudioItem.empty(), so
                    // none counts as current.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    // Cancellation is checked on each item, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items with a cache record are reconciled; others can still get
                            // a play state below.
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // For example, a record marked downloaded whose file was deleted,
                                // or with caching off, is unmarked.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state whose flag is false is marked
                                    // downloaded if the file is there, or reset to NONE if not.
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched above.
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items that can be downloaded and
                                // are not streams start downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left as is otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Neither playing nor paused: the state is left unchanged and
                                    // the next item is checked.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the download flags are reconciled; play states are
                    // left alone.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded record with its file present needs no change.
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    // Records neither downloaded nor in DOWNLOADED state are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when one of the two adjustments above was made.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only for a pass that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the service's local broadcasts and updates the transport bar. Everything is ignored
     * unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A service playing another playlist sends no updates to this bar.
            if (!Audio446208.this.isPlayingCurrent()) {
                return;
            }
            if ("com.melmeza.noriel.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.melmeza.noriel.extra.STATE");
                intent.getIntExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
                // The state extra is an AudioService.PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // while the track loads.
                    case Preparing: {
                        if (Audio446208.this.audioService != null) {
                            Audio446208.this.setTrackTitle(Audio446208.this.audioService.getNowPlayingText());
                        }
                        Audio446208.this.updatePlayPauseButtons(true);
                        Audio446208.this.startBlink();
                        if (Audio446208.this.seekBar != null) {
                            Audio446208.this.seekBar.setProgress(0);
                        }
                        Audio446208.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets position and buttons and clears the title unless it already
                    // shows no_track.
                    case Stopped: {
                        if (Audio446208.this.seekBar == null) {
                            Audio446208.this.seekBar = (SeekBar) Audio446208.this.findViewById(R.id.seekbar);
                        }
                        if (Audio446208.this.seekBar != null) {
                            Audio446208.this.seekBar.setProgress(0);
                        }
                        Audio446208.this.setCurrentTime("0:00");
                        Audio446208.this.updatePlayPauseButtons(false);
                        Audio446208.this.startBlink();
                        // A no_track title is left as it is.
                        if (Audio446208.this.statusText == null || Audio446208.this.statusText.equals(Audio446208.this.getString(R.string.no_track))) {
                            break;
                        }
                        Audio446208.this.setTrackTitle("");
                        break;
                    }
                    // Playing runs the full UI refresh, which also starts the progress loop.
                    case Playing: {
                        Audio446208.this.updatePlayerUi();
                        Audio446208.this.updatePlayPauseButtons(true);
                        Audio446208.this.startBlink();
                        break;
                    }
                    // Paused shows the play button and starts the time label blinking.
                    case Paused: {
                        Audio446208.this.updatePlayPauseButtons(false);
                        if (Audio446208.this.blinker != null) {
                            Audio446208.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so their playing markers follow the service.
                final RecyclerView.Adapter adapter = Audio446208.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and label without a full refresh.
            if ("com.melmeza.noriel.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio446208.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.melmeza.noriel.extra.SEEK_POSITION", 0);
                    Audio446208.this.seekBar.setProgress(intExtra);
                    Audio446208.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
                return;
            }
            // An empty text shows no_track. A non-empty text is blanked while the service is
            // stopped and the title is not no_track, matching the Stopped handling.
            if ("com.melmeza.noriel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.melmeza.noriel.extra.NOW_PLAYING_TEXT");
                // Null and empty texts are treated alike.
                if (titleText == null || titleText.length() == 0) {
                    titleText = Audio446208.this.getString(R.string.no_track);
                } else if (Audio446208.this.audioService != null && Audio446208.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio446208.this.statusText != null && !Audio446208.this.statusText.equals(Audio446208.this.getString(R.string.no_track))) {
                    // Keeps a stopped bar from showing a track title.
                    titleText = "";
                }
                Audio446208.this.setTrackTitle(titleText);
                return;
            }
            if ("com.melmeza.noriel.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error message replaces the title; a broadcast without a message changes nothing.
            if ("com.melmeza.noriel.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.melmeza.noriel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio446208.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.melmeza.noriel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melmeza.noriel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives Audio446208_PlaylistManager results. A loaded or expanded playlist replaces the
     * activity's list and is synced to the service; a missing file starts expansion; an expanding
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Decided before the list is swapped, from the old local list: the service is attached
            // when it exists and has no playlist or one matching the old list.
            boolean attachToService = true;
            if ("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // For example, a service playing another playlist is not attached to the new one.
                if (Audio446208.this.audioService == null || Audio446208.this.audioService.getPlaylist() != null && !Audio446208.this.audioService.getPlaylist().matches(Audio446208.this.playlist)) {
                    attachToService = false;
                }
                // The stored modes are read before the swap and applied to the new list, so a load
                // or expansion does not reset the user's choices.
                final Playlist.RepeatMode repeatMode = Audio446208.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio446208.this.getShuffleMode();
                final Playlist sharedPlaylist = Audio446208_PlaylistManager.getSharedPlaylist();
                // A null shared playlist means nothing to show; the broadcast is ignored apart
                // from the return.
                if (sharedPlaylist != null) {
                    Audio446208.this.playlist = sharedPlaylist;
                    Audio446208.this.playlist.repeatMode = repeatMode;
                    Audio446208.this.playlist.shuffleMode = shuffleMode;
                    // Reconciles the service's current track with the new list before the list is
                    // shown.
                    Audio446208.this.syncServicePlaylist(Audio446208.this.playlist);
                    Audio446208.this.refreshList();
                    Audio446208.this.updateShuffleIndicator(Audio446208.this.getShuffleMode());
                    Audio446208.this.updateRepeatIndicator(Audio446208.this.getRepeatMode());
                    // A loaded list is saved back straight away.
                    Audio446208.this.savePlaylist();
                    // The attach decision made before the swap applies here.
                    if (attachToService) {
                        Audio446208.this.audioService.setPlaylist(Audio446208.this.playlist);
                        Audio446208.this.audioService.startPosition = 0;
                    }
                    Audio446208.this.updatePlayerUi();
                    if (Audio446208.this.audioService != null && Audio446208.this.isPlayingCurrent() && Audio446208.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio446208.this.blinker != null) {
                        Audio446208.this.blinker.start();
                    }
                }
                return;
            }
            // No saved file to load, so the playlist is expanded from resources instead.
            if ("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio446208.this.expandPlaylist();
                return;
            }
            // Same handling as a loaded list, without the extra save because the expansion request
            // already asked the manager to save; the refresh animation stops afterwards.
            if ("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio446208.this.audioService == null || Audio446208.this.audioService.getPlaylist() != null && !Audio446208.this.audioService.getPlaylist().matches(Audio446208.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio446208.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio446208.this.getShuffleMode();
                final Playlist sharedPlaylist = Audio446208_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio446208.this.playlist = sharedPlaylist;
                    Audio446208.this.playlist.repeatMode = repeatMode;
                    Audio446208.this.playlist.shuffleMode = shuffleMode;
                    Audio446208.this.syncServicePlaylist(Audio446208.this.playlist);
                    Audio446208.this.refreshList();
                    Audio446208.this.updateShuffleIndicator(Audio446208.this.getShuffleMode());
                    Audio446208.this.updateRepeatIndicator(Audio446208.this.getRepeatMode());
                    if (attachToService) {
                        Audio446208.this.audioService.setPlaylist(Audio446208.this.playlist);
                        Audio446208.this.audioService.startPosition = 0;
                    }
                }
                // Stops even when no shared playlist came back.
                Audio446208.this.stopRefreshAnimation();
                return;
            }
            // Only the ERROR broadcast reaches the status switch; PLAYLIST_SAVED needs no
            // handling.
            if (!"com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.melmeza.noriel.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus value = PlaylistStatus.valueOf(stringExtra);
                    switch (value) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // A failed expansion stops the refresh animation; the save and load errors
                        // change nothing here.
                        case ERROR_EXPANDING: {
                            Audio446208.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
}
