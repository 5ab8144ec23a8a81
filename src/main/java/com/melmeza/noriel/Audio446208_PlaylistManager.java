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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach work already running. Each status change is
 * also written to shared preferences, where the static readers below pick it up.
 */
public class Audio446208_PlaylistManager
  extends IntentService
{
  private static final String EXTRA_FILENAME = "com.melmeza.noriel.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.melmeza.noriel.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE = "com.melmeza.noriel.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melmeza.noriel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = "com.melmeza.noriel.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melmeza.noriel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PLAYLIST_MANAGER_PREFS = "com.melmeza.noriel.Audio446208.PlaylistManager";
  private static final String LAST_STATUS = "STATUS";
  /**
   * Kept across intents. EXPAND and SAVE read it, and only a successful LOAD or EXPAND replaces
   * it.
   */
  private static Playlist sharedPlaylist = null;

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand and onDestroy write these on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A max age of 0 turns off the age check, since only a positive age rejects a file. Without the
   * extra, LOAD uses one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent("com.melmeza.noriel.Audio446208.PlaylistManager.action.LOAD", null, paramContext, Audio446208_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);

    localIntent.putExtra(EXTRA_MAX_AGE, 0L);

    return localIntent;
  }

  public static String getActionPrefix()
  {
    return "com.melmeza.noriel.Audio446208.PlaylistManager.";
  }

  public Audio446208_PlaylistManager() {
    super("Audio446208_PlaylistManager");
  }

  /**
   * Returns null when the load is cancelled, failed, stale or missing. Status is set only for
   * stale, fresh, not found and I/O errors. Example: max age 86,400,000 ms and a file stamped 25
   * hours ago gives an age of 90,000,000, so it is STALE.
   */
  private Playlist loadPlaylist(String paramString, long paramLong) { Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // Taken before loading, so the age is measured from when the request started.
        long l = System.currentTimeMillis();

        this.loader.load(this, paramString);

        // Status is left as the caller set it.
        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          return localPlaylist;
        }

        // a positive max age rejects files that are older or dated in the future
        long l1 = l - this.loader.timestamp;
        if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist before the caller sends the loaded broadcast.
        AudioService.onPlaylistLoaded(localPlaylist);
      }
      catch (FileNotFoundException localFileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  /**
   * A null or empty filename, or an IOException, ends in ERROR_SAVING plus an error broadcast.
   * Success sends PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);

        Intent localIntent = new Intent();
        localIntent.setAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        // Skips the error path below.
        return;
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus paramStatus) {
    this.status = paramStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString(LAST_STATUS, paramStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Always carries the current status. The filename and id are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(Playlist paramPlaylist)
  {
    sharedPlaylist = paramPlaylist;
  }

  /**
   * Gives UNKNOWN when nothing is stored. A stored name that matches no constant makes valueOf
   * throw.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

    if ((localSharedPreferences != null) && 
      (localSharedPreferences.contains(LAST_STATUS))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return localPlaylistStatus;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);

    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled. All broadcasts stay inside the app.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone, so an interrupted save is not marked cancelled.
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
   * Runs before the intent is queued. It is still passed to super, so CANCEL also reaches
   * onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null) {
      String str = paramIntent.getAction();
      if ("com.melmeza.noriel.Audio446208.PlaylistManager.action.CANCEL".equals(str))
      {
        // Never reset, so every later intent in this service instance sees the cancel.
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null) {
      String str1 = paramIntent.getAction();
      int i;
      int j;
      int k;
      if ("com.melmeza.noriel.Audio446208.PlaylistManager.action.LOAD".equals(str1)) {
        setStatus(PlaylistStatus.LOADING);

        String str2 = paramIntent.getStringExtra(EXTRA_FILENAME);

        // One day when the extra is absent.
        long l = paramIntent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

        if ((str2 == null) || ("".equals(str2)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
          return;
        }
        Playlist localPlaylist1 = loadPlaylist(str2, l);

        // Checked after loading, so a playlist that did load is dropped on cancel. loadPlaylist
        // has already notified AudioService in that case.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }

        if (localPlaylist1 != null) {
          if (localPlaylist1 != null) {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent3.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = localPlaylist1;
            localIntent3.putExtra(EXTRA_FILENAME, str2);
            localIntent3.putExtra(EXTRA_PLAYLIST_ID, localPlaylist1.id);
            this.broadcastManager.sendBroadcast(localIntent3);
          }
        }
        else {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader
          // failed without setting one.
          localIntent2.putExtra(EXTRA_STATUS, this.status.name());
          localIntent2.putExtra(EXTRA_FILENAME, str2);
          this.broadcastManager.sendBroadcast(localIntent2);
          return;
        }
        return;
      }

      if ("com.melmeza.noriel.Audio446208.PlaylistManager.action.EXPAND".equals(str1)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding needs an earlier successful load. Without one, the error broadcast has neither
        // filename nor id.
        Playlist localPlaylist3 = sharedPlaylist;
        if (localPlaylist3 != null) {
          String str4 = localPlaylist3.id;
          // Each id must name a string-array resource. A missing extra gives 0.
          i = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          j = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          k = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int m = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String str5 = paramIntent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, and savePlaylist then rejects it.
          boolean bool3 = (!"".equals(str5)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist localPlaylist2 = null;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist3.id);
            return;
          }
          else if (localPlaylist3 != null) { Resources localResources = getResources();
            if (localResources != null) {
              // The expanded playlist keeps the id, title and metadata of the loaded one.
              this.expander = new Playlist.PlaylistExpander(localPlaylist3.id, localPlaylist3.title);
              if (this.expander != null) {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                this.expander.description = localPlaylist3.description;
                this.expander.version = localPlaylist3.version;
                this.expander.author = localPlaylist3.author;
                this.expander.language = localPlaylist3.language;
                localPlaylist2 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }

            }

          }

          // Checked after build, so a cancelled expansion is never published.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str4);
            return;
          }
          if (localPlaylist2 != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which sharedPlaylist gets as well.
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null) {
              Intent localIntent4 = new Intent();
              localIntent4.setAction("com.melmeza.noriel.Audio446208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent4.addCategory(Intent.CATEGORY_DEFAULT);
              sharedPlaylist = localPlaylist2;
              localIntent4.putExtra(EXTRA_PLAYLIST_ID, localPlaylist2.id);
              this.broadcastManager.sendBroadcast(localIntent4);
            }
            // Runs after the EXPANDED broadcast, so status goes EXPANDED, then SAVING, then SAVED
            // or ERROR_SAVING.
            if (bool3)
              savePlaylist(localPlaylist2, str5);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str4);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        return;
      }
      if ("com.melmeza.noriel.Audio446208.PlaylistManager.action.SAVE".equals(str1)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever LOAD or EXPAND last published. If that is null, the result is
        // ERROR_SAVING.
        Playlist localPlaylist4 = sharedPlaylist;
        String str6 = paramIntent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(localPlaylist4, str6);
        return;
      }

      // cancelling is handled in onStartCommand
      "com.melmeza.noriel.Audio446208.PlaylistManager.action.CANCEL".equals(str1);
    }
  }
}
