package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/** Stand-in for Google Play services (stubs/): starts sign-in and signs out. */
public class GoogleSignInClient
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient()
    {
    }

    /**
     * The sign-in screen answers with the account as extras: "id", "displayName" and "email", and
     * the account's games player id as "playerId".
     */
    public Intent getSignInIntent()
    {
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.msAccount = null;
        return Task.forResult(null);
    }
}
