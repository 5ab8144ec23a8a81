package com.melmeza.noriel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melmeza.noriel.Playlist.PlaylistExpander;
import com.melmeza.noriel.Playlist.PlaylistLoader;
import com.melmeza.noriel.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service responsible for managing playlists: loading, saving, and expanding.
 */
public class Audio446215_PlaylistManager extends IntentService {
    /**
     * The name passed to IntentService labels its worker thread, which handles queued requests one
     * at a time.
     */
    public Audio446215_PlaylistManager() {
        super("Audio446215_PlaylistManager");
    }

    /**
     * Creates an Intent that will load a playlist.
     *
     * Params: aContext - a Context.
     *         aFilename - the filename of the playlist file.
     * @return an Intent ready to start PlaylistManager
     */
    static Intent createLoadIntent(Context aContext, String aFilename) {
        // A max age of 0 turns off the expiry check in loadPlaylist, so a playlist loaded through
        // this intent is used however old its file is.
        Intent intent = new Intent(ACTION_LOAD, null, aContext,
            Audio446215_PlaylistManager.class);
        intent.putExtra(ACTION_EXTRA_FILENAME, aFilename);
        // Specify the maximum age in milliseconds of a valid playlist.
        intent.putExtra(ACTION_EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader reports
     * cancelled or failed. In those cases the status is left as STALE, NOT_FOUND, ERROR_LOADING,
     * or unchanged from LOADING.
     */
    private Playlist loadPlaylist(final String aFilename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age does not include the time spent in
                // load().
                final long now = System.currentTimeMillis();
                loader.load(this, aFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With a max age of 86400000 and a timestamp 90000000 ms old, the file is
                    // stale. A timestamp in the future gives a negative age, and that is treated
                    // as stale too.
                    final long ageMillis = now - loader.timestamp;
                    if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // The playlist has expired: we don't want to use it as-is.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // ahead of the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the current status of this PlaylistManager from the given ContextWrapper's
     * preferences store.
     *
     * Params: aContext - a ContextWrapper.
     * @return a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper aContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is named after ACTION_PREFIX without its trailing dot, and it must
        // match the name used in setStatus.
        SharedPreferences preferences = aContext.getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
            0);
        if (preferences != null && preferences.contains("STATUS")) {
            // A stored name that is not a current PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
     
    /**
     * Returns the prefix shared by this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    private void savePlaylist(Playlist aPlaylist, String aFilename) {
        // A null or empty filename, or no playlist, fails before any loader is created.
        if ((aPlaylist == null) || (aFilename == null) || "".equals(aFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set first because broadcastError reads the status field into the
            // broadcast.
            broadcastError(aFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(aPlaylist);
        if (loader != null) {
            try {
                loader.write(this, aFilename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(ACTION_EXTRA_FILENAME, aFilename);
                broadcaster.sendBroadcast(intent);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(aFilename, null);
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step. commit() writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences preferences = getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
            0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status. A null filename or playlist id is left out of the extras instead
     * of being sent as null.
     */
    private void broadcastError(String aFilename, String aPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ACTION_EXTRA_STATUS, status.name());
        if (aFilename != null) {
            intent.putExtra(ACTION_EXTRA_FILENAME, aFilename);
        }
        if (aPlaylistId != null) {
            intent.putExtra(ACTION_EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * These checks read the persisted status, so they work from any ContextWrapper without
     * reaching this service instance.
     */
    static boolean isExpanding(ContextWrapper aContext) {
        return getStatus(aContext) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        final PlaylistStatus status = getStatus(aContext);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        final PlaylistStatus status = getStatus(aContext);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Mark an unfinished read or write as cancelled, unless a save is under way.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && loader.isRunning()) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, even during a save.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else.
     *
     * Params: intent - The value passed to Context.startService(Intent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
            // request, including the filename check.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(ACTION_EXTRA_MAX_AGE,
                DEFAULT_MAX_AGE_MILLIS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins over a loaded playlist: the result is discarded and reported as
            // CANCELLED_LOADING.
            if (cancelled ||
                ((loader != null) && loader.isCancelled()) ||
                ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    final Intent btIntent = new Intent();
                    btIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
                    btIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    btIntent.putExtra(ACTION_EXTRA_FILENAME, filename);
                    btIntent.putExtra(ACTION_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(btIntent);
                }
            }
            else {
                final Intent btIntent = new Intent();
                btIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                btIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                btIntent.putExtra(ACTION_EXTRA_STATUS, status.name());
                btIntent.putExtra(ACTION_EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(btIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // currentPlaylist is static and can be replaced by other requests, so a snapshot is
            // expanded.
            final Playlist template = currentPlaylist;
            if (template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String templateId = template.id;
            // All four resource ids are required. The default 0 is never a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            final int resFilesId = intent.getIntExtra(ACTION_EXTRA_FILES_RES_ID, 0);
            final int resTitlesId = intent.getIntExtra(ACTION_EXTRA_TITLES_RES_ID, 0);
            final int resDescriptionsId = intent.getIntExtra(ACTION_EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int resTrackTypesId = intent.getIntExtra(ACTION_EXTRA_TRACK_TYPES_RES_ID, 0);
            final String expansionFilename = intent.getStringExtra(ACTION_EXTRA_FILENAME);
            // A missing filename is null, not "", so it passes this test. With the flag set,
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(expansionFilename) &&
                intent.getBooleanExtra(ACTION_EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;

            if (cancelled) {
                // We don't even bother going through the expansion.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            }
            else if (template != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new PlaylistExpander(template.id, template.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(resFilesId);
                        String[] titles = resources.getStringArray(resTitlesId);
                        String[] descriptions = resources.getStringArray(resDescriptionsId);
                        String[] trackTypes = resources.getStringArray(resTrackTypesId);
                        expander.author = template.author;
                        expander.image = template.image;
                        expander.description = template.description;
                        expander.location = template.location;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that reaches the expander during addTracks wins over any partial result.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templateId);
            }
            else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    final Intent btIntent = new Intent();
                    btIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                    btIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the template as the current playlist before
                    // the broadcast goes out.
                    currentPlaylist = expanded;
                    btIntent.putExtra(ACTION_EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(btIntent);
                }
                // The status moves on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, expansionFilename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, templateId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, except when its input is rejected.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                currentPlaylist,
                intent.getStringExtra(ACTION_EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            /* Already handled in onStartCommand(); nothing is left to do here. */
        }
    }

    /**
     * Acts on a cancellation request at once, instead of waiting for it in the queue.
     *
     * Params: intent - The Intent supplied to Context.startService(Intent), as given.
     *         This may be null if the service is being restarted after its process has gone away.
     *         startId - A unique integer representing this specific request to start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs as each start request arrives, ahead of the queue, so a cancel reaches work that is
        // already under way. The cancelled flag is never cleared in this class, so later LOAD and
        // EXPAND requests on this instance report cancelled.
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Mark the loader as cancelled.
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Once the service is destroyed, requests still waiting in the queue are not handled.
            // The request in progress sees the cancelled state.
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Also names the preferences file that holds the status: this string without its trailing dot.
     */
    private static final String ACTION_PREFIX = "com.melmeza.noriel.Audio446215.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX. Senders and receivers must
     * use these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.melmeza.noriel.PlaylistManager.extra.";
    private static final String ACTION_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String ACTION_EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String ACTION_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String ACTION_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String ACTION_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String ACTION_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String ACTION_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String ACTION_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    // The current playlist, if any.
    private static Playlist currentPlaylist;

    // Whether we've received a cancellation request.
    private volatile boolean cancelled;

    // A local broadcast sender, allowing us to broadcast at various stages of the service's
    // progress.
    private LocalBroadcastManager broadcaster;

    // The current status of this service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The PlaylistExpander responsible for handling the expansion of a Playlist.
    private volatile PlaylistExpander expander;

    // The PlaylistLoader responsible for handling the loading/saving of a Playlist.
    private volatile PlaylistLoader loader;
}
