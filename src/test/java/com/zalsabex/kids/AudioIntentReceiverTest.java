/*
 * Resolves the receiver the manifest declares for an explicit intent to AudioIntentReceiver,
 * creates that class by name and delivers the broadcast to it. It then checks that nothing
 * follows: no service or activity is started and no broadcast is sent.
 */
package com.zalsabex.kids;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioIntentReceiverTest {
    @Test
    public void declaredReceiverIgnoresBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("any", null, app, AudioIntentReceiver.class);
        // The class name comes from the package manager's match, so the manifest entry is tested
        // and not just the Java type; get(0) throws if no receiver matches.
        String name = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(name).getConstructor().newInstance()).onReceive(app, intent);
        // Idling lets any work the receiver posted to the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
