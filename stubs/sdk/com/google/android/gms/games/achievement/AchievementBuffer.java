package com.google.android.gms.games.achievement;

import java.util.List;

/** Stand-in for Google Play services (stubs/): the loaded achievements, readable until release. */
public class AchievementBuffer
{
    private List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements)
    {
        mAchievements = achievements;
    }

    public int getCount()
    {
        return mAchievements.size();
    }

    public Achievement get(int position)
    {
        return mAchievements.get(position);
    }

    public void release()
    {
        for (Achievement a : mAchievements)
            a.release();
    }
}
