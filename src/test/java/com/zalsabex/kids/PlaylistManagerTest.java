/*
 * Runs the same checks on two playlist manager services whose static methods have different names,
 * each called by reflection through call. setUp reads the action prefix and registers a receiver
 * for five broadcasts that appends "SUFFIX STATUS;" to seen. run clears seen, builds a service if
 * none is given, calls onHandleIntent directly and idles the main looper, returning what was
 * broadcast. Tests cover save, load and its failure statuses, expand followed by save, cancel, and
 * the static status queries.
 */
package com.zalsabex.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String X = "com.zalsabex.kids.PlaylistManager.extra.";
    /**
     * The three parameters are the service class, the name of its static method that builds a load
     * intent, and the name of its status method.
     */
    @Parameter(0)
    public Class<? extends Service> cls;
    @Parameter(1)
    public String loadIntent;
    @Parameter(2)
    public String status;
    Application app;
    String prefix, seen;

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return List.of(new Object[] {Audioplayer_1579616323_8462234793_PlaylistManager.class, "createLoadIntent", "getStatus"},
                new Object[] {Audioplayer_1579616805_f788c507f9_PlaylistManager.class, "loadIntent", "readStatus"});
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        prefix = (String) call(null, "getActionPrefix");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Cuts the prefix plus "broadcast." (10 characters) from the action, so the entry
                // reads like "PLAYLIST_SAVED null;" when no STATUS extra is present.
                seen += i.getAction().substring(prefix.length() + 10) + " " + i.getStringExtra(X + "STATUS") + ";";
            }
        }, filter);
    }

    static Playlist sample() throws Exception {
        Playlist p = new Playlist();
        // Each public String field is set to its own name, e.g. id to "id", so a save and load
        // round trip can be compared field by field.
        for (Field f : Playlist.class.getFields()) if (f.getType() == String.class) f.set(p, f.getName());
        for (int i = 0; i < 3; i++) p.items.add(new AudioItem("http://127.0.0.1/" + i, "t" + i, "d" + i, "k" + i));
        return p;
    }

    static String str(Playlist p) throws Exception {
        String s = "";
        // The String field values each end with a comma, followed by ";file title description
        // trackType" for every item.
        for (Field f : Playlist.class.getFields()) if (f.getType() == String.class) s += f.get(p) + ",";
        for (AudioItem i : p.items) s += ";" + i.file + " " + i.title + " " + i.description + " " + i.trackType;
        return s;
    }

    Object call(Object target, String name, Object... args) throws Exception {
        // Returns the first declared method with a matching name, so overloads are not told apart
        // and inherited methods are not found.
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // A null target calls a static method.
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Intent in(String action, String filename) {
        // The explicit component sends the intent to the class under test; a null filename is
        // allowed, as the cancel intent shows.
        return new Intent(prefix + "action." + action).setClass(app, cls).putExtra(X + "FILENAME", filename);
    }

    String run(Service svc, Intent intent) throws Exception {
        seen = "";
        if (svc == null) svc = Robolectric.buildService(cls, intent).create().get();
        call(svc, "onHandleIntent", intent);
        shadowOf(Looper.getMainLooper()).idle();
        return seen;
    }

    String save(Playlist p) throws Exception {
        // The static current playlist is what the SAVE action writes to file p.
        call(null, "setCurrentPlaylist", p);
        return run(null, in("SAVE", "p"));
    }

    String queries() throws Exception {
        String s = "" + call(null, status, app);
        for (String q : "isLoadingOrExpanding isSavingOrExpanding isExpanding".split(" ")) s += " " + call(null, q, app);
        return s;
    }

    @Test
    public void save() throws Exception {
        assertEquals("PLAYLIST_SAVED null;", save(sample()));
        assertTrue(app.getFileStreamPath("p").exists());
    }

    @Test
    public void load() throws Exception {
        save(sample());
        call(null, "setCurrentPlaylist", (Object) null);
        // The load intent comes from the manager's own static builder for file p.
        assertEquals("PLAYLIST_LOADED null;", run(null, (Intent) call(null, loadIntent, app, "p")));
        assertEquals(str(sample()), str((Playlist) call(null, "getCurrentPlaylist")));
    }

    @Test
    public void loadFailures() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", run(null, in("LOAD", "none")));
        save(sample());
        // Sleeping 20 ms makes the file older than the 10 ms maximum age set below, which gives
        // STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE;", run(null, in("LOAD", "p").putExtra(X + "MAX_AGE_MILLISECS", 10L)));
        // Overwriting the saved file with bytes that are not a playlist makes the load fail with
        // status LOADING.
        try (FileOutputStream out = app.openFileOutput("p", 0)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED LOADING;", run(null, in("LOAD", "p")));
        // An empty filename is reported as an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING;", run(null, in("LOAD", "")));
    }

    @Test
    public void expandAndSave() throws Exception {
        call(null, "setCurrentPlaylist", sample());
        assertEquals("PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;", run(null, in("EXPAND", "e")
                .putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)));
        String s = str((Playlist) call(null, "getCurrentPlaylist"));
        // The pattern allows exactly three items, all bundled localhost mp3 files of type song, so
        // the sample's own items are not kept; the id and description fields keep their sample
        // values.
        assertTrue(s, s.matches("id,[^;]*,description,[^;]*(;http://localhost/kids/\\w+\\.mp3 [^;]+ song){3}")
                && s.contains(";http://localhost/kids/old_macdonald.mp3 Old MacDonald A farmer and his animals song;"));
        // Loading e within one minute must give back the same expanded playlist.
        assertEquals("PLAYLIST_LOADED null;", run(null, in("LOAD", "e").putExtra(X + "MAX_AGE_MILLISECS", 60000L)));
        assertEquals(s, str((Playlist) call(null, "getCurrentPlaylist")));
        call(null, "setCurrentPlaylist", (Object) null);
        // With no current playlist, EXPAND fails with ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING;", run(null, in("EXPAND", "e")));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        save(sample());
        Service svc = Robolectric.buildService(cls).create().get();
        // The cancel goes through onStartCommand on the same instance that then handles the load
        // and the expand, and both report cancelled.
        svc.onStartCommand(in("CANCEL", null), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING;", run(svc, (Intent) call(null, loadIntent, app, "p")));
        assertEquals("ERROR CANCELLED_EXPANDING;", run(svc, in("EXPAND", "e")));
        assertEquals("CANCELLED_EXPANDING", "" + call(null, status, app));
    }

    @Test
    public void staticQueries() throws Exception {
        call(null, "setCurrentPlaylist", sample());
        // Expanding without resource ids throws out of onHandleIntent, leaving status EXPANDING
        // with all three flags true until a save sets SAVED and clears them.
        assertThrows(Exception.class, () -> run(null, in("EXPAND", "e")));
        assertEquals("EXPANDING true true true", queries());
        save(sample());
        assertEquals("SAVED false false false", queries());
    }
}
