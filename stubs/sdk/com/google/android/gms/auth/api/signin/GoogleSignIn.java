package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services (stubs/): nobody is signed in until a sign-in result brings an
 * account; signOut clears it.
 */
public class GoogleSignIn
{
    static final int SIGN_IN_FAILED = 12500;

    /**
     * This is kept in memory only, so a new process starts signed out, unlike Play services, which
     * stores the last account.
     */
    static GoogleSignInAccount msAccount = null;

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        return msAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        return new GoogleSignInClient();
    }

    /** No result data is a cancelled sign-in; data without an account id is a failed one. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        if (data == null)
            return Task.forCanceled();

        String id = data.getStringExtra("id");
        if (id == null || id.isEmpty())
            return Task.forException(new ApiException(data.getIntExtra("status", SIGN_IN_FAILED)));

        String playerId = data.getStringExtra("playerId");
        msAccount = new GoogleSignInAccount(id, data.getStringExtra("displayName"), data.getStringExtra("email"),
                playerId != null ? playerId : id);
        return Task.forResult(msAccount);
    }
}
