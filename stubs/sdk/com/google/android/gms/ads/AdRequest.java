package com.google.android.gms.ads;

/** Stand-in for AdMob (stubs/): an ad request; the stand-in needs nothing from it. */
public class AdRequest
{
    public static final class Builder
    {
        /**
         * The device id is ignored here, whereas AdMob's builder records test devices.
         */
        public Builder addTestDevice(String deviceId)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
