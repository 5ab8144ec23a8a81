/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each step's PlaylistStatus both in a field and in private SharedPreferences so other
 * components can query it through the static helpers. onHandleIntent dispatches on the intent
 * action: LOAD reads a named file through a Playlist.PlaylistLoader, EXPAND builds a new playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist.
 * Results go out as local broadcasts carrying the file name, playlist id or status name. The
 * loaded or expanded playlist is kept in a static field, so EXPAND and SAVE only have something to
 * work on after a LOAD, an EXPAND or setCurrentPlaylist. A CANCEL intent is handled on the main
 * thread in onStartCommand by flagging whichever loader or expander is active.
 */
package com.melmeza.noriel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio446203_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance, which is destroyed once its queue is empty,
     * and it is shared with the static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread but read or changed from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent and never reset, so every later request handled by this instance
     * also reports a cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status;

    public Audio446203_PlaylistManager() {
        super("Audio446203_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age 0 makes loadPlaylist skip the staleness check, so a file of any age is accepted;
     * without the extra, onHandleIntent falls back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent("com.melmeza.noriel.Audio446203.PlaylistManager.action.LOAD", null, context, Audio446203_PlaylistManager.class);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, and age is now minus the loader's timestamp; with
                // maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, status
                // becomes STALE and null is returned. A negative age, meaning a timestamp in the
                // future, is also treated as stale.
                long timeStamp = System.currentTimeMillis();
                loader.load(this, fileName);
                // When the loader was cancelled or failed, no status is set here, so the caller's
                // LOADING remains and null comes back.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timeStamp - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so callers holding only a Context see the
     * last status any instance wrote. Enum valueOf throws if the stored string is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.melmeza.noriel.Audio446203.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.melmeza.noriel.Audio446203.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String str) {
        // A null playlist, or a null or empty name, gives ERROR_SAVING and an ERROR broadcast; a
        // null name is simply left out of that broadcast.
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for writing; onDestroy checks for SAVING so that this write
        // is not marked cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, str);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", str);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(str, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is persisted before any broadcast that
     * follows, and receivers querying getStatus see it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.melmeza.noriel.Audio446203.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the file name and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.melmeza.noriel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless a save is in progress, in which
        // case the write is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.melmeza.noriel.Audio446203.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME");
                // Missing extra means a one-day limit; createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra("com.melmeza.noriel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after loading returns and wins over a successful load:
                // the playlist is discarded and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = loadPlaylist;
                        loadedIntent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.melmeza.noriel.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // FRESH if getPlaylist returned null, or LOADING if the header read failed.
                    notLoadedIntent.putExtra("com.melmeza.noriel.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.melmeza.noriel.Audio446203.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the static field, so a concurrent setCurrentPlaylist
                // does not change the source mid-expansion.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // Each resource id defaults to 0, which is not a valid resource, so callers must
                // supply all four for getStringArray to succeed.
                int filesResId = intent.getIntExtra("com.melmeza.noriel.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.melmeza.noriel.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.melmeza.noriel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.melmeza.noriel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME");
                Playlist playlist = null;
                // Saving needs both the flag and a non-empty name; a null name passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.melmeza.noriel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = source.author;
                                this.expander.info = source.info;
                                this.expander.description = source.description;
                                this.expander.image = source.image;
                                // The new expander copies author, info, description and image from
                                // the source, then receives the four arrays in this order before
                                // build.
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // An expander cancelled from onStartCommand takes precedence over a built
                // playlist, which is then dropped.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the static field changes, the EXPANDED
                    // broadcast goes out and any save runs.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.melmeza.noriel.Audio446203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.melmeza.noriel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs inside this same request, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.melmeza.noriel.Audio446203.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is stored statically; if none is stored, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.melmeza.noriel.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so CANCEL
        // takes effect at once instead of waiting in the queue. The intent is still passed to
        // super and queued, and onHandleIntent has no branch for it.
        if (intent != null && "com.melmeza.noriel.Audio446203.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
