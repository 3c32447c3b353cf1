package com.zalsabex.kids;

import static org.robolectric.RuntimeEnvironment.getApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts player -Dplayer=A or B (with -Dplaylist=FILE as its saved playlist, else none) and prints
 * the titles its grid shows. Run: mvn -B test -Dtest=StartPlayer -Dplayer=A
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {
    @Test
    public void start() throws Exception {
        Class<? extends PlayerActivity> cls = "B".equals(System.getProperty("player"))
                ? Audioplayer_1579616805_f788c507f9.class : Audioplayer_1579616323_8462234793.class;
        ActivityController<? extends PlayerActivity> player = Robolectric.buildActivity(cls);
        player.get().setCurrentPlaylist(null);
        String playlist = System.getProperty("playlist");
        if (playlist != null) {
            Files.copy(new File(playlist).toPath(),
                    new File(getApplication().getFilesDir(), player.get().playlistFile).toPath());
        }
        player.setup();
        PlayerTest.runManagers();
        System.out.println(player.get().getClass().getSimpleName() + " shows " + PlayerTest.titles(player.get()));
    }
}
