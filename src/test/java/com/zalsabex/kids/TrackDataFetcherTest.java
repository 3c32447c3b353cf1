/*
 * Checks that TrackDataFetcher.fetch fails and passes -3 to onError for a path on a local server
 * from PlayerTest.serve, and -1 for a file path under the app's files directory.
 */
package com.zalsabex.kids;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackDataFetcherTest {
    private static int errorCode(String file) {
        // An array so the anonymous listener can write to it; it stays 0 unless onError runs
        // before fetch returns.
        final int[] code = {0};
        assertFalse(new TrackDataFetcher(getApplication(), new TrackDataFetcher.ResultListener() {
            @Override
            public void onTrackData(TrackData trackData) {
            }

            @Override
            public void onError(String errorMessage, int exceptionCode) {
                code[0] = exceptionCode;
            }
        }).fetch(file));
        return code[0];
    }

    @Test
    public void errorStatusGivesMinus3AndUnreadableSourceMinus1() throws Exception {
        HttpServer server = PlayerTest.serve();
        try {
            assertEquals(-3, errorCode("http://127.0.0.1:" + server.getAddress().getPort() + "/missing"));
        } finally {
            // In finally so the server closes even when the assertion fails.
            server.stop(0);
        }
        assertEquals(-1, errorCode(getApplication().getFilesDir() + "/none.mp3"));
    }
}
