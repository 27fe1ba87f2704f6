package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Play services (stubs/): keeps each leaderboard's best score in memory. */
public class LeaderboardsClient
{
    private static final Map<String, Long> msBestScores = new HashMap<String, Long>();

    LeaderboardsClient()
    {
    }

    /**
     * Scores stay in this process's memory, shared by every client, and are never sent to the
     * Games servers.
     */
    public void submitScore(String leaderboardId, long score)
    {
        synchronized (msBestScores)
        {
            Long best = msBestScores.get(leaderboardId);
            if (best == null || score > best)
                msBestScores.put(leaderboardId, score);
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId)
    {
        return Task.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("leaderboardId", leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return Task.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}
