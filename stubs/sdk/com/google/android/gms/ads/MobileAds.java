package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/** Stand-in for AdMob (stubs/): initialised with the app id; one rewarded video instance. */
public class MobileAds
{
    private static String msAppId = null;
    private static RewardedVideoAd msRewardedVideoAd = null;

    public static void initialize(Context context, String appId)
    {
        msAppId = appId;
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context)
    {
        if (msAppId == null)
            throw new IllegalStateException("MobileAds.initialize was not called");
        if (msRewardedVideoAd == null)
            msRewardedVideoAd = new RewardedVideoAd();
        return msRewardedVideoAd;
    }
}
