package com.mivadex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.mivadex.TrenchAssault.TAActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start (stubs/, an example, not a test): starts the game in its host. Robolectric builds
 * TAActivity from the real manifest and TAApplication; this does what a device would do and no
 * more (it creates facebook-core's FacebookInitProvider, declared in the manifest, and has Google
 * Play's billing service), runs the main looper while the GL thread works until the engine
 * stand-in was initialised and drew frames, prints what the engine was told, and finishes the
 * activity, so that the engine shuts down.
 *
 * mvn -B test -Dtest=GameHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost
{
    private static final long TIMEOUT_MS = 20000;

    /**
     * What the device has before the game starts: the manifest's FacebookInitProvider created, and
     * Google Play's billing service when googlePlay is set (returned, to list items in it). The
     * engine stand-in starts anew.
     */
    public static PlayBillingService installDevice(boolean googlePlay)
    {
        ShadowAMTRoot.reset();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        return googlePlay ? PlayBillingService.install(app) : null;
    }

    /** Launches the game as the launcher does, and runs until the engine has drawn frames. */
    public static ActivityController<TAActivity> launch(Intent intent)
    {
        if (intent == null)
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<TAActivity> controller = Robolectric.buildActivity(TAActivity.class, intent).setup();
        runUntil(() -> !ShadowAMTRoot.calls("process").isEmpty());
        return controller;
    }

    /** Finishes the activity as the system does, and runs until the engine has shut down. */
    public static void finish(ActivityController<TAActivity> controller)
    {
        controller.get().finish();
        controller.pause().stop().destroy();
        runUntil(() -> ShadowAMTRoot.last("shutdown") != null);
        idle();
    }

    /** Runs the main looper, with its clock, while other threads work, until condition holds. */
    public static void runUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                List<ShadowAMTRoot.Call> calls = ShadowAMTRoot.calls();
                throw new IllegalStateException("Timed out; the engine was last told: " + calls.subList(Math.max(0, calls.size() - 20), calls.size()));
            }
            idle();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** Runs what is due on the main looper, moving its clock on by 10 ms. */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void start()
    {
        installDevice(true);
        ActivityController<TAActivity> controller = launch(null);
        runUntil(() -> ShadowAMTRoot.calls("process").size() >= 30);
        finish(controller);

        System.out.println("The engine was told:");
        List<ShadowAMTRoot.Call> calls = ShadowAMTRoot.calls();
        for (int i = 0; i < calls.size(); )
        {
            int j = i;
            while (j < calls.size() && calls.get(j).toString().equals(calls.get(i).toString()))
                j++;
            System.out.println("  " + calls.get(i) + (j - i > 1 ? " x" + (j - i) : ""));
            i = j;
        }
    }
}
