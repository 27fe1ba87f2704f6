package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/** Stand-in for Google Play services (stubs/): the current player is the signed-in account's. */
public class PlayersClient
{
    private final GoogleSignInAccount mAccount;

    PlayersClient(GoogleSignInAccount account)
    {
        mAccount = account;
    }

    public Task<Player> getCurrentPlayer()
    {
        return Task.forResult(new Player(mAccount.getPlayerId(), mAccount.getDisplayName()));
    }
}
