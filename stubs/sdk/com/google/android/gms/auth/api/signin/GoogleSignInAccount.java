package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play services (stubs/): a signed-in account. */
public class GoogleSignInAccount
{
    private final String mId;
    private final String mDisplayName;
    private final String mEmail;

    GoogleSignInAccount(String id, String displayName, String email)
    {
        mId = id;
        mDisplayName = displayName;
        mEmail = email;
    }

    public String getId()
    {
        return mId;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public String getEmail()
    {
        return mEmail;
    }
}
