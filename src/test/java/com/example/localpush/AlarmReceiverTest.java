/*
 * Robolectric tests of AlarmReceiver's local notification scheduling. They check that Register
 * schedules an RTC_WAKEUP alarm and records the id in the Notification preferences, and that the
 * fired broadcast posts the notification and marks a one-shot alarm done. They also check that
 * Unregister cancels the alarm, and that a boot broadcast re-registers only the repeating alarm
 * still recorded, even with no current Unity activity.
 */
package com.example.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private Application app;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registration runs with a current activity set here. The boot test clears it to show that
        // re-registering on boot does not need one.
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void registeredAlarmPostsItsNotificationAndUnregisterCancelsIt() {
        long before = System.currentTimeMillis();
        AlarmReceiver.Register(3, "name", "Dinner", "Come back", 60, false);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must lie between before + 60000 and now + 60000, so the argument 60 is a
        // delay of 60 seconds counted from the Register call.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        SharedPreferences saved = app.getSharedPreferences("Notification", Context.MODE_PRIVATE);
        // The id is stored under its string form. Later reads use default 0 yet expect -1, so
        // firing or Unregister stores -1 rather than removing the key.
        assertEquals(1, saved.getInt("3", -1));

        // The alarm goes off: its broadcast reaches the receiver.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, fired);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(3);
        assertEquals("Dinner", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        // A one-shot alarm that has fired is not re-armed after a reboot.
        assertEquals(-1, saved.getInt("3", 0));

        AlarmReceiver.Register(4, "name", "Later", "Again", 60, true);
        AlarmReceiver.Unregister(4);
        // Every alarm still scheduled is checked, so the test passes only if none carries id 4.
        for (ShadowAlarmManager.ScheduledAlarm left : shadowOf(alarms).getScheduledAlarms()) {
            assertNotEquals(4, shadowOf(left.operation).getSavedIntent().getIntExtra("id", -1));
        }
        assertEquals(-1, saved.getInt("4", 0));
    }

    @Test
    public void bootRegistersTheSavedAlarmsAgainWithoutAUnityActivity() {
        AlarmReceiver.Register(5, "name", "Daily", "Reward", 3600, true);
        AlarmReceiver.Register(6, "name", "Once", "Gone", 3600, false);
        AlarmReceiver.Unregister(6);
        // Clearing all scheduled alarms stands in for the reboot, so any alarm seen afterwards was
        // rebuilt by the boot broadcast.
        ShadowAlarmManager.reset();
        UnityPlayer.currentActivity = null;

        new AlarmReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));

        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The repeating alarm 5 comes back with a one-day interval, while the unregistered
        // one-shot alarm 6 does not return.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(5, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1));
    }
}
