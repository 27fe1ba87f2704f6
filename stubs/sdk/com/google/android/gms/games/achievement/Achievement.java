package com.google.android.gms.games.achievement;

/**
 * Stand-in for Google Play services (stubs/): one achievement and its progress. An entry of a
 * loaded buffer can be read only until the buffer is released; freeze keeps a copy.
 */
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
    private boolean mReleased = false;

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

    /** A copy that outlives its buffer, and that later step changes leave alone. */
    public Achievement freeze()
    {
        checkValid();
        return new Achievement(mId, mName, mDescription, mType, mCurrentSteps, mTotalSteps, mState);
    }

    void release()
    {
        mReleased = true;
    }

    private void checkValid()
    {
        if (mReleased)
            throw new IllegalStateException("The achievement's buffer was released");
    }

    /** Raises the progress to at least steps, up to the total. */
    public void raiseSteps(int steps)
    {
        mCurrentSteps = Math.min(mTotalSteps, Math.max(mCurrentSteps, steps));
        if (mCurrentSteps >= mTotalSteps)
            mState = STATE_UNLOCKED;
    }

    public String getAchievementId()
    {
        checkValid();
        return mId;
    }

    public String getName()
    {
        checkValid();
        return mName;
    }

    public String getDescription()
    {
        checkValid();
        return mDescription;
    }

    public int getType()
    {
        checkValid();
        return mType;
    }

    public int getState()
    {
        checkValid();
        return mState;
    }

    public int getCurrentSteps()
    {
        checkValid();
        return mCurrentSteps;
    }

    public int getTotalSteps()
    {
        checkValid();
        return mTotalSteps;
    }
}
