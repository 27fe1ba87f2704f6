/*
 * Tests launch and the activity's lifecycle against the recorded engine calls. Launch must pass
 * init the app's paths, ids and density before the surface size arrives. The splash screen shows
 * loading progress and must be gone before touches and back presses reach the engine. Pause, stop,
 * restart and resume each produce their engine calls, and exit clears the registered activity.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mivadex.TrenchAssault.R;
import com.mivadex.TrenchAssault.TAActivity;
import com.mivadex.host.GameHost;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Start and life: launch to init, splash, touch, back, pause/resume/stop/start, exit. */
public class StartTest extends GameTest
{
    @Test
    public void launchInitialisesTheEngineWithTheAppsPathsIdsAndDensityThenDraws()
    {
        ShadowAMTRoot.Call init = ShadowAMTRoot.last("init");
        Context app = activity.getApplicationContext();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The test expects these init arguments: source dir at 0, "" at 1, files dir at 2 and 5,
        // cache dir at 4, the stored device id at 6, the advertising id at 7 and density at 10.
        assertEquals(app.getApplicationInfo().sourceDir, init.arg(0));
        assertEquals("", init.arg(1));
        assertEquals(app.getFilesDir().getAbsolutePath(), init.arg(2));
        assertEquals(app.getCacheDir().getAbsolutePath(), init.arg(4));
        assertEquals(app.getFilesDir().getAbsolutePath(), init.arg(5));
        assertEquals(app.getSharedPreferences("AMT_PREFS", Context.MODE_PRIVATE).getString("amt_device_udid_new", null), init.arg(6));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), init.arg(7));
        assertEquals(metrics.density, (Float) init.arg(10), 0f);

        // The engine gets the long side first in landscape, then frames.
        ShadowAMTRoot.Call size = ShadowAMTRoot.last("onSurfaceChanged");
        View view = mainView();
        assertEquals(Math.max(view.getWidth(), view.getHeight()), size.arg(0));
        assertEquals(Math.min(view.getWidth(), view.getHeight()), size.arg(1));
        // init must be recorded before the first surface size.
        assertTrue(ShadowAMTRoot.calls().indexOf(init) < ShadowAMTRoot.calls().indexOf(size));
        assertEquals(activity.getString(R.string.gms_app_id), activity.getGCMSenderID());
    }

    @Test
    public void splashShowsLoadingProgressUntilTheEngineHasLoaded()
    {
        View layout = activity.findViewById(R.id.mainLayout);
        assertNotNull(layout.findViewWithTag("AMTSplashScreen"));
        assertTrue(activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, new android.util.TypedValue(), true));

        // The test expects 4550 to read as "Loading 45%".
        AMTRoot.onInitialLoadingProgress(4550);
        GameHost.idle();
        assertEquals("Loading 45%", ((TextView) activity.findViewById(R.id.loadingText)).getText().toString());

        // Once loading completes, the splash, the loading bar and the loading text are removed,
        // and the main view stays in mainLayout.
        completeLoading();
        assertNull(layout.findViewWithTag("AMTSplashScreen"));
        assertNull(activity.findViewById(R.id.loadingBar));
        assertNull(activity.findViewById(R.id.loadingText));
        assertTrue(mainView().getParent() == layout);
    }

    @Test
    public void touchReachesTheEngineOnceTheSplashIsGone()
    {
        completeLoading();
        // For a down at (10, 20), the engine gets xs as 10, 20, then -1, and arg(4) is 0, which is
        // also the value of ACTION_DOWN.
        mainView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        ShadowAMTRoot.Call input = await("onInputEvent");

        float[] xs = (float[]) input.arg(0);
        assertEquals(10f, xs[0], 0f);
        assertEquals(20f, xs[1], 0f);
        assertEquals(-1f, xs[2], 0f);
        assertEquals(0, input.arg(4));
    }

    @Test
    public void backGoesToTheEngineOnlyAfterTheSplash()
    {
        // A back press during the splash neither reaches the engine nor finishes the activity;
        // only the press after loading is counted.
        activity.onBackPressed();
        GameHost.idle();
        completeLoading();
        activity.onBackPressed();
        await("onBackBtnPressed");

        assertEquals(1, ShadowAMTRoot.calls("onBackBtnPressed").size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheEngineAndItRunsInTheBackgroundForItsSeconds()
    {
        completeLoading();
        // With this set, process keeps being called after pause; more than three further calls
        // show the engine runs on in the background.
        ShadowAMTRoot.setMultiplayerNeedRunInBg(1);

        controller.pause();
        await("onDeactivate");
        int processes = ShadowAMTRoot.calls("process").size();
        runUntil(() -> ShadowAMTRoot.calls("process").size() > processes + 3);

        controller.stop();
        await("onEnterBackground");
        // restart gives onResumeForeground, and resume gives a second onActivate, the first having
        // come from launch.
        controller.restart();
        await("onResumeForeground");
        controller.resume();
        runUntil(() -> ShadowAMTRoot.calls("onActivate").size() == 2);
    }

    @Test
    public void exitAppShutsTheEngineDown()
    {
        AMTRoot.exitApp();
        assertTrue(activity.isFinishing());
        completeFinish();
        // Once finishing completes, no activity is registered.
        assertNull(AMTActivity.get());
    }

    @Test
    public void aNewInstanceDestroyedWhileItWaitsLeavesTheRunningOneRegistered()
    {
        // A second activity created and destroyed while the first runs must not clear the first
        // one's registration.
        Robolectric.buildActivity(TAActivity.class).create().destroy();
        assertSame(activity, AMTActivity.get());
    }

    @Test
    public void aPushNotificationIntentReachesTheEngine()
    {
        // This is the same extra that a push notification's tap carries.
        controller.newIntent(new Intent(activity, activity.getClass()).putExtra("remoteNotificationPushId", "push-7"));
        assertEquals("push-7", await("onReceivePushNotification").arg(0));
    }
}
