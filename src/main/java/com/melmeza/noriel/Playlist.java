/*
 * Models a playlist whose rows are fixed at construction, plus a current index and a play order
 * used for navigation. PlaylistExpander turns resource or plain arrays into AudioItems, expanding
 * m3u and pls lists read from assets or http(s), and build() copies them into a Playlist;
 * PlaylistLoader writes that Playlist as timestamped JSON in internal storage and parses it back.
 * next and previous walk the identity order or, under SHUFFLE, shuffledOrder, made lazily by
 * shuffle. The static appContext, set by any call that takes a Context, lets an expander built
 * without one still open assets.
 */
package com.melmeza.noriel;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of {@link AudioItem}s with a current index, repeat and shuffle modes and some
 * metadata. The id (for example "Audio446203/playlist_871403_739462_446203") names the playlist;
 * the part before its last '/' is the asset folder of its asset tracks.
 *
 * The rows (the item order) never change. With {@link ShuffleMode#SHUFFLE}, {@link #next} and
 * {@link #previous} walk a separate shuffled play order made by {@link #shuffle()}.
 *
 * Built by {@link PlaylistExpander}; saved and read back as JSON in internal storage by
 * {@link PlaylistLoader}.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /** Why the player moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * The application context last handed to any Playlist API. A playlist manager builds its
     * expander with only an id and a title, so the expander reads assets through this.
     */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String author;
    public String description;
    public String image;
    public String info;
    public String language;
    public String version;
    public String location;
    public String genre;
    /** The asset folder: the part of the id before its last '/', or "" when there is none. */
    public String folder;
    /** Never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items;
    /**
     * -1 means no selection; any other value is a valid row because setCurrentIndex rejects the
     * rest.
     */
    private int currentIndex = -1;
    /** The shuffled play order (item indices), or null until {@link #shuffle()}. */
    private int[] shuffledOrder;
    /**
     * One Random per playlist, reused by every shuffle.
     */
    private final Random random = new Random();

    public Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folderOf(id);
        // The list is copied, so later changes to the caller's list never alter the rows.
        this.items = (items != null) ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
    }

    /**
     * The part of the id before its last '/': "Audio446203/playlist_1" gives "Audio446203".
     */
    static String folderOf(String id) {
        if (id == null) {
            return "";
        }
        int slash = id.lastIndexOf('/');
        // A slash at position 0 also gives "": "/list" has no folder, while "a/b/c" gives "a/b".
        return (slash > 0) ? id.substring(0, slash) : "";
    }

    /**
     * Keeps the application context of a caller for the expanders that are built without one.
     */
    static void rememberContext(Context context) {
        if (context != null) {
            Context application = context.getApplicationContext();
            // The application context is kept in the static field so no Activity is held by it;
            // the given context is kept only if it has none.
            appContext = (application != null) ? application : context;
        }
    }

    /**
     * The context remembered by {@link #rememberContext}, or null when no Playlist API has seen
     * one yet. A screen calls {@link #isExpandable} and builds an expander with its context
     * before it sends its manager an EXPAND, so a manager's expander always finds one.
     */
    static Context getAppContext() {
        return appContext;
    }

    /**
     * Whether this class logs its debug messages (adb shell setprop log.tag.Playlist DEBUG).
     */
    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * True when the playlist built from these arrays has a "playlist" entry with a file, that is,
     * when a playlist manager has to expand it.
     */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        rememberContext(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArray);
        String[] files = resources.getStringArray(filesArray);
        // Pairs beyond the shorter array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PLAYLIST
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 until a track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Selects the track at index; -1 clears the selection. Other invalid indices are ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Returns false for -1 even when nothing is selected, so -1 never matches.
        return currentIndex != -1 && index == currentIndex;
    }

    /** The uri of the track at index, or null when the index is not valid. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The first index holding the same track (same uri and type), or -1. */
    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSameAs(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The first index whose item has this uri, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The play order: item indices in the order next() walks them. The shuffled order under
     * SHUFFLE once there is one, otherwise the rows' order.
     */
    private int[] playOrder() {
        // An order made for a different item count is ignored and the row order used instead.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledOrder != null
                && shuffledOrder.length == items.size()) {
            return shuffledOrder;
        }
        // For three items this is {0, 1, 2}: the rows themselves.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * The play order next() and previous() walk; under SHUFFLE a first shuffled order is made
     * when there is none yet.
     */
    private int[] walkOrder() {
        // Unlike playOrder this creates the shuffled order, so only navigation, never a
        // comparison, makes one.
        if (shuffleMode == ShuffleMode.SHUFFLE
                && (shuffledOrder == null || shuffledOrder.length != items.size())) {
            shuffle();
        }
        return playOrder();
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns the new current index, or returns -1
     * (leaving the index unchanged) when playback should stop. Repeat ONE_TRACK with TRACK_ENDED
     * stays on the track; ALL_TRACKS wraps from the last track to the first; otherwise the last
     * track gives -1. With no current track it goes to the first in play order.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        int[] order = walkOrder();
        // -1 when nothing is selected, which next and previous both treat as "go to the first in
        // play order".
        int position = isValidIndex(currentIndex) ? positionOf(order, currentIndex) : -1;
        if (position == -1) {
            currentIndex = order[0];
        } else if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return currentIndex;
        } else if (position < order.length - 1) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns the new current index. At the first
     * track it wraps to the last only under ALL_TRACKS, otherwise it stays there. With no current
     * track it goes to the first in play order. -1 only for an empty playlist.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] order = walkOrder();
        int position = isValidIndex(currentIndex) ? positionOf(order, currentIndex) : -1;
        // With order {2, 0, 1} and track 0 current, previous selects track 2.
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else {
            // Covers both no selection and the first position without ALL_TRACKS; in the latter
            // order[0] is the current track, so it stays.
            currentIndex = order[0];
        }
        return currentIndex;
    }

    /**
     * Makes a new random play order that starts at the current track. The rows keep their order.
     */
    public void shuffle() {
        // Every row except the current one is shuffled; with no selection all rows are.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int[] order = new int[items.size()];
        int position = 0;
        // The current track goes first, so a shuffle never moves away from what is playing: with
        // four rows and track 2 current, the rest {0, 1, 3} might shuffle to {3, 0, 1}, giving {2,
        // 3, 0, 1}.
        if (isValidIndex(currentIndex)) {
            order[position++] = currentIndex;
        }
        for (Integer index : rest) {
            order[position++] = index;
        }
        // The order is stored under any shuffle mode but only used while shuffleMode is SHUFFLE.
        shuffledOrder = order;
    }

    /**
     * True when both play the same tracks (by uri) in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // playOrder, not walkOrder, so comparing never creates a shuffle; a SHUFFLE playlist
        // without an order compares in row order.
        int[] ours = playOrder();
        int[] theirs = other.playOrder();
        if (ours.length != theirs.length) {
            return false;
        }
        for (int i = 0; i < ours.length; i++) {
            String uri = items.get(ours[i]).uri;
            String otherUri = other.items.get(theirs[i]).uri;
            // Null-safe uri comparison: two null uris count as equal.
            if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist: the same id. False for null. */
    public boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * The same id and the same item uris in the same order.
     */
    public boolean contentEquals(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Compares the rows in row order, ignoring shuffle order, current index and modes.
        if (!matches(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            String otherUri = other.items.get(i).uri;
            if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a Playlist from resource arrays or plain track arrays, expanding "playlist" entries
     * (.m3u or .pls files, from the assets under the playlist folder or from an http(s) URL) into
     * their tracks in place.
     *
     * A playlist manager runs {@link #addTracks} on its worker thread; it can {@link #cancel()}
     * from another thread, which stops the expansion between entries. Built from
     * {@link #fromResources} alone (on a screen's main thread), "playlist" entries are left out:
     * no file or network is read there.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        /** The playlist id, for example "Audio446203/playlist_871403_739462_446203". */
        public String name;
        public String activityClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String author;
        public String description;
        public String image;
        public String info;
        public String language;
        public String version;
        public String location;
        public String genre;

        /**
         * Replaced wholly by each fromResources or addTracks call.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Null when built with only an id and a title; readAsset then falls back to the remembered
         * application context.
         */
        private Context context;
        /**
         * Volatile because cancel can be called from another thread while addTracks runs.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            this.context = context;
            rememberContext(context);
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /**
         * Takes the tracks from four string-array resources (files, titles, descriptions, types).
         * "playlist" entries are not expanded here; {@link #addTracks} does that.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            this.context = context;
            rememberContext(context);
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = AudioItem.Type.fromString(at(types, i));
                // Playlist entries are dropped here, so nothing is read from files or the network
                // on the calling thread.
                if (type != AudioItem.Type.PLAYLIST) {
                    tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), type));
                }
            }
            return this;
        }

        /**
         * Sets the tracks from the arrays, expanding each "playlist" entry into the tracks of its
         * list. A list that cannot be read fails the expansion ({@link #build()} then returns
         * null); a cancel stops it before the next entry.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // A cancel before the start leaves the tracks untouched and the state CANCELLED.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            tracks.clear();
            int count = (files != null) ? files.length : 0;
            for (int i = 0; i < count; i++) {
                // The cancel is only seen between entries; a list being read runs on until its
                // read ends or times out.
                if (isCancelled()) {
                    return this;
                }
                String file = files[i];
                AudioItem.Type type = AudioItem.Type.fromString(at(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        tracks.addAll(expandList(file, at(descriptions, i)));
                    } catch (IOException e) {
                        Log.w(TAG, "Cannot expand playlist " + file, e);
                        // A failure after a cancel keeps CANCELLED, so build still returns a
                        // playlist with the tracks gathered so far.
                        if (!isCancelled()) {
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                        // The tracks added before the failing entry stay, but build returns null
                        // because the state is FAILED.
                        return this;
                    }
                } else {
                    tracks.add(new AudioItem(at(titles, i), file, at(descriptions, i), type));
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * A new Playlist with the tracks, modes and metadata; null when the expansion failed.
         */
        public Playlist build() {
            // Only FAILED gives null; a pending, running or cancelled expander still builds from
            // whatever tracks it has.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(name, title, tracks);
            // Null modes fall back to the Playlist defaults so a built playlist never has a null
            // mode.
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.author = author;
            playlist.description = description;
            playlist.image = image;
            playlist.info = info;
            playlist.language = language;
            playlist.version = version;
            playlist.location = location;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** True until addTracks starts. */
        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /** True while addTracks runs. */
        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private static String at(String[] array, int index) {
            // A null or too short array gives null, so a missing title, description or type stays
            // null for AudioItem and Type.fromString.
            return (array != null && index < array.length) ? array[index] : null;
        }

        private static boolean isWebAddress(String location) {
            String lower = location.toLowerCase(Locale.US);
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        /**
         * Reads the list file (an asset under the playlist folder, or an http(s) URL) and returns
         * its tracks, each with the playlist entry's description.
         */
        private List<AudioItem> expandList(String file, String entryDescription) throws IOException {
            if (file == null || file.length() == 0) {
                throw new IOException("Playlist entry without a file");
            }
            String text = isWebAddress(file) ? readUrl(file) : readAsset(file);
            String path = file.toLowerCase(Locale.US);
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            boolean pls = path.endsWith(".pls") || text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            return pls ? parsePls(text, entryDescription) : parseM3u(text, entryDescription);
        }

        private String readAsset(String file) throws IOException {
            Context assetContext = (context != null) ? context : getAppContext();
            if (assetContext == null) {
                throw new IOException("No context to read asset " + file);
            }
            String folder = folderOf(name);
            // With the name "Audio446203/playlist_1" and the file "list.m3u" the asset opened is
            // "Audio446203/list.m3u"; without a folder the file name is used as is.
            String assetPath = folder.length() > 0 ? folder + "/" + file : file;
            AssetManager assets = assetContext.getAssets();
            InputStream in = assets.open(assetPath);
            try {
                return readText(in);
            } finally {
                in.close();
            }
        }

        private String readUrl(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int response = connection.getResponseCode();
                // Any status outside 200 to 299 fails the expansion with the status in the
                // message.
                if (response < 200 || response > 299) {
                    throw new IOException("HTTP " + response + " for " + address);
                }
                InputStream in = connection.getInputStream();
                try {
                    return readText(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever encoding the list declares.
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        }

        private AudioItem entryTrack(String entry, String entryTitle, String entryDescription) {
            AudioItem.Type type = isWebAddress(entry) ? AudioItem.Type.URL : AudioItem.Type.ASSET;
            String trackTitle = entryTitle;
            if (trackTitle == null || trackTitle.length() == 0) {
                String plain = entry;
                int end = plain.indexOf('?');
                if (end >= 0) {
                    plain = plain.substring(0, end);
                }
                trackTitle = plain.substring(plain.lastIndexOf('/') + 1);
            }
            return new AudioItem(trackTitle, entry, entryDescription, type);
        }

        /**
         * m3u: "#EXTINF:secs,title" gives the next entry's title; other '#' lines are skipped.
         */
        private List<AudioItem> parseM3u(String text, String entryDescription) {
            List<AudioItem> result = new ArrayList<AudioItem>();
            String pendingTitle = null;
            // Splits on CRLF, CR or LF, so lists written on any platform give the same lines.
            for (String rawLine : text.split("\r\n|\r|\n")) {
                String line = rawLine.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#")) {
                    // Matched without regard to case: "#extinf:123,My Song" gives "My Song"; an
                    // EXTINF line without a comma clears the pending title.
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int comma = line.indexOf(',');
                        pendingTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }
                result.add(entryTrack(line, pendingTitle, entryDescription));
                // A title applies only to the entry right after it.
                pendingTitle = null;
            }
            return result;
        }

        /**
         * pls: "FileN=" and "TitleN=" pairs, in the order of N.
         */
        private List<AudioItem> parsePls(String text, String entryDescription) {
            TreeMap<Integer, String> files = new TreeMap<Integer, String>();
            TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
            for (String rawLine : text.split("\r\n|\r|\n")) {
                String line = rawLine.trim();
                int equals = line.indexOf('=');
                // Skips lines without '=' and lines whose key would be empty.
                if (equals <= 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                TreeMap<Integer, String> target;
                String number;
                // "File1=a.mp3" gives the key "file1" and the number "1"; keys such as
                // "NumberOfEntries" fall through to continue.
                if (key.startsWith("file")) {
                    target = files;
                    number = key.substring(4);
                } else if (key.startsWith("title")) {
                    target = titles;
                    number = key.substring(5);
                } else {
                    continue;
                }
                try {
                    // An unnumbered key like "Title=" fails to parse and is skipped; a repeated
                    // number keeps its last value.
                    target.put(Integer.parseInt(number), value);
                } catch (NumberFormatException e) {
                    // not a numbered entry
                }
            }
            List<AudioItem> result = new ArrayList<AudioItem>();
            // TreeMap walks the numbers in ascending order, so File10 comes after File2; a title
            // without a matching file is ignored.
            for (Map.Entry<Integer, String> entry : files.entrySet()) {
                // An empty FileN value adds no track.
                if (entry.getValue().length() > 0) {
                    result.add(entryTrack(entry.getValue(), titles.get(entry.getKey()), entryDescription));
                }
            }
            return result;
        }
    }

    /**
     * Reads and writes a Playlist as a JSON file in internal storage. {@link #load} reads the
     * file and its timestamp (the time it was written); {@link #getPlaylist} then gives the
     * Playlist. A playlist manager may set {@link #state} to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** When the file was written (milliseconds since the epoch); 0 until load or write. */
        public long timestamp;
        /**
         * Volatile because a manager may cancel from another thread while load or write runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        private Playlist playlist;
        /**
         * Kept from load until getPlaylist parses it, then cached as the playlist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, an
         * unreadable or broken one IOException. Does nothing once cancelled.
         */
        public void load(Context context, String fileName) throws IOException {
            rememberContext(context);
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                String text;
                // A missing file surfaces as FileNotFoundException because failed() passes
                // IOExceptions through unchanged.
                InputStream in = context.openFileInput(fileName);
                try {
                    text = PlaylistExpander.readText(in);
                } finally {
                    in.close();
                }
                JSONObject object = new JSONObject(text);
                // A file without a timestamp throws JSONException and is reported as broken.
                long written = object.getLong("timestamp");
                // A cancel arriving during the read discards the result: json and timestamp keep
                // their old values.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = object;
                timestamp = written;
                // Drops any earlier playlist so the next getPlaylist parses the newly read JSON.
                playlist = null;
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                throw failed(e, "Broken playlist file " + fileName);
            }
        }

        /**
         * The Playlist read by {@link #load} (or given to the constructor); null when nothing
         * was read.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            rememberContext(context);
            // Parses once; later calls return the cached Playlist until another load clears it.
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    state = LoaderState.FAILED;
                    throw new IOException("Broken playlist in file", e);
                } catch (IllegalArgumentException e) {
                    state = LoaderState.FAILED;
                    throw new IOException("Broken playlist in file", e);
                }
            }
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the current time, to the file (replacing it whole).
         */
        public void write(Context context, String fileName) throws IOException {
            rememberContext(context);
            // Writing with nothing to write fails the loader before the file is touched.
            if (playlist == null) {
                state = LoaderState.FAILED;
                throw new IOException("No playlist to write");
            }
            state = LoaderState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                byte[] data = toJson(playlist, now).toString().getBytes(Charset.forName("UTF-8"));
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // The timestamp changes only after the write succeeds, and matches the one stored
                // in the file.
                timestamp = now;
                // A cancel during the write keeps CANCELLED even though the file was written.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.DONE;
                }
            } catch (IOException | JSONException e) {
                throw failed(e, "Cannot write playlist " + fileName);
            }
        }

        /**
         * Marks the loader failed (unless cancelled) and gives the error as an IOException.
         */
        private IOException failed(Exception e, String message) {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
            // An IOException keeps its own type and message; a JSONException is wrapped with the
            // given message.
            return (e instanceof IOException) ? (IOException) e : new IOException(message, e);
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject object = new JSONObject();
            // org.json omits keys whose value is null, which is why reading treats a missing key
            // as null.
            object.put("timestamp", timestamp);
            object.put("id", playlist.id);
            object.put("title", playlist.title);
            object.put("author", playlist.author);
            object.put("description", playlist.description);
            object.put("image", playlist.image);
            object.put("info", playlist.info);
            object.put("language", playlist.language);
            object.put("version", playlist.version);
            object.put("location", playlist.location);
            object.put("genre", playlist.genre);
            object.put("repeatMode", playlist.repeatMode.name());
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("playerState", playlist.playerState.name());
            object.put("currentIndex", playlist.currentIndex);
            // The shuffled order is saved only when one exists; the playlist's modes and state are
            // saved by enum name.
            if (playlist.shuffledOrder != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.shuffledOrder) {
                    order.put(index);
                }
                object.put("shuffledOrder", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("uri", item.uri);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            object.put("items", items);
            return object;
        }

        /** A missing (never written because null) string is null. */
        private static String text(JSONObject object, String key) throws JSONException {
            return (object.has(key) && !object.isNull(key)) ? object.getString(key) : null;
        }

        private static Playlist fromJson(JSONObject object) throws JSONException {
            JSONArray array = object.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "title"), text(entry, "uri"),
                        text(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(object, "id"), text(object, "title"), items);
            playlist.author = text(object, "author");
            playlist.description = text(object, "description");
            playlist.image = text(object, "image");
            playlist.info = text(object, "info");
            playlist.language = text(object, "language");
            playlist.version = text(object, "version");
            playlist.location = text(object, "location");
            playlist.genre = text(object, "genre");
            playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(object.getString("playerState"));
            // setCurrentIndex ignores an index outside the rows, so a saved index too large for
            // the items leaves -1.
            playlist.setCurrentIndex(object.optInt("currentIndex", -1));
            JSONArray order = object.optJSONArray("shuffledOrder");
            // A saved order is restored only when its length matches the item count; otherwise it
            // stays null and walkOrder makes a new one under SHUFFLE.
            if (order != null && order.length() == items.size()) {
                int[] shuffled = new int[order.length()];
                for (int i = 0; i < shuffled.length; i++) {
                    shuffled[i] = order.getInt(i);
                }
                playlist.shuffledOrder = shuffled;
            }
            return playlist;
        }
    }
}
