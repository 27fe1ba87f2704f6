package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services (stubs/): the achievements live in memory, as whoever sets the
 * stand-in up defines them with setAchievements.
 */
public class AchievementsClient
{
    private static final List<Achievement> msAchievements = new ArrayList<Achievement>();

    AchievementsClient()
    {
    }

    /** Replaces the game's achievements. */
    public static synchronized void setAchievements(List<Achievement> achievements)
    {
        msAchievements.clear();
        msAchievements.addAll(achievements);
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
    {
        List<Achievement> copies = new ArrayList<Achievement>();
        synchronized (AchievementsClient.class)
        {
            for (Achievement a : msAchievements)
                copies.add(a.freeze());
        }
        return Task.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(copies)));
    }

    /**
     * Raises an incremental achievement to at least numSteps; it unlocks when it reaches its
     * total.
     */
    public synchronized void setSteps(String id, int numSteps)
    {
        for (Achievement a : msAchievements)
            if (a.getAchievementId().equals(id) && a.getType() == Achievement.TYPE_INCREMENTAL)
                a.raiseSteps(numSteps);
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Task.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
