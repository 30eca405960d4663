/*
 * Tests local and push notifications under Robolectric. An activity is brought up once, so that
 * the notification channel exists and FCMManager has its main-looper handler. Scheduling is
 * checked through the shadow AlarmManager, and each PendingIntent is opened to read the saved
 * intent. Posting is checked through the shadow NotificationManager, and the toasts through
 * ShadowToast.
 */
package com.miveza.android014.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.miveza.android014.MainActivity;
import com.miveza.android014.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Application context;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void start() {
        // Only onCreate's side effects are needed, so the activity is paused at once.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
    }

    @Test
    public void schedulingSetsAndRemovesAlarms() {
        long now = System.currentTimeMillis();
        // A delay of 60 shows up as a trigger about 60000 ms away, so the delay is in seconds; 5 s
        // allows for slow runs.
        NotificationUtility.registLocalNotification(context, "title", "message", 3, 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 5000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("title", intent.getStringExtra("TITLE"));
        assertEquals("message", intent.getStringExtra("MESSAGE"));
        assertEquals(3, intent.getIntExtra("REQUEST_CODE", -1));
        // Cancelling request code 3 removes the only alarm, so none is left.
        NotificationUtility.unregistLocalNotification(context, 3);
        assertNull(alarms.getNextScheduledAlarm());

        // The interval is also given in seconds: 2592000 s becomes 2592000000 ms (30 days). Code
        // 32 is accepted.
        NotificationUtility.registLocalNotificationRepeat(context, "title", "message", 32, 60, 2592000);
        assertEquals(2592000000L, alarms.getNextScheduledAlarm().getIntervalMs());
        // Removing all also cancels the alarm with code 32.
        NotificationUtility.unregistAllLocalNotification(context);
        assertNull(alarms.getNextScheduledAlarm());

        // 32 is accepted and -1 and 33 are rejected, on both the one-time and the repeating path.
        for (int code : new int[] {-1, 33}) {
            try {
                NotificationUtility.registLocalNotification(context, "title", "message", code, 60);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            try {
                NotificationUtility.registLocalNotificationRepeat(context, "title", "message", code, 60, 60);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void localNotificationIsPostedUnderItsRequestCode() {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("TITLE", "title");
        intent.putExtra("MESSAGE", "message");
        intent.putExtra("REQUEST_CODE", 5);
        // Called directly with the extras an alarm would carry; the notification id is taken from
        // REQUEST_CODE (5).
        new LocalNotificationReceiver().onReceive(context, intent);

        Notification notification = notifications.getNotification(5);
        assertEquals("title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("message", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.default_notification_channel_id), notification.getChannelId());
        // Tapping opens MainActivity with the same title, message and request code.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("title", tap.getStringExtra("TITLE"));
        assertEquals("message", tap.getStringExtra("MESSAGE"));
        assertEquals(5, tap.getIntExtra("REQUEST_CODE", -1));
        assertEquals("message", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushNotificationIsPostedAndToasted() {
        FCMReceiver receiver = Robolectric.setupService(FCMReceiver.class);
        // A message with no notification part posts nothing.
        receiver.onMessageReceived(new RemoteMessage(null));
        assertEquals(0, notifications.size());

        receiver.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("title", "body")));
        // A push is posted under id 0.
        Notification notification = notifications.getNotification(0);
        assertEquals("title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("body", notification.extras.getString(Notification.EXTRA_TEXT));
        // The toast goes through FCMManager's main-looper handler, so it appears only once the
        // looper has run its queue.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("body", ShadowToast.getTextOfLatestToast());
    }
}
