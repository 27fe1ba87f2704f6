/*
 * Tests how the game reports Facebook purchase events, registers for push through Play services,
 * and handles incoming pushes and local notifications. Each test drives the game through AMTRoot's
 * statics or through broadcasts, then idles the host. It reads the results back from Robolectric's
 * shadows of the log, services, alarms and notifications, and from the engine calls recorded by
 * ShadowAMTRoot. Pushes and local notifications behave differently depending on whether the
 * activity is in the foreground or has been paused and stopped.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.mivadex.TrenchAssault.R;
import com.mivadex.host.GameHost;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Facebook app events, push registration and messages, local notifications. */
public class NotificationsTest extends GameTest
{
    private static final String PKG = "com.mivadex.TrenchAssault";

    /** The shown list is the process's, kept from earlier tests. */
    @Before
    public void clearShown()
    {
        // Without this, the texts merged in one test would still hold messages posted by an
        // earlier test.
        NotificationShower.removeAllShown(activity);
    }

    private NotificationManager notifications()
    {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AlarmManager alarms()
    {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private void broadcast(Intent intent)
    {
        activity.sendBroadcast(intent);
        // Idling after the send lets the receivers, and anything they post to the main thread, run
        // before the caller asserts.
        GameHost.idle();
    }

    private static Intent push(String alert, String pushId)
    {
        // Either extra may be passed as null, which is how the tests check that a push missing its
        // alert or its id is dropped.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PKG)
                .putExtra("alert", alert).putExtra("push_id", pushId);
    }

    /** The game goes to the background, where notifications are shown instead of handed on. */
    private void toBackground()
    {
        // Idling lets the engine calls caused by pause and stop finish before the test goes on.
        controller.pause().stop();
        GameHost.idle();
    }

    @Test
    public void facebookLogsAPurchaseInUsdWithTheTagAsContentId()
    {
        // Debug mode plus the APP_EVENTS behaviour make the SDK log each app event as text, which
        // ShadowLog captures so the event's parameters can be read back.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AMTRoot.facebookLogPurchase(1.99, "gold-pack");
        // The event is not logged at once, so the test polls the captured log until the purchase
        // event appears.
        runUntil(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs())
                if (item.msg.contains("fb_mobile_purchase"))
                    return true;
            return false;
        });
        // The last matching line is kept; passing it as the assertion message prints the whole
        // event when a check fails.
        String event = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains("fb_mobile_purchase"))
                event = item.msg;
        assertTrue(event, event.contains("\"fb_content_id\":\"gold-pack\""));
        assertTrue(event, event.contains("\"fb_currency\":\"USD\""));
        assertTrue(event, event.contains("1.99"));
    }

    @Test
    public void pushRegistrationWithoutPlayServicesFails()
    {
        // No resolve info is registered for the REGISTER intent here, so registration fails at
        // once. The engine gets false, an empty token and the callback 50, returned as a long.
        AMTRoot.registerForPushNotification(50);
        ShadowAMTRoot.Call registered = await("onRegisterPushNotification");
        assertEquals(false, registered.arg(0));
        assertEquals("", registered.arg(1));
        assertEquals(50L, registered.arg(2));
    }

    @Test
    public void pushRegistrationAsksPlayServicesAndItsAnswerReachesTheEngine()
    {
        Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
        // This ResolveInfo makes the REGISTER intent resolve to the Play services registration
        // service, which lets registration go ahead.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.google.android.gms";
        info.serviceInfo.name = "com.google.android.gms.gcm.C2DMRegistrationService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(register, info);

        // Clearing the started services first makes getNextStartedService return the intent this
        // registration starts.
        shadowOf(activity.getApplication()).clearStartedServices();
        AMTRoot.registerForPushNotification(51);
        GameHost.idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(new ComponentName("com.google.android.gms", info.serviceInfo.name), started.getComponent());
        assertEquals(activity.getString(R.string.gms_app_id), started.getStringExtra("sender"));

        // The answer comes as a REGISTRATION broadcast in the package category; a registration_id
        // extra counts as success and is passed on as the token, with callback 51.
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(PKG).putExtra("registration_id", "token-1"));
        ShadowAMTRoot.Call registered = await("onRegisterPushNotification");
        assertEquals(true, registered.arg(0));
        assertEquals("token-1", registered.arg(1));
        assertEquals(51L, registered.arg(2));

        AMTRoot.registerForPushNotification(52);
        GameHost.idle();
        // An error extra reports failure under the latest request's callback, 52, not the earlier
        // 51.
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(PKG).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // The test waits for a second recorded call, so it cannot read the earlier success by
        // mistake.
        runUntil(() -> ShadowAMTRoot.calls("onRegisterPushNotification").size() == 2);
        assertEquals(false, ShadowAMTRoot.last("onRegisterPushNotification").arg(0));
        assertEquals(52L, ShadowAMTRoot.last("onRegisterPushNotification").arg(2));

        Intent unregister = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        // UNREGISTER needs its own resolve info and starts the same service.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(unregister, info);
        shadowOf(activity.getApplication()).clearStartedServices();
        C2DMReceiver.unregister(activity);
        assertEquals(new ComponentName("com.google.android.gms", info.serviceInfo.name),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent());
    }

    @Test
    public void aPushInTheBackgroundIsShownAndItsTapBringsItToTheEngine()
    {
        toBackground();
        broadcast(push("Reinforcements arrived", "p-1"));
        // Pushes, and later merged local notifications, are both expected under notification id 0.
        Notification shown = shadowOf(notifications()).getNotification(0);
        assertNotNull(shown);
        assertEquals("Reinforcements arrived", shadowOf(shown).getContentText().toString());

        // The tap's PendingIntent wraps an activity intent that carries the push id; delivering it
        // through newIntent is how a tap reaches the engine.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("p-1", tap.getStringExtra("remoteNotificationPushId"));
        controller.newIntent(tap);
        assertEquals("p-1", await("onReceivePushNotification").arg(0));
    }

    @Test
    public void aPushWithoutAlertOrIdIsIgnoredAndDismissalStartsANewList()
    {
        toBackground();
        broadcast(push(null, "p-2"));
        broadcast(push("No id", null));
        // Both pushes lacked either alert or push_id, so neither was posted.
        assertNull(shadowOf(notifications()).getNotification(0));

        broadcast(push("first", "p-3"));
        // This broadcast empties the shown list, so "second" stands alone instead of being joined
        // with "first".
        broadcast(new Intent(PKG + ".DISMISS_PUSH_NOTIFICATION"));
        broadcast(push("second", "p-4"));
        assertEquals("second", shadowOf(shadowOf(notifications()).getNotification(0)).getContentText().toString());
    }

    @Test
    public void aLocalNotificationFiringWhileTheGameRunsReachesTheEngine() throws Exception
    {
        // While the game is in the foreground, a fired local notification goes to the engine by
        // its tag, here 5, and is not shown.
        assertTrue(AMTRoot.scheduleLocalNotification("Supplies ready", "", 60, 5, false, false, ""));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        // The trigger lies more than 55 s ahead, which fits the 60 passed in; the 5 s of slack
        // covers the time spent before the check.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 55000);
        // Sending the alarm's PendingIntent fires it now instead of waiting for the alarm.
        alarm.operation.send();
        GameHost.idle();
        assertEquals(5, await("onReceiveLocalNotification").arg(0));
    }

    @Test
    public void localNotificationsInTheBackgroundAreMergedAndTheTapBringsTheTag() throws Exception
    {
        // Seven notifications, tags 1 to 7, are scheduled in the foreground; every alarm then
        // fires after the game has gone to the background.
        for (int i = 1; i <= 7; i++)
            AMTRoot.scheduleLocalNotification("m" + i, "", 60, i, false, false, "");
        toBackground();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms())
            alarm.operation.send();
        GameHost.idle();

        Notification merged = shadowOf(notifications()).getNotification(0);
        assertEquals(activity.getString(R.string.app_name), shadowOf(merged).getContentTitle().toString());
        // The merged text runs newest first and stops after five, m7 to m3, then adds " ..." for
        // the remaining two. The info text holds the total count, 7.
        assertEquals("m7 m6 m5 m4 m3 ...", shadowOf(merged).getContentText().toString());
        assertEquals("7", merged.extras.getString(Notification.EXTRA_INFO_TEXT));
        assertEquals(activity.getResources().getIdentifier("notif_default_small", "drawable", PKG), merged.getSmallIcon().getResId());
        assertNotNull(merged.getLargeIcon());
        // The tap carries the newest tag, 7, and no firing reached the engine while the game was
        // in the background.
        assertEquals(7, shadowOf(merged.contentIntent).getSavedIntent().getIntExtra("localNotificationTag", 0));
        assertNull(ShadowAMTRoot.last("onReceiveLocalNotification"));
    }

    @Test
    public void requestCodesWrapAtThirtyTwoAndCancelGoesByTagOrAll()
    {
        // Thirty-three notifications with tags 100 to 132 are scheduled. Request codes wrap after
        // 32, so the 33rd reuses the first code and replaces that alarm, leaving 32.
        for (int i = 0; i < 33; i++)
            AMTRoot.scheduleLocalNotification("n" + i, "", 60, 100 + i, false, false, "");
        assertEquals(32, shadowOf(alarms()).getScheduledAlarms().size());

        // Cancelling by tag removes only that alarm, and cancelling all removes every remaining
        // one.
        AMTRoot.cancelLocalNotification(110);
        assertEquals(31, shadowOf(alarms()).getScheduledAlarms().size());
        AMTRoot.cancelAllLocalNotifications();
        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
    }
}
