/*
 * Runs the same checks on two PlayerActivity subclasses, each paired with the track info text it
 * should show, its lines joined by "|". launch builds the activity with a playlist as its
 * manager's current one, or first saves it through the manager and clears it. It then sets up the
 * activity and runs the manager intents in the same thread through runManagers. Tests check the
 * grid titles and column count, and the bundled playlist written when no file exists. Others check
 * the info dialog or toast shown after an item is chosen and fetched from a local server.
 * StartPlayer reuses runManagers and titles.
 */
package com.zalsabex.kids;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.*;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {
    @ParameterizedRobolectricTestRunner.Parameters
    public static List<Object[]> players() {
        // Each row is a player class and its expected dialog message after server URLs are
        // stripped and newlines are replaced by "|".
        return Arrays.asList(new Object[][] {
                {Audioplayer_1579616323_8462234793.class, "Song 1|/file|T|Ar|Al"},
                {Audioplayer_1579616805_f788c507f9.class, "Song 1|About|Ar|Al|Ge"}});
    }

    private final Class<? extends PlayerActivity> player;
    private final String shown;
    /**
     * Set by launch and destroyed in tearDown; server is set only by choose.
     */
    private ActivityController<? extends PlayerActivity> controller;
    private HttpServer server;

    public PlayerTest(Class<? extends PlayerActivity> player, String shown) {
        this.player = player;
        this.shown = shown;
    }

    @Before
    public void setUp() {
        // Gives each test a new LocalBroadcastManager so receivers from an earlier test do not get
        // this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        controller.destroy();
        if (server != null) server.stop(0);
    }

    /** A server on 127.0.0.1 answering 404 for /missing, else 4 bytes. */
    static HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Exactly /missing gets 404 and any other path gets 200; both send the 4-byte body.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, 4);
            x.getResponseBody().write("data".getBytes());
            x.close();
        });
        server.start();
        return server;
    }

    /** Runs each manager intent started so far, and those it starts in turn. */
    static void runManagers() throws Exception {
        // Loops until no started service is left, so services started by a handled intent are run
        // too.
        for (Intent i; (i = shadowOf(getApplication()).getNextStartedService()) != null; ) {
            Service s = Robolectric.buildService(Class.forName(i.getComponent().getClassName())
                    .asSubclass(Service.class), i).create().get();
            // getDeclaredMethod finds onHandleIntent only if the concrete service class declares
            // it itself, not if it is only inherited.
            Method handle = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(s, i);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static RecyclerView grid(Activity player) {
        // The grid is taken to be the first child of the content view.
        return (RecyclerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> titles(Activity player) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(player).getChildCount(); i++) {
            // Each visible child of the grid is read as a TextView.
            titles.add(((TextView) grid(player).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Launches the player with the playlist as its manager's current one, or saved to its file. */
    private PlayerActivity launch(Playlist playlist, boolean save) throws Exception {
        controller = Robolectric.buildActivity(player);
        PlayerActivity p = controller.get();
        // Set before setup so the activity's creation already sees this playlist as current.
        p.setCurrentPlaylist(playlist);
        if (save) {
            getApplication().startService(p.managerIntent("SAVE"));
            runManagers();
            // Clearing it after the save makes the activity load the playlist from its file.
            p.setCurrentPlaylist(null);
        }
        controller.setup();
        runManagers();
        return p;
    }

    private static Playlist playlist(String... files) {
        Playlist playlist = new Playlist();
        for (String file : files) {
            // Titles are numbered by position, so files a, b, c become Song 1, Song 2, Song 3;
            // each item has description About and track type song.
            playlist.items.add(new AudioItem(file, "Song " + (playlist.items.size() + 1), "About", "song"));
        }
        return playlist;
    }

    /** Chooses an item served at path; waits till dialog 3 is removed (the shadow's removeDialog leaves it shown). */
    private PlayerActivity choose(String path) throws Exception {
        server = serve();
        PlayerActivity p = launch(playlist("http://127.0.0.1:" + server.getAddress().getPort() + path), false);
        grid(p).getChildAt(0).performClick();
        // Clicking the first item must show dialog 3 as a ProgressDialog while the track is
        // fetched.
        assertTrue(shadowOf(p).getDialogById(3) instanceof ProgressDialog);
        // Polls up to 3000 times at 10 ms, about 30 seconds, and idles the main looper each time
        // so the fetch result is handled.
        for (int i = 0; i < 3000 && shadowOf(p).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(p).getDialogById(3));
        return p;
    }

    private int columns(PlayerActivity p) {
        return ((GridLayoutManager) grid(p).getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridShowsLoadedPlaylist() throws Exception {
        PlayerActivity p = launch(playlist("a", "b", "c"), true);
        assertEquals(Arrays.asList("Song 1", "Song 2", "Song 3"), titles(p));
        assertEquals(3, columns(p));
    }

    @Test
    public void withoutPlaylistFileExpandsAndSavesBundledArrays() throws Exception {
        PlayerActivity p = launch(null, false);
        assertEquals(Arrays.asList(p.getResources().getStringArray(R.array.playlist_titles)), titles(p));
        // With no playlist, launch must both show the bundled titles and write the playlist file.
        assertTrue(p.getFileStreamPath(p.playlistFile).exists());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp")
    public void tabletGridHasColumnsNearestTargetWidth() throws Exception {
        // 1200px / 4 columns = 300px = 900dp target / 3 default columns
        assertEquals(4, columns(launch(playlist("a"), false)));
    }

    @Test
    public void chosenItemShowsTrackInfo() throws Exception {
        // Tags are registered for the track_data file in the cache directory, the path the test
        // expects the player to read tags from.
        String data = new File(getApplication().getCacheDir(), "track_data").getPath();
        ShadowMediaMetadataRetriever.addMetadata(data, METADATA_KEY_TITLE, "T");
        ShadowMediaMetadataRetriever.addMetadata(data, METADATA_KEY_ARTIST, "Ar");
        ShadowMediaMetadataRetriever.addMetadata(data, METADATA_KEY_ALBUM, "Al");
        ShadowMediaMetadataRetriever.addMetadata(data, METADATA_KEY_GENRE, "Ge");
        AlertDialog info = (AlertDialog) shadowOf(choose("/file")).getDialogById(2);
        assertTrue(info.isShowing());
        // For the first player the normalized message is "Song 1|/file|T|Ar|Al": the title, the
        // file with its host and port removed, and then the tags.
        assertEquals(shown, shadowOf(info).getMessage().toString().replaceAll("http.*:\\d+", "").replace('\n', '|'));
    }

    @Test
    public void unreadableTrackShowsItemFieldsOnly() throws Exception {
        // The no-track runnables leave out the tags: A shows title and file, B title and description.
        String data = new File(getApplication().getCacheDir(), "track_data").getPath();
        // Makes the shadow metadata retriever throw for that path, so no tags can be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(data), new IllegalArgumentException());
        AlertDialog info = (AlertDialog) shadowOf(choose("/file")).getDialogById(2);
        // The expected text drops everything from the "|" before an optional "T|" and "Ar". For
        // example, "Song 1|/file|T|Ar|Al" becomes "Song 1|/file" and "Song 1|About|Ar|Al|Ge"
        // becomes "Song 1|About".
        assertEquals(shown.replaceAll("\\|(T\\|)?Ar.*", ""), shadowOf(info).getMessage().toString()
                .replaceAll("http.*:\\d+", "").replace('\n', '|'));
    }

    @Test
    public void failedFetchShowsToastOnly() throws Exception {
        // A 404 fetch must show no info dialog, only the toast.
        assertNull(shadowOf(choose("/missing")).getDialogById(2));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
