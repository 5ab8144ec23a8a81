/*
 * Owns a single MediaPlayer and the playback state for the current playlist, both changed only on
 * the main thread. Intents reach onStartCommand, which turns them into playIndex, pause, stop or
 * moveTo. playIndex releases any old player, opens the track's source and prepares it
 * asynchronously; the MediaPlayer callbacks then start, advance or fail. Every change of state,
 * text or track is mirrored into the playlist and sent as a local broadcast. Playlist managers'
 * worker threads reach the service only through the static instance and a post to mainHandler,
 * where a waiting PLAY request or auto-play is served.
 */
package com.melmeza.noriel;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of one {@link Playlist} with {@link MediaPlayer}. The screens bind it through
 * {@link ServiceBinder} and drive it with START, PLAY, PAUSE, STOP, NEXT and PREV intents; it
 * reports back with local broadcasts (category DEFAULT): STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR.
 * <p>
 * Asset tracks are opened from the assets under the playlist's folder, url and stream tracks by
 * their address. A PLAY intent may name a playlist the service does not hold (download and play);
 * the request then waits while its PLAYLIST_LOAD_INTENT asks the playlist manager to load that
 * list, and the track starts when the manager hands the list over through
 * {@link #onPlaylistLoaded(Playlist)} or {@link #onPlaylistExpanded(Playlist)}.
 * <p>
 * Everything but the static hand-over methods and the plain getters runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "AudioService";

    public static final String ACTION_PLAY = "com.melmeza.noriel.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.melmeza.noriel.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.melmeza.noriel.audio.action.STOP";
    public static final String ACTION_NEXT = "com.melmeza.noriel.audio.action.NEXT";
    public static final String ACTION_PREV = "com.melmeza.noriel.audio.action.PREV";

    public static final String EXTRA_TRACK_INDEX = "com.melmeza.noriel.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.melmeza.noriel.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.melmeza.noriel.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.melmeza.noriel.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.melmeza.noriel.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.melmeza.noriel.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.melmeza.noriel.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.melmeza.noriel.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.melmeza.noriel.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.melmeza.noriel.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.melmeza.noriel.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED =
            "com.melmeza.noriel.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.melmeza.noriel.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.melmeza.noriel.broadcast.ERROR";

    /**
     * Player states; the names travel as the STATE extra.
     */
    public enum PlaybackState {
        /**
         * Preparing lasts from prepareAsync until onPrepared; hasTrack counts only Playing and
         * Paused.
         */
        Playing, Paused, Stopped, Preparing
    }

    /**
     * The running instance, for the playlist managers' hand-over calls. Set in onCreate, cleared
     * in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The PLAYER_TYPE extra of the last START or PLAY request.
     */
    public int playerType;
    /**
     * Milliseconds to seek to when the next prepared track starts; reset to 0 once used.
     */
    public int startPosition;

    /**
     * Bound to the main looper, so hand-overs from worker threads run on the main thread with
     * everything else; onDestroy empties its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    private MediaPlayer player;
    /**
     * volatile because the getters may read it from other threads while the main thread changes
     * it.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    /** The item loaded into the player (null when stopped) and its index in the playlist. */
    private volatile AudioItem currentItem;
    /**
     * -1 when no track is loaded, or when the loaded track has no place in the current playlist
     * (see setPlaylist).
     */
    private int currentIndex = -1;
    /**
     * Kept while paused or preparing; getNowPlayingText hides it while stopped.
     */
    private String nowPlayingText = "";
    /** Set by PAUSE while preparing: the prepared track then waits paused. */
    private boolean pauseWhenPrepared;
    /** When true, a playlist handed over by a playlist manager starts playing (once). */
    private boolean autoPlay;

    /** A PLAY request waiting for its playlist: the playlist id (null when none), track, title. */
    private String pendingPlaylistId;
    /**
     * -1 means no track index was given, which playIndex turns into the playlist's current track.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    public AudioService() {
    }

    //////// Hand-over from the playlist managers (called on their worker threads)

    /**
     * A playlist manager loaded a saved playlist.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * A playlist manager expanded a playlist; it passes the expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist delivered) {
        // instance is read once; a service destroyed after this read still gets the post but
        // ignores it below.
        final AudioService service = instance;
        if (service == null || delivered == null) {
            return;
        }
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because the service may have been destroyed or
                // replaced between the post and the run.
                if (instance == service) {
                    service.playlistDelivered(delivered);
                }
            }
        });
    }

    /**
     * Runs on the main thread for every list a manager hands over. A waiting PLAY request for
     * that list id is served first; otherwise a loaded or expanded list that matches ours
     * replaces it (keeping the current track), and with auto-play on a stopped player starts it.
     */
    private void playlistDelivered(Playlist delivered) {
        // An empty list is never taken, so it can neither replace a playable list nor serve a
        // waiting request.
        if (delivered.size() == 0) {
            return;
        }
        // Example: a PLAY with PLAYLIST_ID "p2" and TRACK_INDEX 3 arrives while "p1" is held, so
        // it waits. When a list with id "p2" arrives, that list becomes the playlist and track 3
        // starts from the beginning (restart).
        if (pendingPlaylistId != null && pendingPlaylistId.equals(delivered.id)) {
            int index = pendingTrackIndex;
            String title = pendingTitle;
            clearPendingRequest();
            setPlaylist(delivered);
            playIndex(index, title, true);
            return;
        }
        // A matching list replaces ours through setPlaylist, which keeps the loaded track current;
        // the player itself is left running.
        if (playlist != null && playlist != delivered && playlist.matches(delivered)) {
            setPlaylist(delivered);
        }
        // Auto-play is used up by the first list it starts. A player that is playing or paused
        // keeps going and leaves the flag set.
        if (autoPlay && state == PlaybackState.Stopped
                && (playlist == null || playlist.matches(delivered))) {
            autoPlay = false;
            setPlaylist(delivered);
            playIndex(delivered.getCurrentIndex(), null, true);
        }
    }

    //////// Service life cycle

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set last, once the broadcast manager exists, so hand-overs never reach a half-built
        // service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only an explicit PLAYER_TYPE changes playerType; a bind without it keeps the last value.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        // A null intent, or one without an action, does nothing.
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Clears a waiting PLAY, so a list that arrives later does not start playing after the
            // user stopped.
            clearPendingRequest();
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Playlist.next and previous move the playlist and return the new index; moveTo
                // only acts on that index.
                moveTo(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                moveTo(playlist.previous());
            }
        }
        // START only creates the service; binding does the rest.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Pending hand-over posts are dropped before the player is released, so none of them runs
        // on a destroyed service.
        mainHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    //////// Actions

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /**
     * PLAY: plays TRACK_INDEX of the current playlist (the playlist's current track when the
     * index is missing or invalid). With a PLAYLIST_ID the service does not hold, the request
     * waits for that list and its PLAYLIST_LOAD_INTENT is sent to have it loaded.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without PLAYLIST_ID, or one naming the list already held, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = title;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, the request still waits for that list id to be delivered some
            // other way.
            if (loadIntent != null) {
                try {
                    // The list arrives later through onPlaylistLoaded or onPlaylistExpanded, so
                    // this path returns without playing.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    clearPendingRequest();
                    fail("Unable to load the playlist " + playlistId);
                }
            }
            return;
        }
        // A direct PLAY cancels any earlier request still waiting for its list.
        clearPendingRequest();
        playIndex(index, title, false);
    }

    private void clearPendingRequest() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
    }

    /**
     * Plays the given track of the playlist. Unless restart is set, a request for the track
     * already loaded resumes it when paused and leaves it alone when playing or preparing.
     *
     * @param fallbackTitle now-playing text when the item has no title (may be null)
     */
    private void playIndex(int index, String fallbackTitle, boolean restart) {
        Playlist list = playlist;
        if (list == null) {
            fail("No playlist to play");
            return;
        }
        // Fallbacks for a bad index are the playlist's current index, then next(MANUAL), which may
        // move the playlist. Example: index -1 with current index 2 plays track 2.
        if (!list.isValidIndex(index)) {
            index = list.getCurrentIndex();
            if (!list.isValidIndex(index)) {
                index = list.next(Playlist.AdvanceReason.MANUAL);
            }
            if (!list.isValidIndex(index)) {
                fail("No track to play");
                return;
            }
        }
        AudioItem item = list.getItem(index);
        if (item == null) {
            fail("No track to play");
            return;
        }
        // The playlist follows the request before anything else, so the broadcasts below report
        // this track.
        list.setCurrentIndex(index);
        // Without restart, the track already loaded is not reopened: Paused resumes, Preparing
        // drops a pending pause, and Playing is left alone.
        if (!restart && player != null && index == currentIndex && currentItem != null
                && currentItem.isSameAs(item)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state == PlaybackState.Preparing) {
                pauseWhenPrepared = false;
                return;
            }
            if (state == PlaybackState.Playing) {
                return;
            }
        }

        // Compared before currentIndex is replaced, so restarting the same index sends no
        // TRACK_CHANGED.
        boolean trackChanged = index != currentIndex;
        // The old player is released before the new one is made, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        pauseWhenPrepared = false;
        currentItem = item;
        currentIndex = index;
        // The now-playing text is the item's title, else the caller's fallback title, else the
        // bare address.
        if (item.title != null && item.title.length() > 0) {
            nowPlayingText = item.title;
        } else if (fallbackTitle != null && fallbackTitle.length() > 0) {
            nowPlayingText = fallbackTitle;
        } else {
            nowPlayingText = (item.uri != null) ? item.uri : "";
        }

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        // setAudioAttributes is available from Android 5 on; older releases set the stream type
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        } else {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            openDataSource(mp, list, item);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "unable to open " + item.uri, e);
            fail("Unable to play " + nowPlayingText
                    + ((e.getMessage() != null) ? ": " + e.getMessage() : ""));
            return;
        }
        // Broadcast order is TRACK_CHANGED, then the Preparing state, then the now-playing text.
        if (trackChanged) {
            sendTrackChanged();
        }
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        try {
            // prepareAsync returns at once; onPrepared or onError follows on the main thread, the
            // thread that created the player.
            mp.prepareAsync();
        } catch (RuntimeException e) {
            Log.w(TAG, "unable to prepare " + item.uri, e);
            fail("Unable to play " + nowPlayingText);
        }
    }

    /**
     * Asset tracks come from the playlist's asset folder; url and stream tracks are read from
     * their address.
     */
    private void openDataSource(MediaPlayer mp, Playlist list, AudioItem item) throws IOException {
        if (item.uri == null || item.uri.length() == 0) {
            throw new IOException("the track has no address");
        }
        // A null type is opened as an asset, the same default AudioItem uses.
        AudioItem.Type type = (item.type != null) ? item.type : AudioItem.Type.ASSET;
        switch (type) {
            case URL:
            case STREAM:
                mp.setDataSource(item.uri);
                break;
            case PLAYLIST:
                throw new IOException("a playlist entry is not a track");
            case ASSET:
            default: {
                String folder = list.folder;
                // Example: folder "rock" and uri "track1.wav" open the asset "rock/track1.wav";
                // without a folder, the uri itself is the asset path.
                String path = (folder != null && folder.length() > 0)
                        ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor may be closed as soon as setDataSource returns, because the
                    // player keeps its own reference.
                    afd.close();
                }
                break;
            }
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        currentIndex = -1;
        pauseWhenPrepared = false;
        // Broadcasts only when the state really changes, so a repeated STOP sends nothing.
        if (state != PlaybackState.Stopped) {
            nowPlayingText = "";
            setState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
    }

    /**
     * NEXT and PREV: the playlist has already moved to newIndex. A playing, paused or preparing
     * player plays the new track; a stopped one only selects it.
     */
    private void moveTo(int newIndex) {
        if (playlist == null || !playlist.isValidIndex(newIndex)) {
            return;
        }
        // A stopped player only reports the new selection; the next PLAY without an index plays
        // it.
        if (state == PlaybackState.Stopped) {
            sendTrackChanged();
        } else {
            playIndex(newIndex, null, true);
        }
    }

    /**
     * Stops and reports the message with an ERROR broadcast (after the state broadcasts, so the
     * screens show the message last).
     */
    private void fail(String message) {
        Log.w(TAG, message);
        releasePlayer();
        currentItem = null;
        currentIndex = -1;
        pauseWhenPrepared = false;
        nowPlayingText = "";
        // Unlike stop, this always broadcasts Stopped, even when the player was already stopped.
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        player = null;
        // Listeners are detached first, so the old player can no longer call back. reset may throw
        // in some states and is only logged, while release always runs.
        if (mp != null) {
            mp.setOnPreparedListener(null);
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
            try {
                mp.reset();
            } catch (RuntimeException e) {
                Log.w(TAG, "reset failed", e);
            }
            mp.release();
        }
    }

    //////// MediaPlayer callbacks

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored; onCompletion and
        // onError check the same way.
        if (mp != player) {
            return;
        }
        // The seek comes before start, so playback begins at the position seekTo kept during
        // preparing. The position is cleared either way, so it applies to one track only.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // An empty playlist reference counts as the end. The code treats -1 from next(TRACK_ENDED)
        // as nothing left, which stops and clears the track.
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next == -1) {
            stop();
        } else {
            playIndex(next, null, true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("Unable to play " + nowPlayingText + " (error " + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards; errors from an old player are swallowed too.
        return true;
    }

    //////// State and broadcasts

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // The state is copied into the playlist, so code reading the list sees the same state
            // as the service.
            list.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        // Reports the playlist's current index rather than currentIndex, so a NEXT or PREV while
        // stopped reports the new selection.
        intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    //////// Members the screens use

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the given list the one the service plays from. When it describes the same playlist
     * as the one held (same id), the track being played stays current in it (found by uri).
     * A track that is playing keeps playing either way.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        // Handing over the list already held changes no indices.
        if (newPlaylist != null && newPlaylist != old) {
            AudioItem item = currentItem;
            if (old != null && item != null && newPlaylist.matches(old)) {
                // The loaded track is looked up by uri. Example: with "b.mp3" playing at index 1
                // and a matching new list that holds it at 3, index 3 becomes current. If the
                // track is missing, currentIndex becomes -1, so any later index counts as a new
                // track.
                int index = newPlaylist.indexOfUri(item.uri);
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                    currentIndex = index;
                } else {
                    currentIndex = -1;
                }
            } else if (item != null) {
                // The loaded track is not part of the new list's indexing.
                currentIndex = -1;
            }
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new list takes over the player's current state, because setState only writes to
            // the list held at that moment.
            newPlaylist.playerState = state;
        }
    }

    /**
     * @return the track loaded in the player, or the playlist's current track when stopped
     */
    public AudioItem getCurrentItem() {
        AudioItem item = currentItem;
        if (item != null) {
            return item;
        }
        Playlist list = playlist;
        return (list != null) ? list.getCurrentItem() : null;
    }

    /**
     * @return the length of the prepared track in milliseconds, -1 when none is prepared or the
     * length is unknown (live streams)
     */
    public int getDuration() {
        MediaPlayer mp = player;
        // The player is asked only while Playing or Paused; an IllegalStateException still maps to
        // -1.
        if (mp == null || !hasTrack()) {
            return -1;
        }
        try {
            int duration = mp.getDuration();
            return (duration >= 0) ? duration : -1;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * @return the playback position in milliseconds, -1 when no track is prepared
     */
    public int getPosition() {
        MediaPlayer mp = player;
        if (mp == null || !hasTrack()) {
            return -1;
        }
        try {
            return mp.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Seeks the prepared track and reports the position with POSITION_CHANGED. While preparing
     * the position is kept for the start; when stopped nothing happens.
     */
    public void seekTo(int millis) {
        if (hasTrack() && player != null) {
            player.seekTo(millis);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            // Carries the requested position, not one read back from the player.
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(intent);
        } else if (state == PlaybackState.Preparing) {
            startPosition = millis;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return true while a live stream is playing
     */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        // A paused stream does not count, since Playing is required as well.
        return state == PlaybackState.Playing && item != null && item.type != null
                && item.type.isLiveStream();
    }

    /**
     * @return true when a prepared track is playing or paused
     */
    public boolean hasTrack() {
        PlaybackState s = state;
        return s == PlaybackState.Playing || s == PlaybackState.Paused;
    }

    /**
     * @return the title of the track being played, "" when stopped
     */
    public String getNowPlayingText() {
        return (state == PlaybackState.Stopped) ? "" : nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // Without a playlist, or with no mode set, the mode reports OFF; SEQUENTIAL is the
        // matching default for shuffle below.
        return (list != null && list.repeatMode != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null && mode != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return (list != null && list.shuffleMode != null)
                ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * @param autoPlay when true, the next playlist a playlist manager hands over (one matching
     *                 the service's list, or any while the service has none) starts playing if
     *                 the player is stopped
     */
    public void setAutoPlay(boolean autoPlay) {
        // Read in playlistDelivered, which clears the flag once it has started a handed-over list.
        this.autoPlay = autoPlay;
    }
}
