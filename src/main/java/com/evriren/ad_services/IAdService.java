/*
 * Contract for rewarded-video adapters: load, check and show by unit id, report events to a
 * listener, and mirror activity lifecycle calls.
 */
package com.evriren.ad_services;

import android.content.Intent;

public interface IAdService
{
    void setAdvertisingId(String googleId);

    void loadVideo(String unitId);
    boolean hasAd(String unitId);
    boolean show(String unitId);

    void addAdServiceListener(IAdServiceListener listener);

    AdServiceType getType();

    void onActivityResult(int requestCode, int resultCode, Intent data);
    void destroy();
    void pause();
    void resume();
}
