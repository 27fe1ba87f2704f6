package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Play services (stubs/): the advertising id is a random id kept for the
 * install, with limit-ad-tracking off.
 */
public class AdvertisingIdClient
{
    public static final class Info
    {
        private final String mId;
        private final boolean mLimitAdTracking;

        public Info(String id, boolean limitAdTracking)
        {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId()
        {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return mLimitAdTracking;
        }
    }

    /**
     * Works on any thread, unlike Play services, whose call throws on the main thread; the id is
     * kept in this app's preferences.
     */
    public static Info getAdvertisingIdInfo(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("gms_advertising_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id, false);
    }
}
