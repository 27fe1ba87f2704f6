package com.google.android.gms.games;

/** Stand-in for Google Play services (stubs/): loaded data; the stand-in's data is never stale. */
public class AnnotatedData<T>
{
    private final T mData;

    AnnotatedData(T data)
    {
        mData = data;
    }

    public T get()
    {
        return mData;
    }

    public boolean isStale()
    {
        return false;
    }
}
