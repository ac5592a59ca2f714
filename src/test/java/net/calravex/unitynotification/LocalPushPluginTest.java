/*
 * Checks LocalPushPlugin and AlarmReceiver together under Robolectric. Each test schedules through
 * the plug-in's static methods, reads the alarms Robolectric recorded, and fires them by sending
 * the PendingIntent and idling the main looper. The tests then inspect the posted notifications or
 * the plug-in's mNotifications table. Because the plug-in keeps its state in static fields, setUp
 * must reset them before every test.
 */
package net.calravex.unitynotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalPushPluginTest {
    /**
     * The end time is far in the future, so repeating alarms are not dropped as already ended.
     */
    private static final String FUTURE = "2099-01-01 00:00:00";
    private Activity activity;
    private AlarmManager alarms;
    private NotificationManager notifications;

    /**
     * Static plug-in state outlives each test. The cached alarmManager and the table are cleared
     * so that nothing from a previous test's activity carries over.
     */
    @Before
    public void setUp() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        LocalPushPlugin.alarmManager = null;
        LocalPushPlugin.mNotifications.clear();
        LocalPushPlugin.setDebug(1);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Fixes the minute and second at 0, turns sound, vibrate and lights off, and leaves the icon
     * names empty so the fallback icons are used.
     */
    private void repeating(int id, int hour, String endTime) {
        LocalPushPlugin.SetRepeatingNotification(id, hour, 0, 0, endTime, "Daily", "Come back", "tick", 0, 0, 0, 0, "", "", 0, "com.example.Game");
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    /**
     * Sending only queues the broadcast; idling the looper runs AlarmReceiver.
     */
    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void oneShotFiresAndShowsItsNotification() throws Exception {
        long before = System.currentTimeMillis();
        // The tenth argument names the small icon. The receiver's fallback for a missing small
        // icon is notify_icon_small, so only "notify_icon_big" given there can pass the check at
        // 201.
        LocalPushPlugin.SetNotification(7, 60000, "Title", "Message", "Ticker", 1, 1, 0, "no_such_icon", "notify_icon_big", 0xFF00FF00, 0, "com.example.Game");
        LocalPushPlugin.SetNotification(8, 120000, "Other", "Message", "Ticker", 0, 0, 0, "", "", 0, 0, "com.example.Game");

        assertEquals(2, scheduled().size());
        ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must lie between the start time plus 60000 and the current time plus 60000,
        // which shows the delay is added to the current time.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        fire(alarm);

        Notification n = shadowOf(notifications).getNotification(7);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", n.tickerText);
        assertEquals(0xFF00FF00, n.color);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals(R.drawable.notify_icon_big, n.getSmallIcon().getResId());
        assertEquals("com.example.Game", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void repeatingAlarmIsDailyAndShowsItsNotification() throws Exception {
        repeating(3, 12, FUTURE);

        ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Mode 1 is what the table records for a repeating entry.
        assertEquals(1, LocalPushPlugin.mNotifications.get(3).mode);
        fire(alarm);
        Notification n = shadowOf(notifications).getNotification(3);
        assertEquals("Daily", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.notify_icon_small, n.getSmallIcon().getResId());
    }

    @Test
    public void cancelNotificationStopsThatAlarm() {
        repeating(3, 12, FUTURE);
        repeating(4, 12, FUTURE);
        LocalPushPlugin.CancelNotification(3);

        assertEquals(1, scheduled().size());
        // Cancelling id 3 leaves only id 4, so cancelling matches by request code alone.
        assertEquals(4, shadowOf(scheduled().get(0).operation).getSavedIntent().getIntExtra("id", 0));
    }

    @Test
    public void cancelAllEmptiesTheTableAndRemovesShownNotifications() throws Exception {
        repeating(3, 12, FUTURE);
        // Firing first means a notification is showing, which CancelAll must also remove.
        fire(scheduled().get(0));
        LocalPushPlugin.CancelAll();

        assertTrue(LocalPushPlugin.mNotifications.isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void cancelAllLocalsEmptiesOnlyTheTable() {
        repeating(3, 12, FUTURE);
        LocalPushPlugin.cancelAllLocals();

        assertTrue(LocalPushPlugin.mNotifications.isEmpty());
        // The alarm is still registered with AlarmManager, because only the table was emptied.
        assertEquals(1, scheduled().size());
    }

    @Test
    public void scheduleLocal4RebootSetsEachSavedAlarmAgain() throws Exception {
        repeating(3, 12, FUTURE);
        repeating(4, 12, FUTURE);
        // The table is copied as a saved state, then the alarms are cancelled to act as a reboot
        // that clears them.
        Hashtable<Integer, NoificationData> saved = new Hashtable<Integer, NoificationData>(LocalPushPlugin.mNotifications);
        for (ScheduledAlarm alarm : scheduled()) {
            alarms.cancel(alarm.operation);
        }

        UnityPlayer.currentActivity = null; // as after a reboot, before the game starts
        LocalPushPlugin.scheduleLocal4Reboot(activity, saved);
        // The table is expected to be empty afterwards, even though it held ids 3 and 4 before the
        // call.
        assertTrue(LocalPushPlugin.mNotifications.isEmpty());
        assertEquals(2, scheduled().size());
        fire(scheduled().get(0));
        // Only one of the two alarms was fired, so one notification is expected.
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void setDebugTurnsLogLinesOnOnlyForOne() {
        // Any level other than 1 leaves the log tag silent.
        LocalPushPlugin.setDebug(2);
        ShadowLog.clear();
        repeating(3, 12, FUTURE);
        assertTrue(ShadowLog.getLogsForTag("UnityNotificationManager").isEmpty());

        LocalPushPlugin.setDebug(1);
        repeating(3, 12, FUTURE);
        assertFalse(ShadowLog.getLogsForTag("UnityNotificationManager").isEmpty());
    }

    @Test
    public void aPassedHourMovesTheFirstAlarmToTomorrow() {
        // Worked case at 15:30: the 9:00 alarm has passed and moves to the 16th, while the 17:00
        // alarm stays on the 15th.
        Calendar now = new GregorianCalendar(2030, Calendar.JUNE, 15, 15, 30, 0);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        repeating(3, 9, FUTURE);
        repeating(4, 17, FUTURE);

        // Dividing by 1000 drops the milliseconds, which the test does not control.
        assertEquals(new GregorianCalendar(2030, Calendar.JUNE, 16, 9, 0, 0).getTimeInMillis() / 1000,
                LocalPushPlugin.mNotifications.get(3).triggerTime / 1000);
        assertEquals(new GregorianCalendar(2030, Calendar.JUNE, 15, 17, 0, 0).getTimeInMillis() / 1000,
                LocalPushPlugin.mNotifications.get(4).triggerTime / 1000);
    }

    @Test
    public void aPastOrUnparsableEndTimeSchedulesNothing() {
        // One end time is in the past and one cannot be parsed; both leave the table and
        // AlarmManager empty.
        repeating(3, 12, "2001-01-01 00:00:00");
        repeating(4, 12, "tomorrow");

        assertTrue(LocalPushPlugin.mNotifications.isEmpty());
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void aFiringAfterTheEndTimeShowsNothingAndStopsTheAlarm() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The format cuts the end time to whole seconds, at most 1000 ms ahead, so the 2100 ms
        // wait outlasts it.
        repeating(3, 12, format.format(System.currentTimeMillis() + 1000));
        Thread.sleep(2100);
        fire(scheduled().get(0));

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The receiver's own cancel removed the alarm.
        assertTrue(scheduled().isEmpty());
    }
}
