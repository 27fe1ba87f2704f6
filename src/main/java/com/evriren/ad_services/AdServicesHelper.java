/*
 * Reads a network's parameter string from AMTRoot by enum ordinal and splits it on '|'; an empty
 * string yields null, which isProvided reports as false.
 */
package com.evriren.ad_services;

import com.evriren.AMTRoot;

public class AdServicesHelper
{
    static public String[] getParams(AdServiceType type)
    {
        String params = AMTRoot.getAdServiceParams(type.ordinal());

        if(params.length() > 0)
            return params.split("\\|");

        return null;
    }

    static public boolean isProvided(AdServiceType type)
    {
        String params[] = getParams(type);

        if(params == null || params.length < 1)
            return false;

        return true;
    }
}
