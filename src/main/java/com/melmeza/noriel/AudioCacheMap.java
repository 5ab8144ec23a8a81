/*
 * Keeps one cache entry per track address (state, file name, extension, downloaded flag, item
 * count) in an insertion-ordered map guarded by the object's monitor, and moves the map to and
 * from JSON in the app's private storage. Setters create entries on demand and tell statusListener
 * about a change only after the monitor is released. File names come from makeFileName, which
 * hashes the key and appends the extension, and getPath joins that name to the shared static
 * folder, so setDirectory has to run before any path is built. readFile and writeFile share
 * FILE_LOCK, so a read and a write of cache files never overlap.
 */
package com.melmeza.noriel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache entries by address (the track's URI): cache state, file name and extension,
 * downloaded flag and item count. All cached files live in one folder, the cache directory
 * (see setDirectory). The methods are synchronized, since the screens update the map from
 * background tasks and the saver writes it from its worker thread.
 *
 * <p>File form (a private file of the app, written by AudioCacheSaver and AudioCacheUpdater and
 * read by AudioCacheLoader and AudioCacheUpdater), UTF-8 JSON:</p>
 * <pre>
 * {"items":[{"key":"http://host/a.mp3","fileName":"0cc1...e9.mp3",
 *   "extension":".mp3","state":"DOWNLOADED","downloaded":true,"itemCount":0}, ...]}
 * </pre>
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean isOk);
    }

    /**
     * getFileExtension returns this when the address yields no usable extension; like every stored
     * extension, it keeps its leading dot.
     */
    static final String DEFAULT_EXTENSION = ".mp3";
    static final String DIRECTORY_NAME = "audio_cache";

    /** Placeholder map for "no map yet"; AudioCacheService replaces it in onCreate. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Serializes reads and writes of cache files between the saver, loader and updater. */
    private static final Object FILE_LOCK = new Object();
    /**
     * One fixed encoding for the file contents and for the key bytes that are hashed, so names and
     * files come out the same whatever the device's default charset is.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The cache folder, shared by every map. AudioCacheService sets it from its context in
     * onCreate.
     */
    private static volatile String directory;

    /**
     * Each listener may be swapped or cleared from another thread while the map is in use;
     * notifyStatus reads statusListener once. Maps built by fromJson have both listeners null.
     */
    public volatile CacheBinding.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Keyed by address and guarded by this map's monitor. The insertion order is the order toJson
     * writes, and putting an existing key again keeps that key's old position.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Points every map at the folder "audio_cache" in the app's private files directory.
     */
    public static void setDirectory(Context context) {
        // A null context leaves the folder unchanged, so an earlier setting stays in force.
        if (context != null) {
            directory = new File(context.getFilesDir(), DIRECTORY_NAME).getAbsolutePath();
        }
    }

    /**
     * The cache folder (not created here; the downloader's caller creates it).
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Full path of the key's cached file: the cache folder plus the entry's file name. A key
     * without a file name yet gets the name it would be downloaded under.
     */
    public synchronized String getPath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        String fileName;
        if ((item != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
            fileName = item.fileName;
        }
        else {
            String extension = ((item != null) && (item.fileExtension != null) &&
                    (item.fileExtension.length() > 0)) ? item.fileExtension : getFileExtension(key);
            fileName = makeFileName(key, extension);
        }
        return getDirectory() + "/" + fileName;
    }

    /**
     * The extension of the last segment of the URL's path, with its dot and in lower case, e.g.
     * ".ogg" for "http://host/music/song.OGG?x=1". A path without a usable extension gives
     * ".mp3".
     */
    public String getFileExtension(String uri) {
        if (uri != null) {
            String path;
            try {
                // URI.getPath returns the decoded path without query or fragment. It is null for
                // an opaque address, and that case ends in the default below.
                path = new URI(uri).getPath();
            } catch (Exception e) {
                // The address is not a valid URI (it may hold a space, for example), so the query
                // and then the fragment are cut off by hand.
                path = uri;
                int cut = path.indexOf('?');
                if (cut >= 0) {
                    path = path.substring(0, cut);
                }
                cut = path.indexOf('#');
                if (cut >= 0) {
                    path = path.substring(0, cut);
                }
            }
            if (path != null) {
                // lastIndexOf returns -1 for a path without a slash, so the whole path is then
                // taken as the name.
                String name = path.substring(path.lastIndexOf('/') + 1);
                int dot = name.lastIndexOf('.');
                // A dot in the last position (for example "song.") leaves no extension, so the
                // default is used.
                if ((dot >= 0) && (dot < name.length() - 1)) {
                    String extension = name.substring(dot + 1);
                    // Only one to five letters or digits count, so "clip.mpeg4x" or "a.b-c" gets
                    // ".mp3". Locale.US keeps the lower-casing independent of the device language.
                    if ((extension.length() <= 5) && extension.matches("[A-Za-z0-9]+")) {
                        return "." + extension.toLowerCase(java.util.Locale.US);
                    }
                }
            }
        }
        return DEFAULT_EXTENSION;
    }

    /**
     * Stores the extension for the key and names its file after the key: a hash of the key
     * followed by the extension.
     */
    public synchronized void setFileExtension(String key, String extension) {
        if (key == null) {
            return;
        }
        // A null extension is stored as empty, so the file name becomes the bare hash.
        if (extension == null) {
            extension = "";
        }
        CacheItem item = getOrCreate(key);
        item.fileExtension = extension;
        // This replaces any name set before, including one set by setFileName.
        item.fileName = makeFileName(key, extension);
    }

    /**
     * Sets the name of the key's file inside the cache folder.
     */
    public synchronized void setFileName(String key, String fileName) {
        if (key == null) {
            return;
        }
        CacheItem item = getOrCreate(key);
        item.fileName = (fileName != null) ? fileName : "";
        // The extension is everything from the last dot on, dot included: "abc.mp3" gives ".mp3",
        // and a name without a dot gives an empty extension.
        int dot = item.fileName.lastIndexOf('.');
        item.fileExtension = (dot >= 0) ? item.fileName.substring(dot) : "";
    }

    /**
     * A snapshot of the key's entry, or CacheItem.empty() when the key is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return (key != null) && items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Null and unknown keys both give NONE, so callers need no hasItem check first.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the key's state (adding the key when it is new) and tells the status listener when the
     * entry changed.
     */
    public void setState(String key, CacheItem.CacheState state) {
        if ((key == null) || (state == null)) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            // changed is decided before getOrCreate runs, so a new key always counts as a change,
            // even when its default state equals the one given.
            changed = (item == null) || (item.state != state);
            if (item == null) {
                item = getOrCreate(key);
            }
            item.state = state;
        }
        // The listener is called after the monitor is released, so other threads using the map are
        // not blocked while it runs.
        if (changed) {
            notifyStatus(key, state);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.downloaded;
    }

    /**
     * Marks the key's file downloaded or not (adding the key when it is new). A downloaded entry
     * without a file name gets the name its file is downloaded under. The status listener is told
     * when the entry changed, with the entry's current state, so the change counts as unsaved.
     */
    public void setDownloaded(String key, boolean downloaded) {
        if (key == null) {
            return;
        }
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(key);
            changed = (item == null) || (item.downloaded != downloaded);
            if (item == null) {
                item = getOrCreate(key);
            }
            item.downloaded = downloaded;
            // Only an empty name is filled in, so a name set earlier by setFileName (as
            // AudioCacheUpdater does) survives. Clearing the flag leaves the name in place.
            if (downloaded && ((item.fileName == null) || (item.fileName.length() == 0))) {
                if ((item.fileExtension == null) || (item.fileExtension.length() == 0)) {
                    item.fileExtension = getFileExtension(key);
                }
                item.fileName = makeFileName(key, item.fileExtension);
            }
            // The state is read inside the monitor, so the listener gets the value that belongs to
            // this change.
            state = item.state;
        }
        if (changed) {
            notifyStatus(key, state);
        }
    }

    /**
     * Sets the key's item count (adding the key when it is new); the listener is told of a change.
     */
    public void setItemCount(String key, int itemCount) {
        if (key == null) {
            return;
        }
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(key);
            changed = (item == null) || (item.itemCount != itemCount);
            if (item == null) {
                item = getOrCreate(key);
            }
            item.itemCount = itemCount;
            state = item.state;
        }
        if (changed) {
            notifyStatus(key, state);
        }
    }

    /**
     * Adds copies of the other map's entries; where both hold a key, the other map's entry (the
     * one in use, newer than this loaded one) wins.
     */
    public void merge(AudioCacheMap other) {
        // A null map or the map itself leaves everything unchanged.
        if ((other == null) || (other == this)) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries;
        // Copies are taken under the other map's monitor and stored under this one's in a second
        // step. The two monitors are never held together, so two maps merging into each other
        // cannot lock each other out.
        synchronized (other) {
            entries = new ArrayList<>(other.items.size());
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new java.util.AbstractMap.SimpleEntry<>(
                        entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // put replaces whole entries: a key held by both maps ends up with the other map's
                // values and keeps its position in this map's order. No listener is told about
                // merged entries.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- file form

    /**
     * The map in its file form.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            // Null names and extensions are written as empty strings and read back as empty, so a
            // save and a load turn null into "".
            object.put("fileName", (item.fileName != null) ? item.fileName : "");
            object.put("extension", (item.fileExtension != null) ? item.fileExtension : "");
            object.put("state", item.state.name());
            object.put("downloaded", item.downloaded);
            object.put("itemCount", item.itemCount);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        return root;
    }

    /**
     * A new map (without listeners) holding the entries of the file form.
     */
    public static AudioCacheMap fromJson(JSONObject root) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        // getJSONArray and getString throw when "items" or an entry's "key" is missing, and
        // readFile turns that into an IOException. The optional fields fall back to "", false and
        // 0.
        JSONArray array = root.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String key = object.getString("key");
            CacheItem item = new CacheItem();
            item.fileName = object.optString("fileName", "");
            item.fileExtension = object.optString("extension", "");
            item.state = CacheItem.CacheState.fromName(object.optString("state", null));
            item.downloaded = object.optBoolean("downloaded", false);
            item.itemCount = object.optInt("itemCount", 0);
            // A key listed twice keeps the values of its later entry, at the position of its
            // first.
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Reads the app's private file of that name.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read or is not a cache file
     */
    public static AudioCacheMap readFile(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        byte[] bytes;
        // Only the reading itself is done under FILE_LOCK, so it cannot interleave with writeFile
        // writing the same file. Parsing happens after the lock is released.
        synchronized (FILE_LOCK) {
            // Throws FileNotFoundException when the file is absent; AudioCacheUpdater treats that
            // case as an empty map.
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                bytes = out.toByteArray();
            } finally {
                in.close();
            }
        }
        try {
            // The whole file is decoded as UTF-8 in one step, matching writeFile's encoding.
            return fromJson(new JSONObject(new String(bytes, UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
    }

    /**
     * Writes this map to the app's private file of that name.
     */
    public void writeFile(Context context, String filename) throws IOException {
        byte[] bytes;
        try {
            // The JSON is built under the map's monitor before FILE_LOCK is taken. The two locks
            // are never nested, and the file is written from a finished snapshot.
            bytes = toJson().toString().getBytes(UTF_8);
        } catch (JSONException e) {
            throw new IOException("Unable to encode the audio cache", e);
        }
        synchronized (FILE_LOCK) {
            // MODE_PRIVATE replaces whatever the file held before.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private CacheItem getOrCreate(String key) {
        // Callers already hold the monitor. A new entry starts with CacheItem's defaults and goes
        // to the end of the order.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // Read once, so a listener cleared by another thread between the check and the call is
        // never called as null.
        CacheBinding.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * File name for a key: the hex SHA-1 of the key (safe in any file system, and the same for
     * the same address in every map) followed by the extension.
     */
    static String makeFileName(String key, String extension) {
        String base;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(((key != null) ? key : "").getBytes(UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte becomes two lower-case hex digits, high nibble first. Masking with 0xf
                // removes the sign extension, so byte -1 gives "ff". The 20 bytes of SHA-1 give 40
                // characters.
                builder.append(Character.forDigit((b >> 4) & 0xf, 16));
                builder.append(Character.forDigit(b & 0xf, 16));
            }
            base = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-1, the base falls back to the key's hashCode in hex, which is at most 8
            // digits long.
            base = Integer.toHexString((key != null) ? key.hashCode() : 0);
        }
        return base + ((extension != null) ? extension : "");
    }
}
