/*
 * Keeps a set of ready placements and a main-thread handler: initialize fills the set, and show
 * takes one entry out of it.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Unity Ads (stubs/): supported; after initialize its default placements, "video"
 * and "rewardedVideo", are ready; show plays a placement to its end. Callbacks arrive on the main
 * thread after the call that causes them.
 */
public class UnityAds
{
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { INVALID_ARGUMENT, SHOW_ERROR }

    private static final String[] DEFAULT_PLACEMENTS = {"video", "rewardedVideo"};
    private static final Set<String> msReady = new HashSet<String>();
    private static IUnityAdsListener msListener = null;
    private static Handler msHandler = null;

    public static boolean isSupported()
    {
        return true;
    }

    public static synchronized void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode)
    {
        msListener = listener;
        msHandler = new Handler(Looper.getMainLooper());
        msReady.clear();
        if (gameId == null || gameId.isEmpty())
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    msListener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Empty game id");
                }
            });
            return;
        }
        for (final String placement : DEFAULT_PLACEMENTS)
            markReady(placement);
    }

    /**
     * Does nothing here, while Unity Ads turns on its debug logging.
     */
    public static void setDebugMode(boolean debugMode)
    {
    }

    public static synchronized boolean isReady(String placementId)
    {
        return msReady.contains(placementId);
    }

    public static synchronized void show(Activity activity, final String placementId)
    {
        if (!msReady.remove(placementId))
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    msListener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement not ready: " + placementId);
                }
            });
            return;
        }
        post(new Runnable()
        {
            @Override
            public void run()
            {
                msListener.onUnityAdsStart(placementId);
                // Always reports COMPLETED at once, while Unity Ads can report SKIPPED or ERROR
                // after the ad plays.
                msListener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    private static void markReady(final String placementId)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (UnityAds.class)
                {
                    msReady.add(placementId);
                }
                msListener.onUnityAdsReady(placementId);
            }
        });
    }

    private static void post(Runnable r)
    {
        msHandler.post(r);
    }
}
