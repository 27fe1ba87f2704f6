package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play services (stubs/): a signed-in account. */
public class GoogleSignInAccount
{
    private final String mId;
    private final String mDisplayName;
    private final String mEmail;
    private final String mPlayerId;

    GoogleSignInAccount(String id, String displayName, String email, String playerId)
    {
        mId = id;
        mDisplayName = displayName;
        mEmail = email;
        mPlayerId = playerId;
    }

    /** The games player of this account. */
    public String getPlayerId()
    {
        // The real account has no getPlayerId.
        return mPlayerId;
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
