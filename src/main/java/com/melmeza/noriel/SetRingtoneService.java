/*
 * Works through requests one at a time on the IntentService worker. onHandleIntent reads the item,
 * folder and type extras, then setSound picks the public folder for the type. setSound copies the
 * asset or downloads the URL there, replaces any MediaStore row for that path and makes the new
 * row the default. Every request ends in exactly one local broadcast that carries the type, so a
 * screen can tell which sound the result belongs to. copy owns closing the input stream and
 * removing a partial file, whichever source fed it.
 */
package com.melmeza.noriel;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (an asset under
 * the playlist folder, or a downloadable {@code url} track) is copied to the matching public
 * folder on external storage, registered in MediaStore and made the default for the
 * RingtoneManager type. The outcome is a local broadcast: {@link #BROADCAST_RINGTONE_SET}, or
 * {@link #BROADCAST_ERROR} with the reason in {@link #EXTRA_ERROR_MESSAGE}.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.melmeza.noriel.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.melmeza.noriel.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.melmeza.noriel.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.melmeza.noriel.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.melmeza.noriel.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.melmeza.noriel.SetRingtoneService.ERROR";

    /**
     * Connect limit of 15 s, and 30 s allowed between reads; a slow but steady transfer is not cut
     * off by either.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing type means the ringtone, and the same value is echoed on the result whether
        // the request succeeded or failed.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A missing item comes back null and is refused inside setSound, so it still produces
            // an error broadcast rather than no answer.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            // No data uri on the result: the screens' filters name only the actions and the
            // category, and an intent with data would match none of them.
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            // Any failure (bad request, storage, network, MediaStore or settings permission) is
            // reported with its reason.
            result = new Intent(BROADCAST_ERROR);
            // Some exceptions carry no message; toString then gives at least the exception's class
            // name.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track to the public folder for the type, registers it and makes it the default.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // The type is checked before anything else, so an unknown type such as
        // RingtoneManager.TYPE_ALL fails before any folder or file is touched.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid ringtone type: " + type);
        }
        // An empty uri counts the same as no track.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IllegalArgumentException("No track given");
        }
        // Only an asset or a downloadable URL track can be copied; an item that is neither is
        // refused before storage is touched.
        if (!item.isAsset() && !item.isDownloadable()) {
            throw new IllegalArgumentException("Not a single audio file: " + item.uri);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing folder is used as is; otherwise it is created with its parents, and a
        // failure aborts before any copy.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The name depends only on the uri, so the same track always lands on the same path and
        // overwrites an earlier copy there.
        File file = new File(dir, getFileName(item));
        if (item.isAsset()) {
            // An asset is opened under the playlist folder when one is given, e.g. folder "sounds"
            // and uri "bell.wav" open "sounds/bell.wav"; with no folder, the uri alone is the
            // asset path.
            String assetName = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            copy(getAssets().open(assetName), file);
        } else {
            download(item.uri, file);
        }

        // The absolute path is both the DATA column and the key used below to remove an older row.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Falls back to the file name when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // By now type is one of the three accepted values, so exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath can return null; the external audio table is then used.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        // A row left by an earlier copy of the same file is replaced rather than duplicated.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert gives null when the provider refuses the row, and that becomes an IOException so
        // the default is never pointed at a missing row.
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            throw new IOException("Unable to register " + path);
        }
        // Runs last because it needs the content uri of the row just inserted.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /**
     * Fetches a {@code url} track over HTTP into the given file.
     */
    private static void download(String address, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            int response = connection.getResponseCode();
            // Only a final 200 is accepted; any other code, including a redirect that was not
            // followed, becomes an IOException naming the code and the URL.
            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + response + " for " + address);
            }
            // copy closes the body stream; the finally then disconnects even when copy throws.
            copy(connection.getInputStream(), file);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes the stream to the file and closes it; a partial file is deleted on failure.
     */
    private static void copy(InputStream in, File file) throws IOException {
        // done stays false if opening, writing or closing the output throws, and the file is then
        // deleted below.
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // read may return fewer bytes than the 8192-byte buffer and returns -1 only at the
                // end, so exactly count bytes are written each round.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed inside the outer try, so a failed close also counts as not
                // done and removes the file.
                out.close();
            }
            done = true;
        } finally {
            // The input is closed even when the output file could not be opened at all.
            in.close();
            if (!done) {
                file.delete();
            }
        }
    }

    /**
     * @return the last path segment of the track's uri, reduced to safe file name characters
     */
    private static String getFileName(AudioItem item) {
        // Asset uris are relative paths taken as they are; for a URL track, getLastPathSegment
        // drops any query and decodes escapes, so a path ending "/a/Bell%20Song.mp3" gives "Bell
        // Song.mp3".
        String name = item.isAsset() ? item.uri : Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // Keeps the part after the last slash and turns every character other than ASCII letters,
        // digits, dot, underscore and hyphen into "_", e.g. "sounds/Bell Song!.mp3" becomes
        // "Bell_Song_.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name or one starting with a dot gets the prefix "sound", e.g. "" becomes
        // "sound" and ".wav" becomes "sound.wav", so the file is never nameless or hidden.
        return (name.length() == 0 || name.startsWith(".")) ? "sound" + name : name;
    }

    private static String getMimeType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "wav":
                return "audio/x-wav";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "m4a":
            case "aac":
                return "audio/mp4";
            case "flac":
                return "audio/flac";
            case "amr":
                return "audio/amr";
            case "mid":
            case "midi":
                return "audio/midi";
            // Any extension not listed gets the generic audio type.
            default:
                return "audio/*";
        }
    }
}
