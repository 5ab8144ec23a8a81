/*
 * Keeps the audio cache map of one named cache file for the app and runs the helper services that
 * download audio files, save and load that map, and record downloads in other cache files,
 * relaying their local broadcasts as AudioCache broadcasts. Requests arrive either through the
 * bound CacheBinding interface or as onStartCommand actions, and download(), startSaver() and
 * startLoader() start FileDownloader, AudioCacheSaver and AudioCacheLoader with file names in
 * intent extras. The four inner receivers turn the helpers' result broadcasts back into state
 * changes on cacheMap, which is shared with the static registry cacheMaps, keyed by cache file
 * name. Unsaved changes are tracked by comparing lastChangeTime with lastSavedTime, while
 * activeDownloads and pendingDownloads decide when the service leaves the foreground and saves.
 * onCreate must run before anything else, since it creates broadcastManager and the map and
 * registers the receivers.
 */
package com.melmeza.noriel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this very instance, so the CacheBinding methods below
 * run directly on the service's state. The same operations are also reachable as start commands.
 */
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Null until onCreate runs; every broadcast and receiver registration in this class goes
     * through it, so local broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Map of the cache file named by currentFileName. switchCache and a MERGE_AND_DELETE load
     * replace it, and onDestroy sets it to null, which is why the CacheBinding methods check it
     * before use.
     */
    AudioCacheMap cacheMap;

    /**
     * Process-wide registry from cache file name to map, created lazily by registerCacheMap.
     * Because it is static it outlives a single service instance. The saver receives only a file
     * name in its intent, so the map it is meant to write is reachable here under that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Wall-clock milliseconds: lastChangeTime is stamped on every status change and after loads,
     * lastSavedTime takes savingStartTime when a save is confirmed, and savingStartTime is set
     * when a saver starts. All start at 0, so hasChanges is false until the first change.
     */
    private long lastChangeTime, lastSavedTime, savingStartTime;
    private CacheBinding.StatusListener externalStatusListener;
    /**
     * URIs whose downloads were started here or reported as DOWNLOADING and have not yet ended;
     * created on first use and set back to null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Empty means no cache file has been chosen yet; useCacheFile then adopts the map in use under
     * the first name it is given instead of saving it first.
     */
    private String currentFileName = "";
    /**
     * Number of downloads that hold the service in the foreground. It is raised only in download()
     * and lowered by the downloader and updater receivers, which clamp it at zero.
     */
    private int activeDownloads;
    /**
     * Names of the file being saved and the file being loaded, used by startSaver and startLoader
     * to refuse a second request for the same name. onCreate sets both to "", and the result
     * receivers clear them again.
     */
    private String savingFileName, loadingFileName;
    /**
     * When non-empty, any result of the running save starts the loader for this name and then
     * clears it.
     */
    private String pendingFileName = "";

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored entirely. For
     * example, ("a.cache", map) stores it, and ("a.cache", null) drops it again.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Attached to every map this service creates or adopts; a delete carried out by the map
     * becomes a DELETED broadcast on success or an ERROR broadcast with a localized message naming
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean isOk) {
            if (isOk) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastFileError(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each state change of the current map stamps lastChangeTime, which makes hasChanges true,
     * then broadcasts STATUS_CHANGE with the state's enum name and the item's URI, and finally
     * passes the change on to externalStatusListener when one is set.
     */
    private CacheBinding.StatusListener internalStatusListener =
            new CacheBinding.StatusListener() {
                @Override
                public final void onStatusChanged(String uri, CacheItem.CacheState cacheState) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.melmeza.noriel.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.melmeza.noriel.extra.STATUS", cacheState.name());
                    intent.putExtra("com.melmeza.noriel.extra.FILE", uri);
                    broadcastManager.sendBroadcast(intent);
                    if (externalStatusListener != null) {
                        externalStatusListener.onStatusChanged(uri, cacheState);
                    }
                }
            };

    /**
     * These setters write straight into the current map and do nothing while cacheMap is null, as
     * after onDestroy. State changes made through them fire internalStatusListener like any other.
     */
    @Override
    public final void setItemCount(String fromUri, int itemCount) {
        if (cacheMap != null) {
            cacheMap.setItemCount(fromUri, itemCount);
        }
    }

    @Override
    public final void setState(String fromUri, CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, cacheState);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Saves under currentFileName only when a change is newer than the last confirmed save; with
     * an empty current name startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running. Otherwise
     * it registers the map under the name, records the name and start time for the SAVED receiver,
     * and starts AudioCacheSaver as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) &&
                (cacheMap != null) &&
                (!filename.equals(savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the registration has to come before the
            // saver starts for the map to be found under that name.
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.melmeza.noriel.extra.FILENAME", filename);
            savingFileName = filename;
            // The SAVED receiver copies this value into lastSavedTime, so changes made while the
            // save runs are later than it and still count as unsaved.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Refuses a name that is already loading, then starts AudioCacheLoader; the outcome arrives
     * later through AudioCacheLoaderReceiver. A load of the name waiting in pendingFileName clears
     * it, so the save receivers do not start that load a second time.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) &&
                (!filename.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.melmeza.noriel.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file present, or a
     * new download was started. It returns false for a null map, a null or empty URI, or when
     * caching is disabled.
     */
    @Override
    public final boolean download(String fromUri, boolean force, boolean playAfter, PendingIntent playIntent) {
        // A URI that is already being fetched returns here, so a repeated request does not leave
        // activeDownloads one too high.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Without force, an item the map marks as downloaded is served from cache only if its
            // file still exists; when the file is gone the code falls through and downloads it
            // again.
            if (!force && cacheMap.isDownloaded(fromUri)) {
                String existingPath = cacheMap.getPath(fromUri);
                File existingFile = new File(existingPath);
                if (existingFile.exists()) {
                    // READY goes through the map and so fires STATUS_CHANGE before
                    // ALREADY_IN_CACHE is sent with the existing path.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent("com.melmeza.noriel.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.melmeza.noriel.extra.FROM_URI", fromUri);
                    intent.putExtra("com.melmeza.noriel.extra.TO_PATH", existingPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (CacheSettings.isCachingEnabled()) {
                // Marks the item QUEUED before the downloader starts, so cancelDownload can
                // already cancel it.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // mkdirs creates the cache folder and any missing parents, and does nothing when
                // it already exists.
                dir.mkdirs();
                String fileExtension = cacheMap.getFileExtension(fromUri);
                // The extension is stored on the item before TO_PATH is taken from getPath just
                // below.
                cacheMap.setFileExtension(fromUri, fileExtension);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.melmeza.noriel.extra.FROM_URI", fromUri);
                intent.putExtra("com.melmeza.noriel.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.melmeza.noriel.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.melmeza.noriel.extra.AUTOPLAY", playAfter);
                // Tags the download with the cache file it was started for; the downloader
                // receiver compares the same extra on each result broadcast with currentFileName
                // to tell results for the current file from those started before a switch.
                intent.putExtra("com.melmeza.noriel.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.melmeza.noriel.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.melmeza.noriel.extra.AUTOPLAY_INTENT", playIntent);
                }
                intent.putExtra("com.melmeza.noriel.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.melmeza.noriel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a download that is started raises activeDownloads and puts the service in
                // the foreground. Only the downloader and updater result receivers lower the
                // count; they clamp it at zero and call stopForeground when it reaches zero.
                activeDownloads++;
                // Every started download re-posts the same foreground notification id with empty
                // text; PROGRESS later fills in the file name and progress bar.
                startForeground(R.id.audio_download_notification,
                        getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Recording the URI lets a repeated request for it return at the top of this
                // method without raising activeDownloads again.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one notification builder lazily and keeps it, so the foreground call and later
     * progress updates share the same builder and its last settings. It uses the channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, AudioCacheSaver.NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public AudioCacheService() {}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, through which clients call the
        // CacheBinding methods.
        return new ServiceBinder<CacheBinding>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, instead of onBind, when clients bind again
        // later.
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the cache folder and an initial
     * map, then registers the four receivers. Each receiver is created and registered only when
     * its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one has low importance, is hidden
        // on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AudioCacheSaver.NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Every cache map keeps its files in the "audio_cache" folder of the app's files directory.
        AudioCacheMap.setDirectory(this);

        // The shared AudioCacheMap.EMPTY counts as no map here, so the service does not attach its
        // listener to that shared instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // With this listener in place, every state change of the map stamps lastChangeTime and is
        // broadcast.
        cacheMap.statusListener = internalStatusListener;

        // Register the FileDownloader receiver
        if (downloaderReceiver == null) {
            // Create an intent filter to respond to the FileDownloader status messages
            IntentFilter downloadStatusIntentFilter =
                    new IntentFilter(
                            "com.melmeza.noriel.FileDownloader.broadcast.DOWNLOADED");
            downloadStatusIntentFilter.addAction("com.melmeza.noriel.FileDownloader.broadcast.DOWNLOADING");
            downloadStatusIntentFilter.addAction("com.melmeza.noriel.FileDownloader.broadcast.PROGRESS");
            downloadStatusIntentFilter.addAction("com.melmeza.noriel.FileDownloader.broadcast.CANCELLED");
            downloadStatusIntentFilter.addAction("com.melmeza.noriel.FileDownloader.broadcast.ERROR");
            downloadStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadStatusIntentFilter);
            }
        }

        if (saverReceiver == null) {
            // Create an intent filter to respond to the save messages
            IntentFilter saveStatusIntentFilter =
                    new IntentFilter(
                            "com.melmeza.noriel.AudioCacheSaver.broadcast.SAVED");
            saveStatusIntentFilter.addAction("com.melmeza.noriel.AudioCacheSaver.broadcast.CANCELLED");
            saveStatusIntentFilter.addAction("com.melmeza.noriel.AudioCacheSaver.broadcast.ERROR");
            saveStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveStatusIntentFilter);
                // Starting from "" instead of null gives startSaver a definite value to compare
                // names against.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Create an intent filter to respond to the load messages
            IntentFilter loadStatusIntentFilter =
                    new IntentFilter(
                            "com.melmeza.noriel.AudioCacheLoader.broadcast.LOADED");
            loadStatusIntentFilter.addAction("com.melmeza.noriel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadStatusIntentFilter.addAction("com.melmeza.noriel.AudioCacheLoader.broadcast.CANCELLED");
            loadStatusIntentFilter.addAction("com.melmeza.noriel.AudioCacheLoader.broadcast.ERROR");
            loadStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadStatusIntentFilter);
                // Same as for saving: startLoader compares requested names with this value.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Create an intent filter to respond to the update messages
            IntentFilter updateStatusIntentFilter =
                    new IntentFilter(
                            "com.melmeza.noriel.AudioCacheUpdater.broadcast.SAVED");
            updateStatusIntentFilter.addAction("com.melmeza.noriel.AudioCacheUpdater.broadcast.CANCELLED");
            updateStatusIntentFilter.addAction("com.melmeza.noriel.AudioCacheUpdater.broadcast.ERROR");
            updateStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateStatusIntentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, and savingFileName is cleared so that startSaver does
     * not refuse the final save as a duplicate. No result of that save reaches this instance,
     * because its saver receiver is already gone.
     */
    @Override
    public void onDestroy() {
        // Unregister the download status receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the save status receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set, so unsaved changes are written under currentFileName;
        // startSaver also registers the map for that name, which keeps it in the static registry.
        saveIfChanged();

        // Detaching both listeners stops the map, which may remain in the static registry, from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action string, and unknown actions do nothing. START_NOT_STICKY tells
     * Android not to recreate the service after it is killed unless there are start intents
     * waiting for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.melmeza.noriel.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.melmeza.noriel.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melmeza.noriel.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, saveFile
            // receives a null or empty name and startSaver does nothing.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean shouldSave = true;
            // With ONLY_IF_CHANGED the save happens only when hasChanges is true; without it the
            // save runs even when nothing changed.
            if (intent.getBooleanExtra("com.melmeza.noriel.extra.ONLY_IF_CHANGED", false)) {
                shouldSave = hasChanges();
            }
            if (shouldSave) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.melmeza.noriel.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melmeza.noriel.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores an empty result and a name that is
            // already loading.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            startLoader(filename);
        }
        else if (action.equals("com.melmeza.noriel.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.melmeza.noriel.AudioCache.action.DOWNLOAD")) {
            // The extras mirror the arguments of download(); OVERWRITE becomes force, and a
            // missing AUTOPLAY_INTENT is passed on as null.
            String fromUri = intent.getStringExtra("com.melmeza.noriel.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.melmeza.noriel.extra.OVERWRITE", false);
            boolean playAfter = intent.getBooleanExtra("com.melmeza.noriel.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra(
                    "com.melmeza.noriel.extra.AUTOPLAY_INTENT");
            download(fromUri, force, playAfter, playIntent);
        } else if (action.equals("com.melmeza.noriel.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.melmeza.noriel.extra.FROM_URI");
            // Goes through the same delete() that bound clients call, with the same rules for the
            // URI.
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A map already registered under the name is reused and rebound to this service's listeners;
     * with saveCurrent, the entries of the map in use are merged into it. Otherwise the map in use
     * (with saveCurrent) or a fresh empty one is registered and the loader is started for the file.
     */
    private void switchCache(String filename, boolean saveCurrent) {
        AudioCacheMap existingCache = getCacheMap(filename);
        if (existingCache == null) {
            // With saveCurrent the map in use becomes the file's, and LOADED merges it into the
            // loaded one.
            if (!saveCurrent || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            cacheMap.statusListener = internalStatusListener;
            registerCacheMap(filename, cacheMap);
            // The loader is started after the map is registered, so a LOADED result for this name
            // finds the map in the registry.
            startLoader(filename);
        }
        else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = internalStatusListener;
            if (saveCurrent && (cacheMap != null) && (existingCache != cacheMap)) {
                existingCache.merge(cacheMap);
            }
            cacheMap = existingCache;
        }
        // Set in both branches, so LOADED and download results for this name are treated as
        // belonging to the current file from now on.
        currentFileName = filename;
    }

    /**
     * A change counts as unsaved when the last status change is newer than the start of the last
     * confirmed save. For example, a change at 2000 ms with a save started at 1500 ms gives true,
     * and a save started at 2500 ms makes it false, once confirmed, until the next change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Writes a "notfound_" flag for the name into the service's private preferences;
     * mergeAndDeleteCache reads that flag and skips such names. apply() writes the change to disk
     * in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putBoolean("notfound_" + filename, true);
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given name with the same duplicate and empty-name rules as
     * startSaver.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Being a set, a URI added twice (once by download() and again on the DOWNLOADING report) is
     * held only once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False while no download is pending, because pendingDownloads is null then.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Announces a finished download with the source URI and the local path it was written to.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melmeza.noriel.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmeza.noriel.extra.FROM_URI", fromUri);
        intent.putExtra("com.melmeza.noriel.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the map's delete listener and by the delete() callback after a file has been
     * removed.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melmeza.noriel.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmeza.noriel.extra.FROM_URI", key);
        intent.putExtra("com.melmeza.noriel.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastGenericError but names the item and carries a message.
     */
    final void broadcastFileError(String key, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.melmeza.noriel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmeza.noriel.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.melmeza.noriel.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message; save and load failures use it, so listeners
     * cannot tell which item or file failed.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.melmeza.noriel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmeza.noriel.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a merge that changed the map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melmeza.noriel.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmeza.noriel.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays a cancelled save or load for the given file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melmeza.noriel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmeza.noriel.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader status broadcasts into state changes of the current map and AudioCache
     * broadcasts. A result is handled when it is tagged with the current file or when the current
     * map holds its URI; cacheMap is non-null while this receiver is registered, because onCreate
     * sets it first and onDestroy unregisters before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.melmeza.noriel.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (
                    (audioCacheFilename != null) && (audioCacheFilename.equals(currentFileName)));

            if ("com.melmeza.noriel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.melmeza.noriel.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // A result tagged with another cache file is still applied here when the
                    // current map also has the URI.
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.melmeza.noriel.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // A URI reported as DOWNLOADING becomes pending even if its download was
                        // not started here, so its later result is matched by isPendingDownload.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.melmeza.noriel.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.melmeza.noriel.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.melmeza.noriel.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.melmeza.noriel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melmeza.noriel.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.melmeza.noriel.extra.TO_PATH");
                        // Marks the item downloaded before setting the DOWNLOADED state, so
                        // listeners told of the new state see the item already flagged as
                        // downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay sends the PendingIntent supplied with the download request; a
                        // PendingIntent that has been cancelled is silently skipped.
                        if (intent.getBooleanExtra("com.melmeza.noriel.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.melmeza.noriel.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Read before the URI is removed from the set below, since afterwards
                        // isPendingDownload would always be false.
                        boolean wasPending = (isCurrentCache || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            // When the count reaches zero, pending changes are saved and
                            // stopForeground(true) removes the download notification. For example,
                            // two downloads give a count of 2; the first result leaves 1, and the
                            // second drops it to 0 and triggers the save.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, both blocks can run: the
                    // current map is updated when it has the URI, and the updater also records the
                    // download in the tagged file.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.melmeza.noriel.extra.TO_PATH");
                        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {
                            Intent updateIntent = new Intent("com.melmeza.noriel.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the result, the autoplay ones included,
                                // before overriding the file name and adding KEY and PATH for the
                                // updater.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.melmeza.noriel.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.melmeza.noriel.extra.KEY", fromUri);
                            updateIntent.putExtra("com.melmeza.noriel.extra.PATH", toPath);
                            // Nothing is sent when the tag, URI or path is empty, so the download
                            // is then not recorded in the other file.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.melmeza.noriel.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.melmeza.noriel.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        // Missing byte counts default to 0.
                        long bytes = intent.getLongExtra(
                                "com.melmeza.noriel.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.melmeza.noriel.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.melmeza.noriel.extra.TO_PATH");
                        // Keeps only the last path segment for the notification text;
                        // "/x/audio_cache/a.mp3" gives "a.mp3", a path with only backslashes such
                        // as "c\\b.mp3" gives "b.mp3", and a path with no separator is shown
                        // whole.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                pos++;
                                filename = filename.substring(pos);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) bytes, false)
                                .build();
                        // Posting under the id used by startForeground updates the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.melmeza.noriel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melmeza.noriel.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        // Only the state changes here; the download's pending entry and count are
                        // handled separately below.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // Only downloads for the active file or in the pending set lower the
                    // counter, also when a switched map no longer holds the URI; other results
                    // leave it alone.
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.melmeza.noriel.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.melmeza.noriel.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty message is forwarded with the URI as FILE; otherwise a
                        // generic error with an empty FILE is sent.
                        String errorMsg = intent.getStringExtra("com.melmeza.noriel.extra.ERROR_MESSAGE");
                        if ((errorMsg != null) && (errorMsg.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melmeza.noriel.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.melmeza.noriel.extra.ERROR_MESSAGE", errorMsg);
                            errorIntent.putExtra("com.melmeza.noriel.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastGenericError();
                        }
                    }
                    // As for CANCELLED, a pending download ends here also when a switched map
                    // no longer holds the URI.
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater started for downloads tagged with another cache
     * file. Example: a download starts for "a.cache", the user switches to "b.cache" whose map
     * lacks the URI, and DOWNLOADED only starts the updater. The URI is still pending, so the
     * updater's SAVED here plays it, broadcasts DOWNLOADED and lowers the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (  ("com.melmeza.noriel.AudioCacheUpdater.broadcast.SAVED".equals(action)) ||
                    ("com.melmeza.noriel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) ||
                    ("com.melmeza.noriel.AudioCacheUpdater.broadcast.ERROR".equals(action)) ) {
                String fromUri = intent.getStringExtra("com.melmeza.noriel.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // A pending URI ends with any of the three results, each lowering
                    // activeDownloads; only SAVED also plays and broadcasts.
                    if (isPendingDownload(fromUri)) {
                        if ("com.melmeza.noriel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                            String toPath = intent.getStringExtra("com.melmeza.noriel.extra.PATH");
                            if (intent.getBooleanExtra("com.melmeza.noriel.extra.AUTOPLAY", false)) {
                                PendingIntent playIntent = intent.getParcelableExtra("com.melmeza.noriel.extra.AUTOPLAY_INTENT");
                                if (playIntent != null) {
                                    try {
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        // Do nothing
                                    }
                                }
                            }
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(fromUri, toPath);
                            // Same clamp as in the downloader receiver: at zero the count stays
                            // zero, changes are saved and the notification is removed.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                        else {
                            // CANCELLED or ERROR from the updater still releases the pending
                            // download, so the service can leave the foreground.
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else {
                        // For a URI no longer pending, SAVED only plays and announces the
                        // download; activeDownloads is not touched.
                        if ("com.melmeza.noriel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                            String toPath = intent.getStringExtra("com.melmeza.noriel.extra.PATH");
                            if (intent.getBooleanExtra("com.melmeza.noriel.extra.AUTOPLAY", false)) {
                                PendingIntent playIntent = intent.getParcelableExtra("com.melmeza.noriel.extra.AUTOPLAY_INTENT");
                                if (playIntent != null) {
                                    try {
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        // Do nothing
                                    }
                                }
                            }
                            broadcastDownloaded(fromUri, toPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFileName. Each of the three results
     * clears savingFileName, so a later save of the same name can start, and then starts any load
     * waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.melmeza.noriel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.melmeza.noriel.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. Only a
                // confirmed save moves lastSavedTime, to the time the save started, so changes
                // made while it ran still count as unsaved; so do all changes after a cancel or
                // an error.
                if ((filename != null) && (filename.equals(savingFileName))) {
                    lastSavedTime = savingStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.melmeza.noriel.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.melmeza.noriel.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        // startLoader already clears pendingFileName when it starts that load;
                        // clearing it here also drops the request when startLoader refused it
                        // because that name was already loading.
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.melmeza.noriel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.melmeza.noriel.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // A cancelled save leaves lastSavedTime unchanged, so the same changes still
                    // count as unsaved.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.melmeza.noriel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.melmeza.noriel.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // Like a cancel, a failed save leaves the changes counted as unsaved, so the
                    // next saveIfChanged tries again.
                    broadcastGenericError();
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds: plain loads started by startLoader, and
     * MERGE_AND_DELETE loads started by mergeAndDeleteCache for another cache file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.melmeza.noriel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.melmeza.noriel.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // In a merge, the map registered for the other file absorbs the entries of the
                    // map in use, becomes current and is registered under currentFileName; the
                    // other file's stored file is then deleted, flagged as not found, and dropped
                    // from the registry.
                    if (intent.getBooleanExtra("com.melmeza.noriel.extra.MERGE_AND_DELETE", false)) {
                        boolean isChanged = false;
                        if ((filename != null) &&
                                (filename.length() > 0) &&
                                (!filename.equals(currentFileName))) {
                            // With no map registered under the other name, isChanged stays false
                            // and nothing changes or is broadcast.
                            AudioCacheMap otherCache = AudioCacheService.getCacheMap(filename);
                            if (otherCache != null) {
                                isChanged = true;
                                if (otherCache != null) {
                                    otherCache.deleteListener = deleteListener;
                                    otherCache.statusListener = internalStatusListener;
                                    if ((otherCache != cacheMap) && (cacheMap != null)) {
                                        // merge runs into otherCache, so it takes in the entries
                                        // of the map in use before replacing it; the same map is
                                        // not merged into itself.
                                        otherCache.merge(cacheMap);
                                    }
                                    cacheMap = otherCache;
                                    registerCacheMap(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; removal runs in a FileDeleteTask, off the
                                // receiver's thread.
                                File oldFile = getFileStreamPath(filename);
                                String oldFilePath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean isOk) {
                                            // The result of removing the merged file is not used
                                        }
                                    }).execute(oldFilePath);
                                }

                                // The flag makes later mergeAndDeleteCache calls for this name
                                // return without starting the loader again.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (isChanged) {
                            // Stamping the change time makes hasChanges true, so the next
                            // saveIfChanged writes the merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load is applied only for the current file: switchCache with
                        // saveCurrent merges the map in use into the map registered for the name
                        // and makes it current.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // The loaded map counts as changed so it is written out again on the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                        else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.melmeza.noriel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.melmeza.noriel.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.melmeza.noriel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.melmeza.noriel.extra.FILENAME");
                // A missing file during a merge is flagged as not found so it is not tried again,
                // and nothing is broadcast; for a plain load of the file being loaded, a generic
                // error is sent.
                if (intent.getBooleanExtra("com.melmeza.noriel.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            }
            else if ("com.melmeza.noriel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.melmeza.noriel.extra.FILENAME");
                // Errors from merge loads are ignored; only a plain load of the file being loaded
                // reports one.
                if (!intent.getBooleanExtra("com.melmeza.noriel.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only items in the QUEUED or DOWNLOADING state lead to a CANCEL request; the downloader's
     * CANCELLED broadcast then sets the state and releases the pending download and its count.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if ((state == CacheItem.CacheState.QUEUED) ||
                    (state == CacheItem.CacheState.DOWNLOADING)) {
                // Ask the downloader to stop the download for this fromUri
                Intent cancelIntent = new Intent("com.melmeza.noriel.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                // Add the URI string
                cancelIntent.putExtra("com.melmeza.noriel.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.melmeza.noriel.extra.TIMESTAMP", System.currentTimeMillis());
                // The request carries the current cache file name along with the URI and a
                // timestamp.
                cancelIntent.putExtra("com.melmeza.noriel.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when caching is enabled and the map marks the key downloaded, even when nothing
     * is deleted because the path is empty. An existing file is removed in the background and
     * reported later as DELETED or ERROR. A file already gone is just marked not downloaded and
     * READY, with no broadcast.
     */
    @Override
    public final boolean delete(final String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (CacheSettings.isCachingEnabled() && cacheMap.isDownloaded(key)) {
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map of the key, which a switch or onDestroy may replace meanwhile.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean isOk) {
                                if (isOk) {
                                    map.setDownloaded(key, false);
                                    map.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastFileError(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    }
                    else {
                        // Bringing the map in line with the missing file; these state changes
                        // still fire STATUS_CHANGE.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Without a map this returns CacheItem.empty() instead of null.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        else {
            return false;
        }
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        else {
            return false;
        }
    }

    /**
     * Without a map the result is an empty string; with one it is whatever the map returns for the
     * URI.
     */
    @Override
    public final String getPath(String fromUri) {
        String path = null;
        if (cacheMap != null) {
            path = cacheMap.getPath(fromUri);
        }
        else {
            path = "";
        }
        return path;
    }

    /**
     * The path of a file in the cache folder.
     */
    public final String getCacheFilePath(String fileName) {
        // Once the map has been cleared, the directory is taken from AudioCacheMap.EMPTY, the
        // shared folder set up in onCreate.
        AudioCacheMap map = (cacheMap != null) ? cacheMap : AudioCacheMap.EMPTY;
        return new File(map.getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Folds another cache file into the current one by loading it with MERGE_AND_DELETE; the
     * result is handled in AudioCacheLoaderReceiver. Names flagged as not found and the current
     * name are skipped. The loader is started without setting loadingFileName, so a merge neither
     * blocks nor is blocked by a plain load.
     */
    @Override
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && (!filename.equals(currentFileName))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.melmeza.noriel.extra.FILENAME", filename);
                intent.putExtra("com.melmeza.noriel.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current name does nothing. Example: with "a.cache" in use,
     * useCacheFile("b.cache") saves the map under "a.cache", then switchCache gives "b.cache" the
     * map already registered for it, or a new empty one while its loader starts. If cacheMap is
     * null, the save is skipped and the switch still happens.
     */
    @Override
    public final void useCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // With no current name yet, the map in use is kept, registered under the new
                    // name, and its stored file loaded and merged in, instead of being saved under
                    // an empty name.
                    switchCache(filename, true);
                    return;
                }
                // Registering here keeps the old map under its name even when saveFile refuses the
                // save because one for that name is already running.
                registerCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            // saveCurrent is false, so the map of the old file is not merged into the new file's
            // map.
            switchCache(filename, false);
        }
    }

}
