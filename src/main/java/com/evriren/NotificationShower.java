/*
 * Posts the app's single local notification and keeps every message shown since the list was last
 * cleared. Each show call appends its message and rebuilds the notification under id 0, replacing
 * the previous one. One message appears as plain text; several are merged into an inbox style,
 * newest first. removeAllShown and onNotificationDismissed reset the list so the next message
 * starts fresh, and a toast repeats each new message.
 */
package com.evriren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class NotificationShower
{
    private static final String DEFAULT_ICON_NAME       = "ic_launcher";
    private static final String DEFAULT_SMALL_ICON_NAME = "notif_default_small";
    private static final String NOTIFICATION_CHANNEL_ID = "amt_notification_channel";

    static class ReceivedNotification
    {
        public int tag;
        public String message;

        public ReceivedNotification(int _tag, String _message)
        {
            tag     = _tag;
            message = _message;
        }
    }

    /**
     * Shared across calls; grows until one of the clearing methods runs.
     */
    private static ArrayList<ReceivedNotification> msDisplayedNotifications = new ArrayList<ReceivedNotification>();
    
    public static String getAppName(Context context)
    {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo     applicationInfo = null;
        try
        {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch(final PackageManager.NameNotFoundException e)
        {
        }

        // Falls back to the label Unknown when the package lookup fails.
        return (String)(applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }
    
    public static void removeAllShown(Context context)
    {
        // The list is cleared first, and any failure cancelling, such as a missing service, is
        // swallowed.
        try
        {
            msDisplayedNotifications.clear();
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        } catch(Exception e)
        {
        }
    }

    public static void onNotificationDismissed()
    {
    	msDisplayedNotifications.clear();
    }
    
    /**
     * iconName must be non-null; an empty name selects the default small icon, and getIdentifier
     * yields 0 for a name with no drawable.
     */
    public static void show(Context context, PendingIntent pendingIntent, PendingIntent deleteIntent, int notifFlags, int tag, String text, String iconName)
    {
        if(iconName.length() <= 0)
            iconName = DEFAULT_SMALL_ICON_NAME;

        // Added before building so the size checks below include this message.
        msDisplayedNotifications.add(new ReceivedNotification(tag, text));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(getAppName(context));
        builder.setDefaults(notifFlags);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(deleteIntent);
        builder.setAutoCancel(true);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(DEFAULT_ICON_NAME, "mipmap", context.getPackageName()));
        builder.setLargeIcon(icon);

        builder.setSmallIcon(context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));

        if(msDisplayedNotifications.size() > 1)
        {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(getAppName(context));

            // Newest messages first, at most five of them
            String shortText = "";
            int count = 0;
            // Walks from the newest entry. With seven messages it adds indices 6 down to 2, then
            // on the sixth pass count is 5. That pass appends a space and ..., adds a ... line and
            // stops.
            for(int i = msDisplayedNotifications.size() - 1; i >= 0; --i)
            {
                if(count > 0)
                    shortText += " ";

                if(count > 4)
                {
                    shortText += "...";
                    inboxStyle.addLine("...");
                    break;
                }

                inboxStyle.addLine(msDisplayedNotifications.get(i).message);
                shortText += msDisplayedNotifications.get(i).message;
                ++count;
            }

            builder.setContentText(shortText);
            // Shows the total number of stored messages, not just the lines listed.
            builder.setContentInfo("" + msDisplayedNotifications.size());
            builder.setStyle(inboxStyle);
        } else
        {
            builder.setContentText(msDisplayedNotifications.get(0).message);
        }

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on Android 8.0 and later; creating it on every call before notify
        // guarantees it is there the first time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "AMT Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Channel description");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 0 makes each call update the same notification.
        notificationManager.notify(0, notification);

        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
