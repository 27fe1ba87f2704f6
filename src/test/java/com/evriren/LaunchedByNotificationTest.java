/*
 * Launches the game from an intent with a localNotificationTag extra and checks that the engine
 * receives that tag as a local notification, recorded after init.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mivadex.host.ShadowAMTRoot;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A notification that launched the game is queued until gameInit, then flushed to the engine. */
public class LaunchedByNotificationTest extends GameTest
{
    @Override
    protected Intent launchIntent()
    {
        // The package's launcher intent, with tag 7 added, is what GameTest launches with.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivadex.TrenchAssault").putExtra("localNotificationTag", 7);
    }

    @Test
    public void theLaunchingNotificationReachesTheEngineAfterInit()
    {
        ShadowAMTRoot.Call received = await("onReceiveLocalNotification");
        assertEquals(7, received.arg(0));
        // Comparing positions in the full call log proves the order, not just that both calls
        // happened.
        assertTrue(ShadowAMTRoot.calls().indexOf(ShadowAMTRoot.last("init")) < ShadowAMTRoot.calls().indexOf(received));
    }
}
