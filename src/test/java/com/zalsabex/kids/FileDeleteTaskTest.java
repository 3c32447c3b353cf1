/*
 * Runs FileDeleteTask on a path and collects every boolean its callback receives, so a test can
 * check the result and that it came exactly once. delete blocks on the task with get, then idles
 * the main looper before returning the list. An existing file must be removed with a single true,
 * and a missing file must give a single false.
 */
package com.zalsabex.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteTaskTest {

    private List<Boolean> delete(String path) throws Exception {
        final List<Boolean> results = new ArrayList<Boolean>();
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onComplete(boolean success) {
                results.add(success);
            }
        });
        // get waits for the background result, but a callback posted to the main looper has not
        // run yet at that point.
        task.execute(path).get();
        // Without this idle the list could come back empty even though the task finished.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void presentFileIsDeletedAndReportedOnce() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp3");
        // The files directory may not exist yet under Robolectric, and createNewFile would throw
        // without it.
        file.getParentFile().mkdirs();
        file.createNewFile();
        assertEquals(List.of(true), delete(file.getPath()));
        assertFalse(file.exists());
    }

    @Test
    public void missingFileReportsFailure() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.mp3");
        assertEquals(List.of(false), delete(file.getPath()));
    }
}
