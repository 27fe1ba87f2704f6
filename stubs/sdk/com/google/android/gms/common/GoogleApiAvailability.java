package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services (stubs/): services are present (SUCCESS) unless a test makes
 * them missing with setStatus.
 */
public class GoogleApiAvailability
{
    private static final GoogleApiAvailability msInstance = new GoogleApiAvailability();
    private static int msStatus = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance()
    {
        return msInstance;
    }

    /** For tests: the status that isGooglePlayServicesAvailable answers from now on. */
    public static void setStatus(int status)
    {
        msStatus = status;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        return msStatus;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        // This always gives a plain dialog, unlike Play services, which returns null for codes the
        // user cannot resolve.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available (" + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
