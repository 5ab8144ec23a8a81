/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the loaded playlist with tracks taken from four string-array resources, and SAVE writes
 * the current playlist to a file. Results pass between steps through the static sharedPlaylist, so
 * EXPAND and SAVE act on whatever LOAD, an earlier EXPAND or setSharedPlaylist left there. Each
 * step records its progress as a PlaylistStatus that is kept in a field and also committed to
 * shared preferences, where readStatus and the isLoading, isExpanding and isSaving helpers read
 * it. Outcomes reach listeners as local broadcasts, while CANCEL is handled on arrival in
 * onStartCommand by flagging the service and cancelling any loader or expander.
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

public class Audio446208_PlaylistManager
  extends IntentService
{
  /**
   * Extra keys used both on incoming intents and on outgoing broadcasts; EXTRA_STATUS carries a
   * PlaylistStatus name.
   */
  private static final String EXTRA_FILENAME = "com.melmeza.noriel.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.melmeza.noriel.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE = "com.melmeza.noriel.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = "com.melmeza.noriel.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melmeza.noriel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Preferences file and key under which setStatus stores the last status name, so readStatus can
   * report it from any context even when this service is not running.
   */
  private static final String PLAYLIST_MANAGER_PREFS = "com.melmeza.noriel.Audio446208.PlaylistManager";
  private static final String LAST_STATUS = "STATUS";
  /**
   * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it, and
   * EXPAND and SAVE read it.
   */
  private static Playlist sharedPlaylist = null;

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * reads these fields on the worker thread. cancelled is only ever set to true, so once a CANCEL
   * arrives, later LOAD and EXPAND requests in the same instance end as cancelled when they reach
   * their cancel check.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status; setStatus keeps it equal to the stored one.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A max age of 0 turns off the age check in loadPlaylist, whereas an intent without the extra
   * gets the one-day default of 86400000 ms.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.melmeza.noriel.Audio446208.PlaylistManager.action.LOAD", null, context, Audio446208_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);

    intent.putExtra(EXTRA_MAX_AGE, 0L);

    return intent;
  }

  /**
   * Common prefix of every action and broadcast name used here, so callers can build intent
   * filters from it.
   */
  public static String getActionPrefix()
  {
    return "com.melmeza.noriel.Audio446208.PlaylistManager.";
  }

  public Audio446208_PlaylistManager() {
    super("Audio446208_PlaylistManager");
  }

  /**
   * Returns the parsed playlist, or null when the loader was cancelled or failed, or the file is
   * stale, missing or unreadable; the last three set their own status, the first two return
   * without setting one. The time is sampled before the load, so age is measured from when loading
   * began. Example: maxAge 86400000 and a file timestamp two days earlier give an age of
   * 172800000, over the limit, so STALE is set and null returned.
   */
  private Playlist loadPlaylist(String filename, long maxAge) { Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        long now = System.currentTimeMillis();

        this.loader.load(this, filename);

        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          return playlist;
        }

        // a positive max age rejects files that are older or dated in the future
        long age = now - this.loader.timestamp;
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told here, before onHandleIntent checks for cancellation, so it receives
        // the playlist even if the load is then reported cancelled.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
   * or empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
   * carrying that filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now holds the writer, which is why onDestroy leaves it alone while the
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes the preference before returning, on the calling worker thread, so the stored
   * status is up to date before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(LAST_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the ERROR broadcast with the current status name, which tells receivers which step
   * failed; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a PlaylistStatus
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

    if ((preferences != null) && 
      (preferences.contains(LAST_STATUS))) {
      status = PlaylistStatus.valueOf(preferences.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running or pending load is cancelled unless the status is SAVING, so a save in progress is
   * left to finish; any pending or running expander is cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * CANCEL is acted on here, on the main thread as soon as it arrives, because IntentService runs
   * onHandleIntent for one intent at a time and a queued CANCEL would only be seen after the work
   * it is meant to stop. The intent is still passed to super and queued, but onHandleIntent
   * matches no branch for it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.melmeza.noriel.Audio446208.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handles LOAD, EXPAND and SAVE on the worker thread; each begins by setting its in-progress
   * status so the static query helpers report it.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.melmeza.noriel.Audio446208.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);

        // Cancellation is checked after loading finishes, so a playlist that did load is discarded
        // and sharedPlaylist is left unchanged.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // sharedPlaylist is set before the broadcast is sent, so receivers can fetch it with
            // getSharedPlaylist.
            sharedPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
        }
        else {
          // The broadcast carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
          // receivers can tell why nothing was loaded.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        return;
      }

      if ("com.melmeza.noriel.Audio446208.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND needs a playlist already in sharedPlaylist; without one it ends in
        // ERROR_EXPANDING with neither filename nor id.
        Playlist source = sharedPlaylist;
        if (source != null) {
          String playlistId = source.id;
          // All four array resource ids are expected from the caller; an absent extra reads as 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag; a null filename passes the empty-string test, and savePlaylist
          // then ends in ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist expanded = null;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null) { Resources resources = getResources();
            if (resources != null) {
              // The expanded playlist keeps the id, title and metadata of the loaded one.
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = source.description;
                this.expander.version = source.version;
                this.expander.author = source.author;
                this.expander.language = source.language;
                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }

            }

          }

          // The expander may be cancelled from onStartCommand or onDestroy while tracks are added,
          // so a cancelled expansion is discarded even if build returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which sharedPlaylist gets as well.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              sharedPlaylist = expanded;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs only after the EXPANDED broadcast, so listeners hear of the expansion
            // before the status moves to SAVING.
            if (saveAfterExpanding)
              savePlaylist(expanded, saveFilename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        return;
      }
      if ("com.melmeza.noriel.Audio446208.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = sharedPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
        return;
      }

      // cancelling is handled in onStartCommand
    }
  }
}
