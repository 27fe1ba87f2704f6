/*
 * Schedules local notifications with AlarmManager and receives the alarms as a broadcast. schedule
 * stores the message and options as intent extras on a pending broadcast keyed by a recycled id,
 * and it records that id with the caller's tag so cancel can find alarms by tag. onReceive either
 * hands the tag to the running activity or posts a notification through NotificationShower that
 * relaunches the app. The scheduled list lives only in static memory, while cancelAll cancels
 * every id slot directly.
 */
package com.evriren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class LocalNotification extends BroadcastReceiver
{
	/**
	 * Ids cycle through 0 to 31, which caps the number of pending alarms; a 33rd schedule reuses
	 * id 0 and replaces that alarm.
	 */
	private static final int MAX_SCHEDULED_NOTIFICATIONS = 32;

	private static ArrayList<ScheduledNotification> msScheduledNotifications = new ArrayList<ScheduledNotification>();
	private static int msNotificationIdCounter = 0;
	private static String SHOW_NOTIFICATION_ACTION = ".LOCAL_NOTIFICATION";
	private static String DISMISS_NOTIFICATION_ACTION = ".DISMISS_LOCAL_NOTIFICATION";
	
	static class ScheduledNotification
	{
		int tag;
		int id;
		ScheduledNotification(int id, int tag)
		{
			this.id = id;
			this.tag = tag;
		}
	};
	
	private static int getNewNotificationId()
	{
		if (msNotificationIdCounter >= MAX_SCHEDULED_NOTIFICATIONS)
			msNotificationIdCounter = 0;
		return msNotificationIdCounter++;
	}
	
	public static boolean schedule(String message, int delayInSeconds, int tag, boolean withSound, boolean withVibro, String iconPath)
	{
		AMTActivity activ = AMTActivity.get();
		if (activ == null)
			return false;
		
        // The id becomes the PendingIntent request code. Intents that differ only in extras count
        // as the same, so the request code is what keeps up to 32 alarms apart.
        final int id = getNewNotificationId();

        Context context = activ.getApplicationContext();

        Intent alarmIntent = new Intent(context, LocalNotification.class);
        alarmIntent.setAction(activ.getPackageName() + SHOW_NOTIFICATION_ACTION);
        alarmIntent.putExtra("tag", tag);
        alarmIntent.putExtra("message", message);
        alarmIntent.putExtra("withSound", withSound);
        alarmIntent.putExtra("withVibrate", withVibro);
        alarmIntent.putExtra("icon", iconPath);
        // FLAG_UPDATE_CURRENT writes the new extras into an existing pending intent with the same
        // id. Setting an alarm for that same pending intent replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        // The delay is added to the current wall-clock time. RTC alarms do not wake a sleeping
        // device, so delivery can wait until the device wakes.
        calendar.add(Calendar.SECOND, delayInSeconds);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        
        // An earlier entry in this slot, fired or replaced, no longer owns the id.
        for (Iterator<ScheduledNotification> it = msScheduledNotifications.iterator(); it.hasNext(); )
        	if (it.next().id == id)
        		it.remove();
        msScheduledNotifications.add(new ScheduledNotification(id, tag));
        return true;
	}
	
	private static void _cancelNotificationIntentByNotificationId(int id)
	{
        AMTActivity activ = AMTActivity.get();
        if(activ == null)
        {
        	return;
        }
        
        Context context = activ.getApplicationContext();
        
        //The intent must match the one used in schedule, so the alarm's pending intent is found.
        Intent alarmIntent = new Intent(context, LocalNotification.class);
        alarmIntent.setAction(activ.getPackageName() + SHOW_NOTIFICATION_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        try
        {
        	alarmManager.cancel(pendingIntent);
        }
        catch(Exception ex)
        {
        	AMTActivity.log("LocalNotificationReceiver", "Cancel fail, error was occured: " + ex.getMessage());
        	ex.printStackTrace();
        }
	}
	
	/**
	 * Cancels every alarm with this tag, since several schedule calls may share one tag.
	 */
	public static void cancel(int tag)
	{
		AMTActivity activ = AMTActivity.get();
		if (activ == null)
			return;
		
		Iterator<ScheduledNotification> it = msScheduledNotifications.iterator(); 
		while(it.hasNext())
		{
			ScheduledNotification val = it.next();
			if (val.tag == tag)
			{
				_cancelNotificationIntentByNotificationId(val.id);
				it.remove();
			}
		}
	}

	public static void cancelAll()
	{
		AMTActivity activ = AMTActivity.get();
		if (activ == null)
			return;
		
		Context context = activ.getApplicationContext();

		// Goes over all 32 slots rather than the list, so alarms not recorded in the list are
		// cancelled too.
		for (int id = 0; id < MAX_SCHEDULED_NOTIFICATIONS; id++)
		{
			_cancelNotificationIntentByNotificationId(id);
		}
		msScheduledNotifications.clear();
		
		NotificationShower.removeAllShown(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			String action = intent.getAction();
			if(action.equals(context.getPackageName() + SHOW_NOTIFICATION_ACTION))
			{
				int tag = intent.getExtras().getInt("tag");
				String message = intent.getExtras().getString("message");
				boolean withSound = intent.getExtras().getBoolean("withSound");
				boolean withVibro = intent.getExtras().getBoolean("withVibrate");
				String iconPath = intent.getExtras().getString("icon");
				
				AMTActivity activ = AMTActivity.get();
				// A started activity gets the tag directly, and no notification is shown.
				if(activ != null && activ.isStarted())
				{
					activ.onLocalNotificationReceived(tag);
				}
				else
				{
					// The tag travels as the localNotificationTag extra, so the launched activity
					// can tell which notification opened it.
					Intent activIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					activIntent.setAction(Intent.ACTION_MAIN);
					activIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					activIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activIntent.putExtra("localNotificationTag", tag);
					PendingIntent activationIntent = PendingIntent.getActivity(context, 0, activIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					Intent dismissIntent = new Intent(context, LocalNotification.class);
					dismissIntent.setAction(context.getPackageName() + DISMISS_NOTIFICATION_ACTION);
					// This pending intent comes back to this receiver with the dismiss action,
					// which the branch below handles.
					PendingIntent onDismissIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					// Lights are always requested; sound and vibration are added as flag bits only
					// when asked for.
					int defaults = Notification.DEFAULT_LIGHTS;
					if (withSound)
						defaults |= Notification.DEFAULT_SOUND;
					if (withVibro)
						defaults |= Notification.DEFAULT_VIBRATE;
					
					NotificationShower.show(context, activationIntent, onDismissIntent, defaults, tag, message, iconPath);
				}
			}
			else if(action.equals(context.getPackageName() + DISMISS_NOTIFICATION_ACTION))
			{
				NotificationShower.onNotificationDismissed();
			}
		}
		catch(Exception ex)
		{
			AMTActivity.log("LocalNotificationReceiver", "Error was occured: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
