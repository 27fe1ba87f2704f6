/*
 * Adapts Facebook Audience Network rewarded video to IAdService. loadVideo replaces the single
 * RewardedVideoAd and registers this object as its listener; the SDK callbacks below then record
 * the loaded placement and tell the adapter's listener about availability and reward.
 * mLoadedUnitId links the two halves: onAdLoaded sets it, loadVideo and show clear it, and hasAd
 * reads it. Video completion sets mNeedReward, which onRewardedVideoClosed passes on.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;

public class AdFacebookImplementation implements IAdService, com.facebook.ads.RewardedVideoAdListener
{
    private final String TAG = "AdFacebookImplementation";

    private IAdServiceListener  mAdListener         = null;
    private boolean             mNeedReward         = false;
    private RewardedVideoAd     mAd                 = null;
    private String              mLoadedUnitId       = "";

    @Override
    public void loadVideo(String unitId)
    {
        AMTActivity activity = AMTActivity.get();

        if(activity != null)
        {
            // Only one ad is held at a time, so the previous one is destroyed before a new unit id
            // replaces it.
            if(mAd != null)
                mAd.destroy();

            // Cleared so hasAd reports nothing until onAdLoaded fires for the new placement.
            mLoadedUnitId = "";
            mAd           = new RewardedVideoAd(activity.getApplicationContext(), unitId);

            mAd.setAdListener(this);
            mAd.loadAd();
        }
    }

    @Override
    public boolean hasAd(String unitId)
    {
        // An empty unit id asks whether any placement is loaded; otherwise the id must match the
        // loaded placement id.
        if(unitId.isEmpty())
            return !mLoadedUnitId.isEmpty();
        return mLoadedUnitId.equals(unitId);
    }

    @Override
    public AdServiceType getType()
    {
        return AdServiceType.asFacebook;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void destroy()
    {
        if(AMTActivity.get() == null)
            return;

        if(mAd != null)
            mAd.destroy();
    }

    @Override
    public void setAdvertisingId(String googleId) {}

    @Override
    public boolean show(String unitId)
    {
        if(mAd == null)
            return false;

        // Cleared even when nothing is loaded, so hasAd turns false until the next load completes.
        mLoadedUnitId = "";

        if(mAd.isAdLoaded())
        {
            // Reset so a reward from a previous view cannot carry over to this one.
            mNeedReward = false;
            mAd.show();
            return true;
        }

        return false;
    }

    @Override
    public void addAdServiceListener(IAdServiceListener listener)
    {
        mAdListener = listener;
    }

    //#AUDIENCE NETWORK

    @Override
    public void onError(Ad ad, AdError adError)
    {
        if(mAdListener != null)
            mAdListener.onAdAvailabilityChange(false);
    }

    @Override
    public void onAdLoaded(Ad ad)
    {
        mLoadedUnitId = ad.getPlacementId();

        if(mAdListener != null)
            mAdListener.onAdAvailabilityChange(true);
    }

    @Override
    public void onAdClicked(Ad ad)
    {
    }

    @Override
    public void onLoggingImpression(Ad ad)
    {
    }

    @Override
    public void onRewardedVideoCompleted()
    {
        mNeedReward = true;
    }

    @Override
    public void onRewardedVideoClosed()
    {
        if(mAdListener != null)
            mAdListener.onAdFinished(mNeedReward);
    }
}
