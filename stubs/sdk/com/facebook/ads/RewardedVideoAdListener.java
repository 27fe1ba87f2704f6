package com.facebook.ads;

/** Stand-in for Audience Network (stubs/): what a rewarded video reports. */
public interface RewardedVideoAdListener
{
    void onError(Ad ad, AdError adError);
    void onAdLoaded(Ad ad);
    void onAdClicked(Ad ad);
    void onLoggingImpression(Ad ad);
    void onRewardedVideoCompleted();
    void onRewardedVideoClosed();
}
