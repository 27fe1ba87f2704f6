package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Audience Network (stubs/): a placement loads, an empty one reports an error; show
 * completes the video, then closes it. Callbacks arrive on the main thread after the call that
 * causes them.
 */
public class RewardedVideoAd implements Ad
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementId;
    private RewardedVideoAdListener mListener = null;
    private boolean mLoaded = false;

    public RewardedVideoAd(Context context, String placementId)
    {
        mPlacementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener)
    {
        mListener = listener;
    }

    public void loadAd()
    {
        final Ad ad = this;
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Loading succeeds for any non-empty placement id with no network request, where
                // Audience Network fetches an ad from its servers.
                mLoaded = mPlacementId != null && !mPlacementId.isEmpty();
                if (mListener == null)
                    return;
                if (mLoaded)
                    mListener.onAdLoaded(ad);
                else
                    mListener.onError(ad, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
            }
        });
    }

    public boolean isAdLoaded()
    {
        return mLoaded;
    }

    public boolean show()
    {
        if (!mLoaded)
            return false;
        mLoaded = false;
        final Ad ad = this;
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mListener == null)
                    return;
                mListener.onLoggingImpression(ad);
                // Completion is always reported here, where the real video reports it only when
                // watched to its end.
                mListener.onRewardedVideoCompleted();
                mListener.onRewardedVideoClosed();
            }
        });
        return true;
    }

    @Override
    public String getPlacementId()
    {
        return mPlacementId;
    }

    @Override
    public void destroy()
    {
        mListener = null;
        mLoaded = false;
    }
}
