/*
 * Starts the game with an AdMob app id that does not match the app's admob_app_id and expects the
 * start to fail with that exact message before the engine's init is recorded, then tears the
 * activity down and waits until the current-activity field is cleared.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evriren.ad_services.AdServiceType;
import com.mivadex.TrenchAssault.TAActivity;
import com.mivadex.host.GameHost;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The engine's AdMob app id must be the app's admob_app_id, or the start stops. */
public class WrongAdMobIdTest extends GameTest
{
    /**
     * Overrides the shared launch so the wrong ad params are set after installDevice's reset and
     * before the activity is created.
     */
    @Before
    @Override
    public void launch()
    {
        GameHost.installDevice(true);
        ShadowAMTRoot.setAdServiceParams(AdServiceType.asAdMob.ordinal(), "ca-app-pub-0000000000000000~0000000000");
        controller = Robolectric.buildActivity(TAActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void aWrongAdMobAppIdStopsTheStart()
    {
        try
        {
            // The failure surfaces as a RuntimeException thrown out of this wait; reaching fail
            // means init was recorded.
            GameHost.runUntil(() -> ShadowAMTRoot.last("init") != null);
            fail("the start must not reach the engine");
        }
        catch (RuntimeException e)
        {
            assertEquals("AdMob app_id is invalid!", e.getMessage());
        }
        // No engine was made, so nothing shuts down: the activity is let go once it is destroyed.
        activity.finish();
        controller.pause().stop().destroy();
        GameHost.runUntil(() -> currentActivity() == null);
        finishedHere();
    }

    private static Object currentActivity()
    {
        try
        {
            // AMTActivity keeps its current activity in a private static field, read here by
            // reflection; a missing field becomes an IllegalStateException.
            java.lang.reflect.Field current = AMTActivity.class.getDeclaredField("msCurrentActivity");
            current.setAccessible(true);
            return current.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
