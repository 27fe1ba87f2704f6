package com.google.android.gms.games.achievement;

/** Stand-in for Google Play services (stubs/): one achievement and its progress. */
public class Achievement
{
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mId;
    private final String mName;
    private final String mDescription;
    private final int mType;
    private final int mTotalSteps;
    private int mCurrentSteps;
    private int mState;

    public Achievement(String id, String name, String description, int type, int currentSteps, int totalSteps, int state)
    {
        mId = id;
        mName = name;
        mDescription = description;
        mType = type;
        mCurrentSteps = currentSteps;
        mTotalSteps = totalSteps;
        mState = state;
    }

    /** A copy that later increments leave alone, as a loaded buffer's entries are. */
    public Achievement freeze()
    {
        return new Achievement(mId, mName, mDescription, mType, mCurrentSteps, mTotalSteps, mState);
    }

    public void addSteps(int steps)
    {
        mCurrentSteps = Math.min(mTotalSteps, mCurrentSteps + steps);
        if (mCurrentSteps >= mTotalSteps)
            mState = STATE_UNLOCKED;
    }

    public String getAchievementId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public int getType()
    {
        return mType;
    }

    public int getState()
    {
        return mState;
    }

    public int getCurrentSteps()
    {
        return mCurrentSteps;
    }

    public int getTotalSteps()
    {
        return mTotalSteps;
    }
}
