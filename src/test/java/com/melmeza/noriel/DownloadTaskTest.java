/*
 * Runs DownloadTask against a LocalServer and records each callback as a string in arrival order.
 * fetch blocks until the task has delivered its final report, then returns the whole list for
 * comparison. A successful lookup yields one line of status fields. A failure yields an error line
 * that names the stream's address, followed by "empty", which is what ends the wait.
 */
package com.melmeza.noriel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DownloadTask, the live stream's status lookup: fetches from a local server, including the
 * failures that must still end the wait.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /** current,status,peak,max,unique,bitrate,title */
    static String fields(MediaInfo info) {
        // Joins the fields in the same order as the numbers on the status page, so the success
        // test can compare against the page body text as written.
        return info.currentListeners + "," + info.status + "," + info.peakListeners + ","
                + info.maxListeners + "," + info.uniqueListeners + "," + info.bitrate + ","
                + info.getStreamTitle();
    }

    /** Runs a DownloadTask on the location; returns its callbacks in order, once it is done. */
    static List<String> fetch(String location) {
        List<String> calls = new ArrayList<>();
        new DownloadTask(new DownloadTask.Callback() {
            @Override
            public void onMediaInfo(MediaInfo info) {
                // The test compares by identity, so only the very instance MediaInfo.empty()
                // returns is recorded as "empty".
                calls.add(info == MediaInfo.empty() ? "empty" : fields(info));
            }

            @Override
            public void onError(String badLocation, int response) {
                calls.add("error " + badLocation + " " + response);
            }
        }).execute(location);
        // Stops waiting on "empty", or on exactly one call that is not an error; a lone error
        // keeps the wait going until the empty report follows it. A fresh AppDriver is made only
        // for its waitFor.
        new AppDriver().waitFor(() -> calls.contains("empty") || calls.size() == 1
                && !calls.get(0).startsWith("error"));
        return calls;
    }

    @Test
    public void fetchReadsTheStatusPageAtTheServersRoot() throws IOException {
        try (LocalServer server = new LocalServer()) {
            // The stream address has the path "/stream;?type=.mp3", but only "/7.html" is served,
            // so the expected line proves the task finds the page at the server's root. The body
            // is in ISO-8859-1 with an é to check the decoding.
            server.serve("/7.html", 200, "text/html; charset=ISO-8859-1",
                    "<html><body>7,1,9,50,5,96,Caf\u00e9 Live</body></html>"
                            .getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(Arrays.asList("7,1,9,50,5,96,Caf\u00e9 Live"),
                    fetch(server.url("/stream;?type=.mp3")));
        }
    }

    /** Each failure reports onError with the stream's address, then ends the wait. */
    @Test
    public void failuresReportTheLocationAndStillEndTheWait() throws IOException {
        try (LocalServer server = new LocalServer()) {
            String notFound = server.url("/live");
            // Nothing is served yet, so the lookup fails and is reported as -3 plus the address,
            // then "empty".
            assertEquals(Arrays.asList("error " + notFound + " -3", "empty"), fetch(notFound));
            // A page that lacks the comma-separated fields gives -1 instead, again followed by
            // "empty".
            server.serve("/7.html", 200, "text/html", "<html><body>Welcome</body></html>");
            String notStatus = server.url("/live");
            assertEquals(Arrays.asList("error " + notStatus + " -1", "empty"), fetch(notStatus));
        }
    }
}
