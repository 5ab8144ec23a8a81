/*
 * Fetches and parses a stream server's status page in the background and reports through Callback
 * on the main thread. doInBackground builds the page address, checks the HTTP status and content
 * type, reads a bounded page, and parses it with parseStatusPage and decodeEntities. Every failure
 * goes through fail(), which stores the address and error code in fields and returns null.
 * onPostExecute takes a null result as the signal to read those fields.
 */
package com.melmeza.noriel;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status (listeners, bitrate, title now playing) from its server.
 * Executed on the stream's address, e.g. {@code execute("http://radio.example.com:8000/;")}.
 *
 * <p>The status page is the Shoutcast-style "7.html" at the root of the stream's server:
 * {@code <scheme>://<host>[:<port>]/7.html} (the stream's own path and query are dropped). It is
 * fetched with a GET and must answer 2xx with
 * <pre>
 *   &lt;html&gt;&lt;body&gt;currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,streamTitle&lt;/body&gt;&lt;/html&gt;
 * </pre>
 * for example {@code <html><body>12,1,40,100,9,128,Artist - Song, live</body></html>}. The text
 * between the body tags (or the whole page when it has none) is split at the first six commas,
 * so the title may hold commas; it is trimmed and its HTML entities are decoded. The six numbers
 * are integers; a missing or empty one counts as 0 and a missing title as "". A page whose
 * first field is empty, or any of whose numbers is not an integer, is not a status page.
 *
 * <p>Results, on the main thread:
 * <ul>
 * <li>success: {@code onMediaInfo(info)};</li>
 * <li>the page is not a status page (or is not text): {@code onError(address, -1)};</li>
 * <li>no connection, an I/O failure or an HTTP status other than 2xx:
 * {@code onError(address, -3)};</li>
 * </ul>
 * where address is the stream address the task was executed on. After onError the task still
 * calls {@code onMediaInfo(MediaInfo.empty())} so that whoever waits for it can stop waiting.
 * A cancelled task calls nothing.
 */
public class DownloadTask extends MetadataTask<String, MediaInfo> {

    /** onError response: the server's answer is not a readable status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** onError response: the server could not be reached or answered with an HTTP error. */
    public static final int ERROR_CONNECTION = -3;

    /** Receives the outcome of a DownloadTask on the main thread. */
    public interface Callback {

        /**
         * The stream's status, or MediaInfo.empty() after a failure (always called once).
         */
        void onMediaInfo(MediaInfo info);

        /**
         * Called before onMediaInfo(MediaInfo.empty()) when the status could not be read.
         *
         * @param badLocation the stream address the task was executed on
         * @param response    ERROR_NOT_STATUS_PAGE (-1) or ERROR_CONNECTION (-3)
         */
        void onError(String badLocation, int response);
    }

    private static final String TAG = "DownloadTask";
    private static final String STATUS_PAGE = "/7.html";
    /**
     * Applied to both connecting and reading, so a silent server ends in ERROR_CONNECTION instead
     * of holding the task open.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is a few hundred bytes; more than this is something else (e.g. audio). */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    /**
     * May be null; onPostExecute then reports nothing.
     */
    private final Callback callback;
    // Written in doInBackground, read in onPostExecute (AsyncTask orders the two).
    private String badLocation;
    private int errorResponse;

    public DownloadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaInfo doInBackground(String... locations) {
        // A missing argument leaves location null. new URL(null) then throws
        // MalformedURLException, which the catch reports as ERROR_CONNECTION with a null address.
        String location = (locations != null && locations.length > 0) ? locations[0] : null;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(location);
            // Keeps scheme, host and port but replaces the path and query. getPort() is -1 when
            // the address names no port, which keeps the scheme's default port.
            URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    STATUS_PAGE);
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            // Shoutcast servers answer other clients with the stream itself, not the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // getResponseCode() sends the request; because redirects are followed, code is the
            // final answer's status.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return fail(location, ERROR_CONNECTION, "HTTP " + code + " for " + statusUrl);
            }
            String contentType = connection.getContentType();
            // A missing Content-Type is let through and read as text; only a header naming a
            // non-text type is refused.
            if (contentType != null && !contentType.toLowerCase(Locale.US).startsWith("text/")) {
                return fail(location, ERROR_NOT_STATUS_PAGE, "Not text: " + contentType);
            }
            String page = readPage(connection.getInputStream(), charsetOf(contentType));
            // A null result means the text did not parse, which is reported as
            // ERROR_NOT_STATUS_PAGE, not as a connection failure.
            MediaInfo info = parseStatusPage(page);
            if (info == null) {
                return fail(location, ERROR_NOT_STATUS_PAGE, "Not a status page: " + statusUrl);
            }
            return info;
        } catch (IOException | RuntimeException e) {
            // MalformedURLException (an IOException) included: the address cannot be reached.
            return fail(location, ERROR_CONNECTION, "Cannot read the status of " + location
                    + ": " + e);
        } finally {
            // Runs on every path, including after fail() has returned.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returning null is how onPostExecute learns of a failure, so every error path must pass
     * through here to set badLocation and errorResponse first.
     */
    private MediaInfo fail(String location, int response, String message) {
        Log.w(TAG, message);
        badLocation = location;
        errorResponse = response;
        return null;
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
        if (callback == null) {
            return;
        }
        // The error comes first and an empty MediaInfo follows, so onMediaInfo is called exactly
        // once either way.
        if (info == null) {
            callback.onError(badLocation, errorResponse);
            callback.onMediaInfo(MediaInfo.empty());
        } else {
            callback.onMediaInfo(info);
        }
    }

    /**
     * Reads at most MAX_PAGE_BYTES + 1 bytes; a longer answer is returned cut, and fails to
     * parse unless its start is a status page.
     */
    private static String readPage(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The size is checked before each read, so reading ends at end of stream or once the
            // collected bytes pass MAX_PAGE_BYTES. An endless audio answer therefore cannot grow
            // the buffer without limit.
            while (out.size() <= MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            try {
                // An unknown charset name falls back to UTF-8 rather than failing the task.
                return out.toString(charset);
            } catch (UnsupportedEncodingException e) {
                return out.toString("UTF-8");
            }
        } finally {
            // Closed in finally, so the stream is released even when a read throws.
            in.close();
        }
    }

    /**
     * @return the charset named in a Content-Type header, UTF-8 when none
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            // For text/html; charset="ISO-8859-1" the second part gives ISO-8859-1 with the quotes
            // stripped. A bare charset= is skipped, so UTF-8 is returned.
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                    String name = p.substring("charset=".length()).trim().replace("\"", "");
                    if (name.length() > 0) {
                        return name;
                    }
                }
            }
        }
        return "UTF-8";
    }

    /**
     * Parses a status page in the format described at the top of this class.
     *
     * @param page the page's text
     * @return the stream's status, or null when the page is not a status page
     */
    static MediaInfo parseStatusPage(String page) {
        if (page == null) {
            return null;
        }
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        // The tags are searched in the lower-cased copy, so <BODY> matches too. The text is cut
        // from the original page, so the title keeps its case.
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body);
            // A <body tag with no closing > is not a status page.
            if (start < 0) {
                return null;
            }
            int end = lower.indexOf("</body>", start);
            // Without </body>, everything after the opening tag is taken.
            text = end >= 0 ? page.substring(start + 1, end) : page.substring(start + 1);
        }
        // The limit of 7 puts everything after the sixth comma into the title and keeps empty
        // fields. For example, "5,,,,," gives six fields, the numbers 5,0,0,0,0,0 and the title
        // "".
        String[] fields = text.trim().split(",", 7);
        // Empty text splits into a single empty field, so it is rejected here as well.
        if (fields[0].trim().length() == 0) {
            return null;
        }
        int[] numbers = new int[6];
        // With fewer than six fields the remaining numbers stay 0, and empty fields are skipped. A
        // single non-integer such as "n/a" rejects the whole page.
        for (int i = 0; i < numbers.length && i < fields.length; i++) {
            String field = fields[i].trim();
            if (field.length() == 0) {
                continue;
            }
            try {
                numbers[i] = Integer.parseInt(field);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // The title is trimmed before decoding, so spaces produced by an entity survive at its
        // ends.
        MediaInfo info = new MediaInfo(fields.length > 6 ? decodeEntities(fields[6].trim()) : "");
        info.currentListeners = numbers[0];
        info.status = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        return info;
    }

    /**
     * Decodes the entities a status page uses in its title: &amp;amp; &amp;lt; &amp;gt;
     * &amp;quot; &amp;apos; and numeric ones (&amp;#39; &amp;#x27;). Others are left as they are.
     */
    static String decodeEntities(String s) {
        // Text without & is returned unchanged, with no builder allocated.
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Only an & with a later ; can start an entity. semi > i + 1 requires a non-empty
            // name, and semi - i <= 10 caps the name at nine characters, so a stray & far from a
            // later ; is copied as is.
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String name = s.substring(i + 1, semi);
                String decoded = decodeEntity(name);
                // For "Tom &amp; Jerry" the name amp decodes to & and scanning resumes after the
                // ;. An unknown name such as &foo; gives null, so the & is copied and scanning
                // continues at f.
                if (decoded != null) {
                    sb.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static String decodeEntity(String name) {
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            default:
                break;
        }
        // #x or #X means hex, so #x27 and #39 give the same character. A lone "#" or "#x" parses
        // an empty string and returns null, as do an overflowing number and a negative or
        // out-of-range code point.
        if (name.startsWith("#")) {
            try {
                int code = (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X'))
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                if (Character.isValidCodePoint(code)) {
                    return new String(Character.toChars(code));
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
