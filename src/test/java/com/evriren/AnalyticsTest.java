/*
 * Launches the game through RecordedActivity, whose analytics backend writes each event as
 * category/action/label/value and each param as key=value into msLogged. The test then checks the
 * start-up events, the events and params sent through AMTRoot, and that init_ping events stop
 * growing once the engine's process has run.
 */
package com.evriren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evriren.analytics.IAnalytics;
import com.mivadex.TrenchAssault.TAActivity;
import com.mivadex.host.GameHost;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Firebase events and params reach the app's analytics backend through AMTFirebaseAnalytics. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    /**
     * Static so the backend built inside the activity can reach it. A CopyOnWriteArrayList can be
     * streamed over while entries are still being added, without ConcurrentModificationException.
     */
    static final List<String> msLogged = new CopyOnWriteArrayList<String>();

    /** The game with a backend that writes down what it is given. */
    public static class RecordedActivity extends TAActivity
    {
        @Override
        public IAnalytics getAnalyticsImpl()
        {
            return new IAnalytics()
            {
                // Nothing to set up, since the recording needs no state.
                public void init()
                {
                }

                public void logFirebaseEvent(String category, String action, String label, String value)
                {
                    msLogged.add(category + "/" + action + "/" + label + "/" + value);
                }

                public void setFirebaseParam(String key, String value)
                {
                    msLogged.add(key + "=" + value);
                }
            };
        }
    }

    private ActivityController<RecordedActivity> mController;

    @After
    public void finish()
    {
        // Finishes and destroys the activity, then waits for the engine's shutdown call so the
        // next test starts after it.
        mController.get().finish();
        mController.pause().stop().destroy();
        GameHost.runUntil(() -> ShadowAMTRoot.last("shutdown") != null);
    }

    @Test
    public void eventsAndParamsReachTheBackendAndThePingStopsOnceTheGameIsUp()
    {
        // Cleared first because the static list outlives each test.
        msLogged.clear();
        GameHost.installDevice(true);
        mController = Robolectric.buildActivity(RecordedActivity.class).setup();
        // Waits until the engine has been asked to process at least once.
        GameHost.runUntil(() -> !ShadowAMTRoot.calls("process").isEmpty());

        // An empty value leaves a trailing slash, so on_create logged with an empty value reads
        // start_game/platform_init/on_create/.
        assertTrue(msLogged.contains("start_game/platform_init/on_create/"));
        assertTrue(msLogged.contains("start_game/platform_init/on_got_advertising_id/"));
        assertTrue(msLogged.stream().anyMatch(e -> e.startsWith("display_resolution=")));
        GameHost.runUntil(() -> msLogged.contains("start_game/init_ping/1/"));

        AMTRoot.logFirebaseEvent("start_game", "bfg_start", "game_objects_created", "");
        AMTRoot.setFirebaseParam("level", "3");
        assertTrue(msLogged.contains("start_game/bfg_start/game_objects_created/"));
        assertTrue(msLogged.contains("level=3"));
        // Counts the pings so far, idles 300 times, and expects no new ping in that time.
        int pings = (int) msLogged.stream().filter(e -> e.contains("init_ping")).count();
        for (int i = 0; i < 300; i++)
            GameHost.idle();
        assertFalse(msLogged.stream().filter(e -> e.contains("init_ping")).count() > pings);
    }
}
