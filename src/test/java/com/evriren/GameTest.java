package com.evriren;

import android.content.Intent;

import com.mivadex.TrenchAssault.TAActivity;
import com.mivadex.host.GameHost;
import com.mivadex.host.PlayBillingService;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the game in its host before each test, as GameHost does, and finishes it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
    protected ActivityController<TAActivity> controller;
    protected TAActivity activity;
    protected PlayBillingService billing;
    private boolean mFinished = false;

    /** Runs before the launch: what the device has, and the engine's settings. */
    protected void beforeLaunch()
    {
        // true installs Google Play billing. Subclasses override this method to change the device
        // or the engine settings.
        billing = GameHost.installDevice(true);
    }

    protected Intent launchIntent()
    {
        return null;
    }

    @Before
    public void launch()
    {
        // Settings must be in place before GameHost.launch creates and starts the activity.
        beforeLaunch();
        controller = GameHost.launch(launchIntent());
        activity = controller.get();
    }

    @After
    public void finish()
    {
        // An activity the test has already finished must not be finished a second time.
        if (!mFinished)
            GameHost.finish(controller);
    }

    /** The test has finished the activity itself. */
    protected void finishedHere()
    {
        mFinished = true;
    }

    /** Drives the rest of a finish that the game itself started, and waits for the shutdown. */
    protected void completeFinish()
    {
        finishedHere();
        // The activity must reach destroy before the engine's shutdown call is awaited.
        controller.pause().stop().destroy();
        runUntil(() -> ShadowAMTRoot.last("shutdown") != null);
    }

    protected static void runUntil(BooleanSupplier condition)
    {
        GameHost.runUntil(condition);
    }

    /** Waits for the engine to be told name, and returns that call. */
    protected static ShadowAMTRoot.Call await(String name)
    {
        // Any earlier call of that name satisfies this wait. To wait for a later call, count the
        // calls as the tests do.
        runUntil(() -> ShadowAMTRoot.last(name) != null);
        return ShadowAMTRoot.last(name);
    }

    protected MainView mainView()
    {
        return ((AMTActivity) activity).mMainView;
    }

    /** Lets the engine end its initial loading, as the engine does once it has loaded. */
    protected void completeLoading()
    {
        AMTRoot.onInitialLoadingComplete();
        GameHost.idle();
    }
}
