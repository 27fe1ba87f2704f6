package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for AdMob (stubs/): a non-empty unit loads, an empty one fails to load; show plays the
 * loaded ad to its end. Callbacks arrive on the main thread after the call that causes them.
 */
public class RewardedVideoAd
{
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener = null;
    private boolean mLoaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
        mListener = listener;
    }

    public void loadAd(final String adUnitId, AdRequest request)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Loading succeeds for any non-empty unit id with no network request, where AdMob
                // fetches an ad from its servers.
                mLoaded = adUnitId != null && !adUnitId.isEmpty();
                if (mListener == null)
                    return;
                if (mLoaded)
                    mListener.onRewardedVideoAdLoaded();
                else
                    mListener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    public void show()
    {
        if (!mLoaded)
            return;
        mLoaded = false;
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mListener == null)
                    return;
                mListener.onRewardedVideoAdOpened();
                mListener.onRewardedVideoStarted();
                // The reward is always one "coins", where AdMob takes it from the ad unit's
                // settings.
                mListener.onRewarded(new RewardItem("coins", 1));
                mListener.onRewardedVideoCompleted();
                mListener.onRewardedVideoAdClosed();
            }
        });
    }

    /**
     * Empty here, while AdMob pauses the ad's playback.
     */
    public void pause(Context context)
    {
    }

    public void resume(Context context)
    {
    }

    public void destroy(Context context)
    {
        mListener = null;
        mLoaded = false;
    }
}
