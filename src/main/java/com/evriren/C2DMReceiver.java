/*
 * Handles push registration and incoming push messages through platform broadcasts and service
 * intents. register and unregister send request intents to the push service, and its replies
 * arrive at onReceive, which routes registration results, messages and notification dismissals to
 * the matching handler. A single static callback address links a register call with the later
 * registration reply, which is reported to native code on the game thread via AMTRoot. Messages
 * that arrive while the game activity is absent or not started become system notifications that
 * reopen the app.
 */
package com.evriren;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class C2DMReceiver extends BroadcastReceiver {
    /**
     * Native callback of the pending register call; handleRegistration hands it to AMTRoot once
     * and resets it to 0.
     */
    private static long msCompleteCallbackAddress = 0;
    /**
     * Appended to the package name so each app gets its own dismissal action; a package "a.b"
     * yields "a.b.DISMISS_PUSH_NOTIFICATION".
     */
    private static String DISMISS_NOTIFICATION_ACTION = ".DISMISS_PUSH_NOTIFICATION";
    private static String KEY = "c2dmPref";
    private static String REGISTRATION_KEY = "registrationKey";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the three checked here are ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        } else if (intent.getAction().equals(context.getPackageName() + DISMISS_NOTIFICATION_ACTION)) {
            handleNotificationDismissal(context, intent);
        }
    }

    public void handleRegistration(Context context, Intent intent) {
        final String finalToken = intent.getStringExtra("registration_id");
        // An error extra wins over any registration_id in the same intent. Error details are
        // logged only in debug builds, but the failure is reported whenever an activity exists.
        if (intent.getStringExtra("error") != null) {
            final String finalError = intent.getStringExtra("error");
            if (AMTActivity.isDebug()) {
                AMTActivity.log("c2dm", "registration failed");
                if (finalError.equals("SERVICE_NOT_AVAILABLE")) {
                    AMTActivity.log("c2dm", "SERVICE_NOT_AVAILABLE");
                } else if (finalError.equals("ACCOUNT_MISSING")) {
                    AMTActivity.log("c2dm", "ACCOUNT_MISSING");
                } else if (finalError.equals("AUTHENTICATION_FAILED")) {
                    AMTActivity.log("c2dm", "AUTHENTICATION_FAILED");
                } else if (finalError.equals("TOO_MANY_REGISTRATIONS")) {
                    AMTActivity.log("c2dm", "TOO_MANY_REGISTRATIONS");
                } else if (finalError.equals("INVALID_SENDER")) {
                    AMTActivity.log("c2dm", "INVALID_SENDER");
                } else if (finalError.equals("PHONE_REGISTRATION_ERROR")) {
                    AMTActivity.log("c2dm", "PHONE_REGISTRATION_ERROR");
                }
            }
            final AMTActivity activity = AMTActivity.get();
            // Without an activity the callback address is not cleared, so it stays pending.
            if (activity != null) {
                final long completeAddress = msCompleteCallbackAddress;
                msCompleteCallbackAddress = 0L;
                activity.runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AMTRoot.onRegisterPushNotification(false, finalError, completeAddress);
                    }
                });
            }
        } else if (intent.getStringExtra("unregistered") != null) {
            AMTActivity.log("c2dm", "unregistered");
        } else if (finalToken != null) {
            AMTActivity.log("c2dm", "registration id received");
            final AMTActivity activity = AMTActivity.get();
            if (activity != null) {
                final long completeAddress = msCompleteCallbackAddress;
                msCompleteCallbackAddress = 0L;
                activity.runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is checked again on the game thread, since it may be gone
                        // by the time the task runs.
                        if (AMTActivity.get() != null) {
                            AMTRoot.onRegisterPushNotification(true, finalToken, completeAddress);
                        }
                    }
                });
            }
        }
    }

    public void handleMessage(Context context, Intent intent) {
        AMTActivity activity = AMTActivity.get();
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            String alert = intent.getExtras().getString("alert");
            String pushId = intent.getExtras().getString("push_id");
            // Both extras are required; a message missing either is skipped with a log entry.
            if (alert == null || pushId == null) {
                AMTActivity.log("c2dm", "Remote notification is invalid< skipping it.");
                return;
            }
            AMTActivity.log("c2dm", "Remote notification received: '" + alert + "', push id: '" + pushId + "'");
            // A notification is posted only when no started activity exists; otherwise the message
            // is only logged here.
            if (activity == null || !activity.isStarted()) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // The main action, launcher category and CLEAR_TOP|SINGLE_TOP make a tap bring
                // back the app's existing launcher activity instead of stacking a new one; the
                // push ID extra tells it which message opened it.
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIntent.putExtra("remoteNotificationPushId", pushId);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Swiping the notification away broadcasts the package-specific dismiss action,
                // which onReceive routes to handleNotificationDismissal.
                PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + DISMISS_NOTIFICATION_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationShower.show(context, contentIntent, deleteIntent, Notification.DEFAULT_LIGHTS, 65535, alert, "");
            }
        }
    }

    public void handleNotificationDismissal(Context context, Intent intent) {
        NotificationShower.onNotificationDismissed();
    }

    /**
     * Returns a copy of the implicit intent aimed at the first resolved service in package
     * com.google.android.gms, or null when nothing resolves or no service is in that package. From
     * Android 5.0 startService rejects implicit intents, so callers convert first on those
     * versions.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        Intent intentToReturn = null;
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo != null && resolveInfo.size() != 0) {
            for (int i = 0; i < resolveInfo.size(); i++) {
                ResolveInfo serviceInfo = resolveInfo.get(i);
                String packageName = serviceInfo.serviceInfo.packageName;
                String className = serviceInfo.serviceInfo.name;
                if (packageName.equals("com.google.android.gms")) {
                    ComponentName component = new ComponentName(packageName, className);
                    Intent explicitIntent = new Intent(implicitIntent);
                    explicitIntent.setComponent(component);
                    intentToReturn = explicitIntent;
                    break;
                }
            }
            return intentToReturn;
        }
        return null;
    }

    /**
     * The sender ID falls back to the built-in default only when no activity exists.
     */
    public static void register(Context context, final long completeCallback) {
        String senderId = "push-sender@example.com";
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            senderId = activity.getGCMSenderID();
        }
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registrationIntent = createExplicitFromImplicitIntent(context, registrationIntent);
        }
        // The callback is stored only once a request can actually be sent; a null intent means no
        // matching service, which is reported as failure with an empty message.
        if (registrationIntent != null) {
            msCompleteCallbackAddress = completeCallback;
            // The request carries a broadcast PendingIntent as "app" plus the sender ID; the reply
            // comes back as a REGISTRATION broadcast handled by onReceive.
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", senderId);
            context.startService(registrationIntent);
            return;
        }
        msCompleteCallbackAddress = 0L;
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onRegisterPushNotification(false, "", completeCallback);
                }
            });
        }
    }

    /**
     * Does nothing when no matching service resolves, and no result is reported either way.
     */
    public static void unregister(Context context) {
        Intent regIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            regIntent = createExplicitFromImplicitIntent(context, regIntent);
        }
        if (regIntent == null) {
            return;
        }
        regIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        context.startService(regIntent);
    }
}
