/*
 * Queues the download requests from start intents onto one worker thread and reports each step by
 * local broadcast. The main thread owns the downloads list: onStartCommand adds to it and flags
 * cancellations, and each Download posts its own removal back to the main thread when it ends,
 * after which stopIfIdle stops the service once nothing is left. The per-download cancelled flag
 * is the only state both threads touch; the worker checks it before starting and before every
 * read, and its finally block turns it into a CANCELLED broadcast unless DOWNLOADED or ERROR was
 * already sent.
 */
package com.melmeza.noriel;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that downloads one file per start request, one after the other on a worker
 * thread: FROM_URI is fetched (with ACCEPT_HEADER as the Accept header) into TO_PATH. Each step
 * is reported as a local broadcast that carries the request's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...): DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 *
 * <p>The CANCEL action is handled on the main thread in onStartCommand while the worker
 * downloads: it cancels the queued and running downloads of its FROM_URI. A cancelled or failed
 * download deletes its partial file. The data goes to TO_PATH plus ".part" first and replaces
 * TO_PATH only when complete.</p>
 */
public class FileDownloader extends Service {

    public static final String ACTION_DOWNLOAD = "com.melmeza.noriel.FileDownloader.action.DOWNLOAD";
    public static final String ACTION_CANCEL = "com.melmeza.noriel.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.melmeza.noriel.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.melmeza.noriel.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.melmeza.noriel.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.melmeza.noriel.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.melmeza.noriel.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.melmeza.noriel.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.melmeza.noriel.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.melmeza.noriel.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melmeza.noriel.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.melmeza.noriel.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.melmeza.noriel.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.melmeza.noriel.extra.ERROR_MESSAGE";

    /**
     * A connection taking longer than this, or a read stalling longer than READ_TIMEOUT_MS, ends
     * in an exception and thus an ERROR broadcast.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /** PROGRESS is broadcast at most this often. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * A single thread runs the downloads strictly in the order their start requests arrived; later
     * ones wait in the executor's queue.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /** Downloads queued or running; touched on the main thread only. */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * stopSelf(lastStartId) does nothing if a newer start request came in after it, so a request
     * arriving while the list empties keeps the service alive.
     */
    private int lastStartId;

    public FileDownloader() {}

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = (intent != null) ? intent.getAction() : null;
        // A null intent queues nothing and only runs the idle check below.
        if (intent == null) {
            // nothing to do
        }
        else if (ACTION_CANCEL.equals(action)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // Every queued or running download with the same FROM_URI is flagged; a queued one
                // notices at the start of download(), a running one before its next read.
                for (Download download : downloads) {
                    if (fromUri.equals(download.fromUri)) {
                        download.cancelled = true;
                    }
                }
            }
        }
        else if ((action == null) || ACTION_DOWNLOAD.equals(action)) {
            Download download = new Download(intent);
            downloads.add(download);
            executor.execute(download);
        }
        // Also stops the service after a CANCEL that matched nothing while no download is pending.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Anything still queued or running is cancelled; the worker reports it and cleans up.
        for (Download download : downloads) {
            // The flag is set before the list is cleared so the worker, which still holds the
            // Download, sees it and sends CANCELLED.
            download.cancelled = true;
        }
        downloads.clear();
        executor.shutdown();
        super.onDestroy();
    }

    private void stopIfIdle() {
        // Only called on the main thread, so the list check cannot race with the worker's removal,
        // which is posted here too.
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /**
     * One download request, run on the worker thread.
     */
    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final String toPath;
        /**
         * Volatile because the main thread writes it while the worker thread reads it in the read
         * loop.
         */
        volatile boolean cancelled;
        /** Set once DOWNLOADED or ERROR has been sent, so no CANCELLED follows it. */
        private boolean reported;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(EXTRA_FROM_URI);
            this.toPath = request.getStringExtra(EXTRA_TO_PATH);
        }

        @Override
        public void run() {
            try {
                download();
            } finally {
                // The removal is posted rather than done here because the downloads list is only
                // touched on the main thread; it runs even when download() throws.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloads.remove(Download.this);
                        stopIfIdle();
                    }
                });
            }
        }

        private void download() {
            // Missing or empty FROM_URI or TO_PATH is an ERROR before any DOWNLOADING is sent.
            if ((fromUri == null) || (fromUri.length() == 0) ||
                    (toPath == null) || (toPath.length() == 0)) {
                sendError("Nothing to download");
                return;
            }
            // A download cancelled while it waited in the queue reports CANCELLED and never opens
            // a connection.
            if (cancelled) {
                send(result(BROADCAST_CANCELLED));
                return;
            }
            send(result(BROADCAST_DOWNLOADING));

            File target = new File(toPath);
            // Writing to a sibling file keeps an existing TO_PATH intact until the new data is
            // complete.
            File partial = new File(toPath + ".part");
            URLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            boolean complete = false;
            try {
                File dir = target.getParentFile();
                // The result of mkdirs is not checked; if the folder cannot be made, opening the
                // partial file throws and the download ends in ERROR.
                if ((dir != null) && !dir.exists()) {
                    dir.mkdirs();
                }
                connection = new URL(fromUri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if ((accept != null) && (accept.length() > 0)) {
                    connection.setRequestProperty("Accept", accept);
                }
                connection.connect();
                // Only HTTP connections carry a status; any code from 400 up becomes an ERROR such
                // as "HTTP 404 Not Found", and the finally block still closes the connection.
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection http = (HttpURLConnection) connection;
                    int status = http.getResponseCode();
                    if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        String message = http.getResponseMessage();
                        sendError("HTTP " + status +
                                (((message != null) && (message.length() > 0)) ? " " + message : ""));
                        return;
                    }
                }
                String mimeType = connection.getContentType();
                if (mimeType != null) {
                    // Parameters are dropped and the type normalised, so "Text/HTML;
                    // charset=UTF-8" becomes "text/html" before it is compared with the
                    // unacceptable list, which is normalised the same way.
                    int cut = mimeType.indexOf(';');
                    if (cut >= 0) {
                        mimeType = mimeType.substring(0, cut);
                    }
                    mimeType = mimeType.trim().toLowerCase(Locale.US);
                    ArrayList<String> unacceptable =
                            request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                    if (unacceptable != null) {
                        for (String type : unacceptable) {
                            if ((type != null) && mimeType.equals(type.trim().toLowerCase(Locale.US))) {
                                sendError("Unacceptable content type " + mimeType);
                                return;
                            }
                        }
                    }
                }
                // TOTAL_BYTES stays 0 when the length is absent, unparsable or negative, meaning
                // unknown to the receivers.
                long totalBytes = 0;
                String length = connection.getHeaderField("Content-Length");
                if (length != null) {
                    try {
                        totalBytes = Math.max(0, Long.parseLong(length.trim()));
                    } catch (NumberFormatException e) {
                        totalBytes = 0;
                    }
                }

                in = connection.getInputStream();
                out = new FileOutputStream(partial);
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastProgress = 0;
                boolean progressSent = false;
                int count;
                // The cancel flag is checked before each read, so a cancel takes effect after the
                // current read returns, which can block up to READ_TIMEOUT_MS.
                while (!cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // The first chunk is always reported, then at most one PROGRESS per interval.
                    long now = SystemClock.elapsedRealtime();
                    // With reads arriving every 100 ms, PROGRESS goes out at 0 ms, then at 500,
                    // 1000 and so on, not after every 8 KiB chunk.
                    if (!progressSent || (now - lastProgress >= PROGRESS_INTERVAL_MS)) {
                        progressSent = true;
                        lastProgress = now;
                        sendProgress(bytes, totalBytes);
                    }
                }
                // The stream is closed before the rename so all data is on disk, and nulled so the
                // finally block does not close it twice.
                out.close();
                out = null;
                if (cancelled) {
                    // Returning here lets the finally block delete the partial file and send
                    // CANCELLED.
                    return;
                }
                // A last PROGRESS always follows the loop; with an unknown length the total is set
                // to the byte count so receivers see 100 %.
                sendProgress(bytes, (totalBytes > 0) ? totalBytes : bytes);
                // An existing target is deleted first since renameTo is not relied on to overwrite
                // it.
                if (target.exists() && !target.delete()) {
                    throw new IOException("Unable to replace " + toPath);
                }
                if (!partial.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
                complete = true;
                // Set before sending so a cancel that arrives now is not reported as CANCELLED
                // after DOWNLOADED.
                reported = true;
                send(result(BROADCAST_DOWNLOADED));
            } catch (IOException | RuntimeException e) {
                // A failure caused by a cancel, such as a closed stream, is not reported as ERROR;
                // the finally block sends CANCELLED instead.
                if (!cancelled) {
                    String message = e.getMessage();
                    // An exception without a message is reported by its class name, e.g.
                    // "SocketTimeoutException".
                    sendError(((message != null) && (message.length() > 0))
                            ? message : e.getClass().getSimpleName());
                }
            } finally {
                closeQuietly(out);
                closeQuietly(in);
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
                // The partial file is removed on every exit except success, including the early
                // returns for HTTP errors and unacceptable types.
                if (!complete) {
                    partial.delete();
                }
                // A cancel flagged after DOWNLOADED or ERROR was sent produces no second final
                // broadcast.
                if (cancelled && !reported) {
                    send(result(BROADCAST_CANCELLED));
                }
            }
        }

        private Intent result(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Every broadcast carries all the request's extras, so receivers can tell which
            // request, and which AUTOPLAY settings, it belongs to.
            Bundle extras = request.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            return intent;
        }

        private void sendProgress(long bytes, long totalBytes) {
            Intent intent = result(BROADCAST_PROGRESS);
            intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            send(intent);
        }

        private void sendError(String message) {
            reported = true;
            Intent intent = result(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            send(intent);
        }

        private void send(Intent intent) {
            broadcastManager.sendBroadcast(intent);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        // Close failures are swallowed because the outcome has already been decided and reported
        // by the time the finally block runs.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already reported or irrelevant
            }
        }
    }
}
