/*
 * Adapts the Google Mobile Ads rewarded video instance to IAdService. The constructor checks the
 * app id from the service parameters against the admob_app_id string resource, then initializes
 * the SDK and registers this object as listener. loadVideo remembers the requested unit in
 * mCurrentUnitId; onRewardedVideoAdLoaded copies it into mLoadedUnitId, which hasAd reads and show
 * clears. onRewarded sets mNeedReward and onRewardedVideoAdClosed passes it to the listener.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdMobImplementation implements IAdService, RewardedVideoAdListener
{
    private final String TAG = "AdMobImplementation";

    private IAdServiceListener  mAdListener         = null;
    private boolean             mNeedReward         = false;
    private RewardedVideoAd     mAd                 = null;

    private String              mCurrentUnitId      = "";
    private String              mLoadedUnitId       = "";

    public AdMobImplementation()
    {
        AMTActivity activity = AMTActivity.get();

        // The first '|'-separated parameter is the AdMob app id.
        String[] params = AdServicesHelper.getParams(getType());
        AMTActivity.log(TAG, "AdMob APP ID " + params[0]);

        String appId = params[0];

        int index = activity.getRValue("string.admob_app_id");
        String resourceAppId = "";

        // A missing resource leaves resourceAppId empty, which fails the check for any non-empty app
        // id.
        if(index >= 0)
            resourceAppId = activity.getString(index);

        // A mismatch stops construction with an exception before the SDK is initialized.
        if(!appId.equals(resourceAppId))
            throw new RuntimeException("AdMob app_id is invalid!");

        MobileAds.initialize(activity, params[0]);

        // mAd is the SDK's rewarded-video instance; every later call goes through it and checks it
        // for null.
        mAd = MobileAds.getRewardedVideoAdInstance(activity);
        mAd.setRewardedVideoAdListener(this);
    }

    @Override
    public void loadVideo(String unitId)
    {
        if(AMTActivity.get() == null || mAd == null)
            return;

        // Remembered for onRewardedVideoAdLoaded, which receives no unit id.
        mCurrentUnitId = unitId;
        mAd.loadAd(unitId,
                   new AdRequest.Builder().addTestDevice("6E389A631EA55C92E234C8F8571E0FCD").build());
    }

    @Override
    public boolean hasAd(String unitId)
    {
        // An empty unit id asks for any loaded ad; otherwise the id must equal the last loaded
        // unit.
        if(unitId.isEmpty())
            return !mLoadedUnitId.isEmpty();
        return mLoadedUnitId.equals(unitId);
    }

    @Override
    public AdServiceType getType()
    {
        return AdServiceType.asAdMob;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void pause()
    {
        AMTActivity activity = AMTActivity.get();

        if(activity != null)
        {
            // Forwards the activity lifecycle to the SDK; skipped when no activity or ad exists.
            if(mAd != null)
                mAd.pause(activity);
        }
    }

    @Override
    public void resume()
    {
        AMTActivity activity = AMTActivity.get();

        if(activity != null)
        {
            if(mAd != null)
                mAd.resume(activity);
        }
    }

    @Override
    public void destroy()
    {
        AMTActivity activity = AMTActivity.get();

        if(activity != null)
        {
            if(mAd != null)
                mAd.destroy(activity);
            // Nulled only when an activity exists; afterwards loadVideo and show return early.
            mAd = null;
        }
    }

    @Override
    public void setAdvertisingId(String googleId) {}

    @Override
    public boolean show(String unitId)
    {
        if(mAd == null)
            return false;

        // Cleared before the loaded check, so hasAd reports false even if show fails.
        mLoadedUnitId = "";

        if(mAd.isLoaded())
        {
            // Reset so only an onRewarded during this view grants the reward.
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

    //#AdMob Rewards

    @Override
    public void onRewardedVideoAdLoaded()
    {
        AMTActivity.log(TAG,"onRewardedVideoAdLoaded");

        // If loadVideo ran twice before this callback, the later unit id is the one recorded.
        mLoadedUnitId = mCurrentUnitId;

        if (mAdListener != null)
            mAdListener.onAdAvailabilityChange(true);
    }

    @Override
    public void onRewardedVideoAdOpened()
    {
        AMTActivity.log(TAG,"onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted()
    {
        AMTActivity.log(TAG,"onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        AMTActivity.log(TAG,"onRewardedVideoAdClosed");

        // Fires whether or not onRewarded came first; mNeedReward carries the outcome.
        if (mAdListener != null)
            mAdListener.onAdFinished(mNeedReward);
    }

    @Override
    public void onRewarded(RewardItem reward)
    {
        AMTActivity.log(TAG, "onRewarded! currency: " + reward.getType() +
                "  amount: " + reward.getAmount());
        // Only sets the flag; the listener hears of it when the ad closes.
        mNeedReward = true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {
        AMTActivity.log(TAG,"onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        AMTActivity.log(TAG,"onRewardedVideoAdFailedToLoad " + errorCode);

        // A failed load reports unavailability but leaves mLoadedUnitId unchanged.
        if (mAdListener != null)
            mAdListener.onAdAvailabilityChange(false);
    }

    @Override
    public void onRewardedVideoCompleted()
    {
        AMTActivity.log(TAG,"onRewardedVideoCompleted");
    }
}
