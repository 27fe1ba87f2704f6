package com.google.android.gms.common.api;

/** Stand-in for Google Play services (stubs/): a failed API call with its status code. */
public class ApiException extends Exception
{
    private final int mStatusCode;

    public ApiException(int statusCode)
    {
        super("API call failed with status " + statusCode);
        mStatusCode = statusCode;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }
}
