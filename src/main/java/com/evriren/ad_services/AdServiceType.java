/*
 * Names ad networks; ordinals index their parameters, and numAdServices counts them.
 */
package com.evriren.ad_services;

public enum AdServiceType
{
    asUnity,
    asAdMob,
    asTapligh,
    asFacebook,

    numAdServices
}
