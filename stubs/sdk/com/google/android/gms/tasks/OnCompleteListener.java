package com.google.android.gms.tasks;

/** Stand-in for Google Play services (stubs/): the listener a Task calls once it is complete. */
public interface OnCompleteListener<TResult>
{
    void onComplete(Task<TResult> task);
}
