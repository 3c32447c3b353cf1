/*
 * Checks that Playlist.PlaylistLoader stops reading once its state is CANCELLED. It saves a
 * playlist with a 100000-character description to file n, then loads it through a context whose
 * input stream counts the bytes read. That stream also sets the loader's state to CANCELLED before
 * each read. The load must end cancelled, having read fewer than 50000 bytes, and with no playlist
 * returned.
 */
package com.zalsabex.kids;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loaderStopsWhenCancelledMidRead() throws Exception {
        Playlist p = new Playlist();
        p.description = "x".repeat(100000);
        new Playlist.PlaylistLoader(p).save(app, "n");
        Playlist.PlaylistLoader r = new Playlist.PlaylistLoader();
        long[] read = {0};
        // Only openFileInput is overridden, so the loader reads the real saved file through the
        // counting stream.
        r.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws java.io.FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Setting the state before each read means the loader can see the cancel
                        // after its first chunk.
                        r.state = Playlist.PlaylistLoader.State.CANCELLED;
                        len = super.read(b, off, len);
                        read[0] += len;
                        return len;
                    }
                };
            }
        }, "n");
        // The 50000-byte bound is half the description alone, so it fails if the loader reads the
        // whole file despite the cancel.
        assertTrue(r.isCancelled() && read[0] < 50000 && r.getPlaylist(app) == null);
    }
}
