/*
 * Adapts Unity Ads to IAdService. The constructor initializes the SDK with the first service
 * parameter as game id, in debug mode when the activity is, and registers this object as listener.
 * Unit ids the game asks for go into mUnitIds, while onUnityAdsReady adds each placement the SDK
 * reports ready to mLoadedUnitIds; hasAd intersects the two for an empty id. show removes a
 * placement from the loaded set, and onUnityAdsFinish reports whether playback completed.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.unity3d.ads.UnityAds;

import java.util.HashSet;

public class AdUnityImplementation implements IAdService, com.unity3d.ads.IUnityAdsListener
{
    private final String TAG = "AdUnityImplementation";

    IAdServiceListener mAdListener;

    private boolean     mUnityResult    = false;

    /**
     * Placements requested through loadVideo; ready events for others are stored but not
     * announced.
     */
    private HashSet<String> mUnitIds        = new HashSet<>();
    /**
     * Placements the SDK has reported ready; show removes one before playing it.
     */
    private HashSet<String> mLoadedUnitIds  = new HashSet<>();

    public AdUnityImplementation()
    {
        AMTActivity activity = AMTActivity.get();

        String[] params = AdServicesHelper.getParams(getType());

        if(UnityAds.isSupported())
        {
            UnityAds.initialize(activity, params[0], this, AMTActivity.isDebug());
            UnityAds.setDebugMode(AMTActivity.isDebug());
        } else
            AMTActivity.log(TAG, "is not supported by this device");
    }

    @Override
    public void loadVideo(String unitId)
    {
        // No SDK load call is made; the unit is registered and its current readiness reported at
        // once.
        mUnitIds.add(unitId);

        if(hasAd(unitId))
            mAdListener.onAdAvailabilityChange(true);
        else
            mAdListener.onAdAvailabilityChange(false);
    }

    @Override
    public boolean hasAd(String unitId)
    {
        // With an empty id, any requested placement that is ready counts; ready placements never
        // requested do not.
        if(unitId.isEmpty())
        {
            for(String uid : mUnitIds)
                if(mLoadedUnitIds.contains(uid))
                    return true;

            return false;
        }
        return mLoadedUnitIds.contains(unitId);
    }

    @Override
    public AdServiceType getType()
    {
        return AdServiceType.asUnity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void destroy() {}

    @Override
    public void setAdvertisingId(String googleId) {}

    @Override
    public boolean show(String unitId)
    {
        AMTActivity activity = AMTActivity.get();

        // Removed even if the SDK is not ready, so hasAd is false until onUnityAdsReady fires
        // again for it.
        if(mLoadedUnitIds.contains(unitId))
            mLoadedUnitIds.remove(unitId);

        if(activity != null && UnityAds.isReady(unitId))
        {
            mUnityResult = false;

            AMTActivity.log(TAG, "--- Show ads = " + unitId);

            UnityAds.show(activity, unitId);
            return true;
        }
        return false;
    }

    @Override
    public void addAdServiceListener(IAdServiceListener listener)
    {
        mAdListener = listener;
    }

    //#UNITY IN-GAME ADS

    @Override
    public void onUnityAdsReady(String zoneId)
    {
        AMTActivity.log(TAG, "campaign fetched successfully for " + zoneId);

        mLoadedUnitIds.add(zoneId);

        if(mAdListener != null && mUnitIds.contains(zoneId))
            mAdListener.onAdAvailabilityChange(true);
    }

    @Override
    public void onUnityAdsStart(String zoneId) {}

    @Override
    public void onUnityAdsFinish(String zoneId, UnityAds.FinishState finishState)
    {
        // Any finish state other than COMPLETED reports no reward.
        mUnityResult = finishState == UnityAds.FinishState.COMPLETED;

        if(mAdListener != null)
            mAdListener.onAdFinished(mUnityResult);

        // Reset after reporting so the next finish starts from no reward.
        mUnityResult = false;
    }


    /* There was an error with the Unity in-game ads. */
    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message)
    {
        // Errors are only logged; the listener is not notified.
        AMTActivity.log(TAG, "Error: " + message);
    }
}
