/*
 * Runs an audio player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by starting it with action intents that carry a track index.
 * onCreate either builds the playlist from resource arrays or asks a playlist manager service to
 * load a saved copy, whose replies come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * undoes both. When the two playlists match, the activity and the service share one Playlist
 * object, and isPlayingPlaylist gates control updates and broadcast handling. Track details,
 * ringtone setting with its permission chain, sharing and cache actions hang off a per-row context
 * menu, while shuffle and repeat modes persist in shared preferences.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Implements View.OnClickListener for the transport and mode buttons, plus the two PlaylistAdapter
 * listener interfaces through which the adapter reports row taps to onItemClick and builds row
 * context menus through onCreateItemMenu. Service connections, broadcast receivers, dialogs and
 * menu callbacks all read and write its fields, and their order is not fixed, so nearly every
 * method checks audioService, playlist and cacheService for null before use.
 */
public class Audio446263 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {

    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity; its only use here is isParentReachable.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
     * in onStop, so these broadcasts stay within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Whether the toolbar keeps its refresh item. It is set for expandable playlists in onCreate,
     * read in onCreateOptionsMenu, and carried through recreation in the instance state.
     */
    private boolean needRefresh;
    /**
     * Records a request to show refresh progress that arrived while refreshItem was still null.
     * showRefreshProgress sets it in that case, and onCreateOptionsMenu replays it once the item
     * exists.
     */
    private boolean refreshInProgress;
    /**
     * The menu's refresh item. It is null before the menu is built or when needRefresh is false.
     * Its action view shows progress while a playlist expansion runs.
     */
    private MenuItem refreshItem;

    /**
     * Cancelled and dropped in onStop; see UpdateCacheStateTask for what a run does.
     */
    private UpdateCacheStateTask cacheTask;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. onStop unbinds
     * without clearing it, so each use is guarded by a null check or by isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private int toolbarColor;
    /**
     * Set by cacheServiceConnection and used for cache queries and downloads. When it is null, the
     * context-menu cache actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver audioPlaylistManagerReceiver;
    /**
     * Cached track title view. It is set to null in playTrackAt and onStop, so setTrackTitle looks
     * it up again from the current layout.
     */
    private TextView titleView;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string to decide whether the service's now-playing text or a blank title should
     * replace it.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Whether the track resources describe a playlist that the playlist manager must expand rather
     * than one built directly. It decides between loading and building in onCreate, and whether
     * the playlist is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The activity's playlist. When it matches the service's playlist, onServiceConnected replaces
     * it with the service's own instance, so both sides then read and move the same current index.
     */
    private Playlist playlist;
    private boolean retainingConfig;
    /**
     * When true, track 0 is played once the first consumer finds both playlist and service
     * present. Each consumption clears it, and onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Stays -1 until onCreate fills it from ColorHelper.getAccentColor. The share paths pass it to
     * ColorHelper.getDisplayName for their fallback message.
     */
    int accentColor = -1;

    /**
     * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which row a permission request is for, because the result callbacks receive only
     * a request code. A value of -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheBinding metadataSource;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast, created lazily by showToast and reused after that.
     */
    private Toast toast = null;

    /**
     * Initial tints for the controls. They are kept until applyThemeColors replaces both from the
     * toolbar theme or a swatch color.
     */
    private int iconColorPrimary = -536870913;
    private int iconColorSecondary = -536870913;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding is
     * true from bindService until onStop. onStart binds only when both are false, and onStop
     * unbinds when either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates one context-menu entry and its handler, and shareMenuEnabled gates the
     * toolbar share item. All start true, and no code in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink. The next tick shows the current time view when this is true and hides it
     * when false, then flips the flag.
     */
    private boolean titleBlinkOn = false;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, which
     * is the main thread. Work posted to it, such as showTrackInfo's, therefore runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. Whichever of
     * onServiceConnected and refreshList first runs with both playlist and service present
     * consumes it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Contents of the track info dialog. showTrackInfo fills them and onPrepareDialog renders
     * them. onSaveInstanceState saves them and onCreate restores them, so a recreated dialog shows
     * the same text and scroll offset.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * The item whose details are being fetched. It is set before showDialog(3), which starts the
     * fetch in onPrepareDialog. It is cleared by showTrackInfo, by cancelling the progress dialog,
     * by a failed asset open and in onDestroy. It is saved in the instance state so a recreated
     * progress dialog can restart the fetch.
     */
    AudioItem pendingItem;

    /**
     * The running details fetch. It is kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    MetadataTask metadataTask;

    /**
     * Compared with a live stream's uri by differsFromLastHtml to choose between downloading
     * details and showing the item without them. It is restored from the instance state in
     * onCreate. Because it is volatile, a write on one thread is seen by reads on other threads.
     */
    volatile String lastHtml;

    /**
     * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the view only
     * when it is set, and the dialog's OK button and cancel set it false.
     */
    boolean showingTrackInfo;

    /**
     * Connection to AudioService, bound in onStart and, when needed, in playTrackAt. On connect it
     * reconciles the activity's playlist with the service's, then consumes any pending auto-play
     * request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. audioService can come back
            // null, which the checks that follow allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();

            // If the service is already paused on this playlist, the blinking time display that
            // marks the paused state starts again.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service has a non-empty playlist that matches
                // ours, ours is replaced by the service's instance. If its non-empty playlist does
                // not match, nothing changes here. If it has none, or an empty one, ours is handed
                // to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Always tell an existing adapter about the new playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over the plain auto-play flag.
                // Both are cleared after one use, so a later rebind does not restart playback.
                // As in refreshList, a track playing, or paused on this playlist, is left alone.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && playlist.matches(audioService.getPlaylist()) == false;
                // Worked cases for mayPlay: a Stopped service gives true; Paused on another
                // playlist gives true; Paused on this playlist gives false; Playing gives false,
                // since neither condition holds.
                if (pendingAutoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Mode icons are redrawn once the playlists are reconciled, reading the stored
            // preferences first.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it makes the service available to
     * cachedFileExists and to the context-menu cache actions.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared audio_cache.dat is merged and deleted first. Only then does the service
            // switch to this activity's own file, Audio446263_cache.dat.
            cacheService.mergeAndDeleteCache("audio_cache.dat");
            cacheService.useCacheFile("Audio446263_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect, the bound flag and metadataSource are dropped, while cacheService
            // keeps its reference.
            cacheBound = false;
            metadataSource = null;
        }
    };

    /**
     * Applies the fetched details for item to the dialog fields and swaps the progress dialog for
     * the track info dialog. info may be null or MediaInfo.empty(); then only the item's own title
     * and description are used. metadataTask and pendingItem are cleared first, which marks the
     * fetch as finished, so a later cancel of the progress dialog has nothing to stop. The UI work
     * is posted to the main-thread handler, so callers on any thread are served.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog. removeDialog also discards its saved state,
                    // so a later showDialog(3) builds a fresh one.
                    removeDialog(3);
                    String systemLineSeparator = System.getProperty("line.separator");
                    String status;
                    // MediaInfo.empty() is compared by reference, so only that exact instance
                    // counts as no data.
                    if (info != null && info != MediaInfo.empty()) {
                        // With a stream title, the dialog title becomes the item title, two line
                        // separators, then the stream title. For example, item "Radio" with stream
                        // title "Song" shows "Radio", a blank line, then "Song".
                        if (info.getStreamTitle().length() > 0) {
                            infoTitle = item.title + systemLineSeparator + systemLineSeparator + info.getStreamTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // Five lines joined by the system line separator: online or offline
                        // depending on whether info.status is non-zero, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate. For example,
                        // status 1 puts the online string on the first line.
                        status =
                                (info.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                        + systemLineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + systemLineSeparator
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + systemLineSeparator
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + systemLineSeparator
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        status = "";
                    }
                    infoShoutcast = status;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // Only the title, status and description sections can show from this path.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog(2), which copies the fields above into
                    // trackInfoView because showingTrackInfo is now true.
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that is not equal to lastHtml. With lastHtml null, uri "a"
     * gives true; a uri equal to lastHtml, or a null uri, gives false.
     */
    private boolean differsFromLastHtml(String uri) {
        return (uri != null && !uri.equals(lastHtml));
    }

    /**
     * Reads REPEAT_MODE from getPrefs, defaulting to OFF when unset. Enum.valueOf either returns a
     * constant or throws, so the fallbacks (the playlist, then the service, then OFF) apply only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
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
     * Follows the same scheme as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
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

    /**
     * Applies mode to the activity's playlist, then to the service's, updates the icon, stores the
     * mode, and shows toast when it is non-empty. Turning SHUFFLE on reshuffles the activity's
     * playlist on each call; the service's playlist follows the order rule in the comment below.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toast) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's playlist is shuffled separately only when its play order
                    // differs from the activity's. Otherwise its order is kept.
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored under PLAYLIST_MODE, the key getShuffleMode reads back; expandPlaylist and
            // onPrepareOptionsMenu rely on it too.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null here, so only the toolbar buttons handled in onClick show a
        // toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Tints the shuffle button by mode. SEQUENTIAL resets the plain shuffle drawable and uses the
     * secondary color. SHUFFLE keeps the current drawable and uses the primary color. The default
     * branch covers any other constant and returns after setting its own filter.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColorSecondary;
                    break;
                case SHUFFLE:
                    color = iconColorPrimary;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the drawable and tint for each repeat mode. OFF uses the plain repeat drawable in the
     * secondary color, ONE_TRACK uses the repeat-one drawable in the primary color, and ALL_TRACKS
     * uses the plain drawable in the primary color. OFF and ALL_TRACKS therefore differ only in
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColorSecondary;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColorPrimary;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = iconColorPrimary;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the stored modes. It is called after the service connects and
     * after a playlist arrives from the manager.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Pushes mode to the service, then to the activity's playlist (the two can be one object),
     * updates the icon, and stores the mode under REPEAT_MODE. The options menu calls this only
     * when playlist is non-null; onClick calls it regardless.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toast) {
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

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). On older releases this method returns true,
     * so setting a sound goes straight to the storage step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of setting a sound when writing system settings is not allowed. The pending code
     * and row are saved before the dialog appears, so onActivityResult can resume with
     * requestStoragePermissionAndSet after the user returns from the system settings screen.
     * Declining or dismissing the dialog clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this package's write-settings
                                // access. Request code 50 is the one onActivityResult checks.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melmeza.noriel"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it, this shows a
     * rationale dialog when the platform says one is due and otherwise asks at once; either way,
     * onRequestPermissionsResult finishes the job with the saved pendingTrackIndex. With it,
     * setAsSound runs immediately and the pending values are cleared. For example, requestCode 3
     * with the permission granted sets row trackIndex as the alarm sound.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the saved pendingRequestCode as the request code,
                                        // because this listener runs later;
                                        // onRequestPermissionsResult maps that code back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio446263.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1 to 3 match the context-menu group ids and the cases in
            // onRequestPermissionsResult.
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, and its which argument (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE) tells them apart. Back or a tap outside the dialog goes to cancelCallback
     * instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener callback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * Makes index current, hands the playlist to the service, and starts the service with the play
     * action and TRACK_INDEX. For example, index 2 sets the playlist's current index to 2 and
     * sends TRACK_INDEX 2. Nothing is sent when the adapter has no item at index or the service is
     * not connected, although the playlist index has already moved by then.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate, so this must not run before it. The adapter item check
        // is what guards against an index beyond the list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null
                ? adapter.getItem(index) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.melmeza.noriel.extra.TRACK_INDEX", index);
                startService(intent);
                // Forgetting the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                // If the connection is gone, binding again lets onServiceConnected refresh the
                // controls; otherwise they are refreshed now.
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Stores title in statusText, which survives recreation and is compared with the no_track
     * string elsewhere, then shows it. The view lookup is cached, and retried while the view is
     * null.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Like setTrackTitle, these two setters look up their view once and keep it; a missing view
     * makes the call a no-op.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 is the indeterminate progress
     * dialog shown while details are fetched. Filling the views and starting the fetch both happen
     * in onPrepareDialog, which runs on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState reach into
                // it after the dialog exists.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder
                        = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets pendingItem, so
                // nothing is saved for recreation. It also removes the dialog, so the next show
                // builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before every show of a managed dialog, including the re-show after recreation. For
     * dialog 2 it copies the info fields into trackInfoView. For dialog 3 it starts the details
     * fetch for pendingItem, so showing dialog 3 is what starts a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // A null or empty title falls back to the track_has_no_title string.
                            String text = infoTitle != null && infoTitle.length() > 0
                                    ? infoTitle : getString(R.string.track_has_no_title);
                            titleTextView.setText(text);
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section (heading, divider line and text) is shown as a group only
                        // when its string is non-empty, and is hidden with GONE otherwise so it
                        // takes no space. The album, year, status and description blocks below
                        // follow the same pattern.
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(infoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(infoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(infoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(infoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(infoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Restore the scroll position saved with the instance state.
                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so that the scroll runs after the dialog content has
                                    // been laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Live streams go through DownloadTask when their uri differs from lastHtml, and
                // otherwise straight to showTrackInfo with empty info. Other items use
                // AssetMetadataTask for packaged assets and RemoteMetadataTask for everything
                // else.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoDownloadCallback callback = new TrackInfoDownloadCallback(this, item);
                            DownloadTask downloadTask = new DownloadTask(callback);
                            metadataTask = downloadTask;
                            downloadTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, MediaInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackDetailsCallback callback = new TrackDetailsCallback(this, item);
                        // Asset paths are relative to the playlist's audio folder when one is
                        // set: folder "audio" and uri "a.mp3" open "audio/a.mp3". A dialog
                        // restored while the playlist still loads has no folder.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && "".equals(audioFolder) == false) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                // openFd throws IOException when the path names no readable asset,
                                // which leads to the catch block below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Both fields are cleared before the dialog is removed, so
                                // onSaveInstanceState has no fetch to resume.
                                metadataTask = null;
                                pendingItem = null;

                                // The removal is posted rather than done here, because this code
                                // runs inside the dialog's own prepare step.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, for example after pendingItem was cleared, the
                    // progress dialog is removed on the next pass of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * True when the service's playlist matches the activity's. This gates enabling the seek bar,
     * routing previous and next to the service, and whether AudioServiceReceiver handles any
     * broadcast at all.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this playlist;
     * every other case shows play. Both views are looked up once and then cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean show = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resynchronises the controls with the service. On this playlist, it enables the seek bar with
     * its max set to the duration, fills in the time texts, sets the title if none is shown yet,
     * starts the one-second progress updates while playing, and reattaches the seek listener.
     * Otherwise it resets everything to zero, shows no_track, stops the blink and redraws the
     * list. If the layout has no seek bar, nothing changes.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status text exists, or the no_track text is showing, so an error
                    // message set earlier is left in place.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    int duration;
                    String positionText;
                    // A position of -1 means there is none, so the bar and the time text show the
                    // start instead.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        positionText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The runnable then reposts itself every second while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
                        // Only user drags seek; the setProgress calls made in code arrive with
                        // fromTouch false and are ignored. The time text follows the drag even
                        // when the service is on another playlist.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The chain ends on the first tick after playback stops, and updateControls
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blinker and leaves the current time visible. It does nothing while currentTimeView
     * is null.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Toggles the current time view on each tick to make it blink while paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if titleBlinkOn was true and hides it otherwise, then flips
            // the flag, so two ticks make one blink.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Named preference file that holds the shuffle and repeat modes. It is separate from the
     * activity-private file from getPreferences that savePlaybackState uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melmeza.noriel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes the first fully visible row, plus the playlist's player state and current index, to
     * the activity's private preferences. When no row is fully visible, NO_POSITION is stored as
     * 0. refreshList reads listIndex back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, and scrolls to the
     * saved row. It then consumes a pending auto-play request when both playlist and service
     * exist. It is called after the playlist is built in onCreate and after a playlist arrives
     * from the manager.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity serves as the context and as both adapter listeners, and each row
                // uses the audio_list_row_audio446263 layout.
                recyclerView.setAdapter(new PlaylistAdapter(Audio446263.this,
                        Audio446263.this, Audio446263.this, playlist, R.layout.audio_list_row_audio446263));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null) {
                if (pendingAutoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||. Playback starts when the service is stopped,
                    // or when it is paused on a different playlist. In every case the pending
                    // request is consumed.
                    if (audioService.isStopped() || audioService.isPaused() && samePlaylist == false) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && samePlaylist == false) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. If the service's playlist
     * differs in content from the activity's and does not match newPlaylist, it returns without
     * changes. Otherwise it locates the service's current track in newPlaylist, copies the
     * playback state, and gives newPlaylist to the service. When the service has no playlist,
     * newPlaylist is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service already holds the activity's playlist (by contentEquals),
                // the index is left alone and only the playback state is copied below.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. For example, if the index is 3 but the playing item now
                    // sits at 5 in newPlaylist, indexOf finds 5; indexOfUri is tried when no equal
                    // item is found. With no current item, the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist, such as -1, leaves newPlaylist's
                    // own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to expand the track resources into a playlist. A template carrying
     * this playlist's name, the stored modes and this class name is handed over through
     * setCurrentPlaylist. The resource array ids and file name travel as extras, and
     * SAVE_AFTER_EXPANDING asks for the result to be saved. The outcome returns to
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and that receiver hides the progress
     * shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melmeza.noriel.Audio446263.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio446263_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio446263/playlist_871403_739462_446263";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio446263_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446263_track_files);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446263_track_titles);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446263_track_descriptions);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446263_track_types);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", "Audio446263_playlist.json");
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through the static setter before starting the SAVE
     * request, so the manager finds it there. Saving and loading both use
     * Audio446263_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melmeza.noriel.Audio446263.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio446263_PlaylistManager.class);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", "Audio446263_playlist.json");
        Audio446263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS;
     * onCreate passes one day or 0, and onRestart passes one day. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.melmeza.noriel.Audio446263.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio446263_PlaylistManager.class);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", "Audio446263_playlist.json");
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * When the refresh item is available, this shows the progress action view now and clears the
     * pending flag. Otherwise it sets refreshInProgress so that onCreateOptionsMenu shows progress
     * later.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Removes the progress view and clears any pending request; it also runs in onStop.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Returns false without a cache service, or for a null or empty name. Otherwise it asks the
     * service for the file's path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles cache entries with the disk and with playback. For each
     * playlist item that has a cache entry, it corrects the downloaded flag against the file on
     * disk, requeues queued downloads, and sets STOPPED on playing or streaming entries that are
     * not current. It marks the service's current item as STREAMING, PLAYING or PAUSED, and
     * reports whether anything changed so onPostExecute can redraw the list.
     */
    final class UpdateCacheStateTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it directly.
         */
        Audio446263 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is on another playlist, serviceItem is AudioItem.empty(),
                    // and samePlaylist being false skips the playback-state updates below.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled before each item, so onStop's cancel(true) stops
                    // the pass between items.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded entry stays downloaded only while caching is on
                                // and its cached file still exists on disk.
                                if (cacheItem.downloaded) {
                                    boolean hasCachedFile = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (hasCachedFile == false) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not yet marked downloaded is marked when
                                    // caching is on and the file exists. Otherwise its state is
                                    // reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasCachedFile = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
                                        if (hasCachedFile) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Queued entries are requeued only with auto-download enabled, and
                                // never for live or non-downloadable items.
                                if (cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (autoDownload) {
                                        if (item.isDownloadable()
                                            && item.type.isLiveStream() == false) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.PLAYING
                                        || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item on this playlist does not describe current
                                    // playback, so it is set to STOPPED.
                                    if (samePlaylist == false || isServiceItem == false) {
                                        activity.cacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets its live state whether or not it had
                            // a cache entry; a stopped service changes nothing here.
                            if (samePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-file rules apply, and playback
                    // states are left as they are.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasCachedFile = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (hasCachedFile == false) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasCachedFile = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
                                        if (hasCachedFile) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask type passes its result to onPostExecute as an
            // Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                // The whole list is redrawn only when the pass reported a change.
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getSoundTypeName(int ringtoneType) {
        int messageId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                messageId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                messageId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                messageId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(messageId);
    }

    /**
     * Validates the request and starts SetRingtoneService with the item, the playlist's audio
     * folder and the sound type. Each failure shows a toast instead: external storage not mounted,
     * no playlist, an invalid row, a live stream, or a ringtone on a device without phone service.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio446263.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean servicePresent = false;
                        // The phone check applies only to ringtones; notification and alarm sounds
                        // are set on any device.
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            servicePresent = hasPhoneService();
                        } else {
                            servicePresent = true;
                        }
                        if (servicePresent) {
                            Intent intent = new Intent(Audio446263.this,
                                                       SetRingtoneService.class);
                            intent.putExtra("com.melmeza.noriel.SetRingtoneService.AUDIO_ITEM",
                                            item);
                            intent.putExtra("com.melmeza.noriel.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.melmeza.noriel.SetRingtoneService.RINGTONE_TYPE",
                                            type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio446263.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio446263.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio446263.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio446263.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false only when the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasService = true;
        if (manager != null) {
            hasService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    /**
     * Ignores null or empty messages. One Toast is created and then reused, so repeated mode
     * changes replace its text instead of stacking new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, and reads the
     * auto-play extra. It then obtains the playlist: built at once from resources when it is not
     * expandable, and otherwise loaded asynchronously by the playlist manager. When an expansion
     * is already under way, the receivers registered in onStart pick up its result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446263_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub. With NO_ID, the inflated view keeps the
        // id from its own layout, and if inflation yields nothing the stub is hidden.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Every control sends its clicks to onClick, which tells them apart by view id.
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

        // recyclerView is used without null checks in playTrackAt, updateControls and elsewhere,
        // so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorHelper.getAccentColor(this);
        }

        // True when a details fetch was in progress at recreation. Together with showingTrackInfo,
        // it makes the playlist load pass a max age of 0.
        boolean shownTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote: dialog contents and scroll offset, the
            // pending fetch item, the status text and the refresh flags. The framework shows
            // managed dialogs again after recreation, and their onPrepareDialog uses these values.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shownTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read on every creation, including recreation, so a recreated activity keeps the
            // intent's request; the play conditions in the consumers still apply.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // No expansion is running, so the resource arrays decide whether the playlist is
        // expandable.
        if (Audio446263_PlaylistManager.isExpanding(this) == false) {
            playlistExpandable
                    = Playlist.isExpandable(
                    this, R.array.Audio446263_track_types, R.array.Audio446263_track_files);
            // An expandable playlist is loaded from its saved copy asynchronously and arrives as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Otherwise the playlist is built from the
            // resource arrays right here.
            if (playlistExpandable) {
                needRefresh = true;
                boolean cacheValid = shownTrackInfo || showingTrackInfo;
                // The max age is 0 when track info is being restored, and one day otherwise.
                startPlaylistLoad(cacheValid ? 0
                                             : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays, using
                // the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio446263/playlist_871403_739462_446263";
                expander = expander.fromResources(
                        this,
                        R.array.Audio446263_track_files,
                        R.array.Audio446263_track_titles,
                        R.array.Audio446263_track_descriptions,
                        R.array.Audio446263_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // An expansion is already running. On a fresh start, expandability is recomputed, and
            // progress is shown while the manager is still loading; the result reaches
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio446263_track_types, R.array.Audio446263_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio446263_PlaylistManager.isLoading(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means the tint is derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Reloads the ad into the same layout when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
    }

    /**
     * Result of the write-settings screen opened with code 50. If access is now allowed and a
     * request is pending, it continues with the storage step; otherwise the request is dropped.
     * Every code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are this activity's sound requests, and a grant sets pendingTrackIndex as the
     * ringtone, notification or alarm sound respectively. A denial does nothing. The pending
     * values are cleared afterwards for every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a connected service.
     * Previous and next go to the service only while it is on this playlist; otherwise they move
     * the activity playlist's cursor and redraw the list. The shuffle and repeat buttons step
     * through their modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over the activity's playlist and starts at its current index, or
                    // at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melmeza.noriel.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Saves the dialog state, the fetch in progress and the refresh flags that onCreate reads
     * back. The scroll offset is taken from the live view only while the info dialog is showing;
     * otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration-change handoff; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state with an expandable playlist, this refreshes ads and checks
     * the manager's status. EXPANDED expands the resources again, and SAVED reloads the saved file
     * with a one-day max age. Any other status triggers nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio446263_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Reverses onStart: it saves an expandable playlist, cancels the cache pass, unbinds from the
     * audio service, unregisters the three receivers, and drops cached views and refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless a save or expansion is already running.
        if (playlistExpandable) {
            if (Audio446263_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // This unbind pairs with the bind in onStart, also while its connection is still pending.
        // A service started with startService stays started after it.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (audioPlaylistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(audioPlaylistManagerReceiver);
            audioPlaylistManagerReceiver = null;
        }

        // The cached views are forgotten so later lookups use the current layout.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Binds to AudioService with the START action unless a bind is already done or in flight. It
     * registers the three local receivers, once each, and refreshes the controls;
     * onServiceConnected completes setup once the bind finishes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.melmeza.noriel.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Actions from AudioService. AudioServiceReceiver handles all of them, but ignores
            // them unless the service is on this playlist.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.melmeza.noriel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melmeza.noriel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (audioPlaylistManagerReceiver == null) {
            // These action names carry the same Audio446263 prefix as the requests sent by
            // expandPlaylist, savePlaylist and startPlaylistLoad.
            IntentFilter filter
                    = new IntentFilter("com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (audioPlaylistManagerReceiver != null) {
                broadcastManager.registerReceiver(audioPlaylistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446263_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A tap on a row plays it; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks the submenu entry that matches each stored mode, so the radio items show the current
     * state. ONE_TRACK and ALL_TRACKS have their own entries, and any other mode checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                shuffle = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                repeat = repeatMenu.findItem(repeatId);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item as an always-shown toolbar action when shareMenuEnabled is true, and
     * removes it otherwise. The refresh item stays only for expandable playlists, and there
     * refreshItem is captured for the progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A progress request made
        // before the menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar items; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle items apply the mode but report it as unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode,
                        null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode,
                        null);
                handled = false;
                break;
            }
            // The repeat items need a playlist; without one they are unhandled and go to the
            // superclass.
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Shares what is playing. With a service track, the message is the listening_to text
            // for its now-playing text, plus the item's uri when it is a shareable link; otherwise
            // it is the playlist's current item through buildNowPlayingText. For example,
            // now-playing "Song" with a shareable uri gives listening_to("Song"), a space, then
            // the uri. An empty message falls back to listening_to with
            // ColorHelper.getDisplayName's result.
            case R.id.share: {
                String shareMessage = "";
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && trackTitle.equals(getString(R.string.no_track)) == false) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            ColorHelper.getDisplayName(this, accentColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        shareMessage);
                startActivity(sharingIntent);

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Sets the icon and text tints on the controls. A toolbarColor of -1 takes the primary color
     * from the toolbar theme and leaves it unchanged when no theme is set; any other value is used
     * as given. The secondary color starts as the primary and is replaced by the theme's secondary
     * color when a theme exists. Play, pause, previous, next and the time and title texts use the
     * primary color; the shuffle and repeat indicators use the secondary.
     */
    protected void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
                iconColorPrimary = toolbarColor;
            }
        } else {
            iconColorPrimary = toolbarColor;
        }
        iconColorSecondary = iconColorPrimary;
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeId),
                    iconColorPrimary);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColorPrimary, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(iconColorPrimary);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColorPrimary);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(iconColorSecondary, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(iconColorSecondary, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColorPrimary);
        }

    }

    /**
     * A swatch background other than -1 colors the controls bar. The action button color then
     * drives applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int actionButtonColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionButtonColor);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only. For example,
     * title "Talk" with album "P" and year "E" gives "Talk (P, E)". Shareable items get a
     * space and the uri appended. Without a title, the uri alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist
                        = artist != null
                        && artist.length() > 0;
                boolean hasAlbum
                        = album != null
                        && album.length() > 0;
                boolean hasYear
                        = year != null
                        && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShareableLink()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else if (item.uri != null) {
                if (item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back; for example, alarm on row 5 is
     * group 3, id 5. Ringtone is offered only with phone service, and the track info entry only
     * when the row has an item.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. Groups 1 to 3 set sounds
     * through the permission chain, 4 shares, and 6 fetches track info. Groups 11 to 19 download,
     * play, pause, stop, reset, cancel or delete cached tracks. Unknown groups go to the
     * superclass, and a handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    // Showing dialog 3 starts the fetch for pendingItem in onPrepareDialog.
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    // Without write-settings access, the settings screen comes first, and
                    // onActivityResult then resumes with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String shareMessage = buildNowPlayingText(shareItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        ColorHelper.getDisplayName(this, accentColor));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes keep each PendingIntent separate, because
                        // PendingIntent.getService returns the existing one for an equal intent
                        // with the same code. The play intent carries the track, playlist id,
                        // manager prefix, title, and a PendingIntent that reloads the playlist.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.melmeza.noriel.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.melmeza.noriel.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.melmeza.noriel.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melmeza.noriel.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melmeza.noriel.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio446263_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.melmeza.noriel.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio446263_PlaylistManager.newLoadIntent(this,
                                "Audio446263_playlist.json");
                        playIntent.putExtra("com.melmeza.noriel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Download the track and start playback once it is cached.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.melmeza.noriel.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melmeza.noriel.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melmeza.noriel.extra.AUTOPLAY", true);
                            intent.putExtra("com.melmeza.noriel.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download only, for downloadable items that are not live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.melmeza.noriel.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melmeza.noriel.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melmeza.noriel.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row that is current in the service's playlist, and
            // only when that playlist matches ours.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean deleted = false;
                    // For the current track, the service first seeks back to 0 before the cache
                    // entry's item count is set to 0. Other rows need a bound cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemCount(playlist.getTrackUri(position), 0);
                        }
                        deleted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemCount(playlist.getTrackUri(position), 0);
                        deleted = true;
                    }
                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.melmeza.noriel.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melmeza.noriel.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Cancels any details fetch and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts, ignoring all of them while the service is on another
     * playlist. State changes update the buttons, blink and seek bar and redraw the list. Position
     * changes move the seek bar, text changes set the title, and errors show their message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.melmeza.noriel.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.melmeza.noriel.extra.STATE");
                // valueOf requires the STATE extra to hold an exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing: {
                        updateControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    }
                    // Stopped resets the time display, and the title is blanked unless it already
                    // shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the pause button straight away and uses the service's
                    // now-playing text as the title.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melmeza.noriel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.melmeza.noriel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.melmeza.noriel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.melmeza.noriel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With the service stopped and a title other than
                // no_track showing, the title is blanked instead, as in the Stopped case.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.melmeza.noriel.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melmeza.noriel.broadcast.ERROR".equals(action)) {
                String errorMessage
                        = intent.getStringExtra("com.melmeza.noriel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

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
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, takes the stored modes, is synced to the service and is shown. A load that found
     * no saved copy starts an expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. It is true when the service has no playlist or matches the old one,
                // and then the service also gets the new one.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio446263_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded playlist is saved again right away. The expanded branch below does
                    // not save, since expandPlaylist already requested SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Restarts the blink if the service is paused on this playlist.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio446263_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melmeza.noriel.Audio446263.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.melmeza.noriel.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs an exact PlaylistStatus name, and only ERROR_EXPANDING changes
                    // the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

}
