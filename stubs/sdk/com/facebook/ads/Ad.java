package com.facebook.ads;

/** Stand-in for Audience Network (stubs/): an ad and its placement. */
public interface Ad
{
    String getPlacementId();
    void destroy();
}
