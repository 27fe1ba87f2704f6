/*
 * Hands out tasks that are already done, so listeners and getResult resolve at once.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Stand-in for Google Play services (stubs/): a task that is complete when handed out, with a
 * result, a failure or a cancel, and that calls each listener as it is added.
 */
public class Task<TResult>
{
    private final TResult mResult;
    private final Exception mException;
    private final boolean mCanceled;

    private Task(TResult result, Exception exception, boolean canceled)
    {
        mResult = result;
        mException = exception;
        mCanceled = canceled;
    }

    public static <T> Task<T> forResult(T result)
    {
        return new Task<T>(result, null, false);
    }

    public static <T> Task<T> forException(Exception exception)
    {
        return new Task<T>(null, exception, false);
    }

    public static <T> Task<T> forCanceled()
    {
        return new Task<T>(null, null, true);
    }

    public boolean isComplete()
    {
        return true;
    }

    public boolean isSuccessful()
    {
        return !mCanceled && mException == null;
    }

    public boolean isCanceled()
    {
        return mCanceled;
    }

    public TResult getResult()
    {
        if (!isSuccessful())
            throw new IllegalStateException("Task is not successful", mException);
        return mResult;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X
    {
        if (exceptionType.isInstance(mException))
            throw exceptionType.cast(mException);
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
    {
        // Runs the listener at once on this thread; Play services posts it to the main thread.
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener)
    {
        return addOnCompleteListener(listener);
    }
}
