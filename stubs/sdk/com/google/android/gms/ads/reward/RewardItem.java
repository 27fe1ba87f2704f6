package com.google.android.gms.ads.reward;

/** Stand-in for AdMob (stubs/): the reward of a fully watched video. */
public class RewardItem
{
    private final String mType;
    private final int mAmount;

    RewardItem(String type, int amount)
    {
        mType = type;
        mAmount = amount;
    }

    public String getType()
    {
        return mType;
    }

    public int getAmount()
    {
        return mAmount;
    }
}
