/*
 * Drives the plug-in end to end under Robolectric the way a Unity game would: it sets the current
 * activity, schedules one one-shot and one daily notification, then fires every alarm that was
 * set. It prints each alarm and each notification that AlarmReceiver then posts. The order
 * matters: the activity must be set before the plug-in calls, and the looper must be idled after
 * the sends, or nothing is posted yet.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import java.util.Date;

import com.unity3d.player.UnityPlayer;

import net.calravex.unitynotification.LocalPushPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Plays the Unity game's part: the player sets the activity, a C# script calls the plug-in, and
 * Android (Robolectric here) fires the alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPushExample {
    @Test
    public void run() throws Exception {
        // Starts the Robolectric clock at the wall-clock time, so that delays and the daily hour
        // are counted from the present.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // One-shot alarm due 5000 ms from now, with sound, vibrate and lights all set to 1. The
        // empty icon names resolve to no drawable, so AlarmReceiver falls back to its bundled
        // icons.
        LocalPushPlugin.SetNotification(1, 5000, "Energy full", "Your energy is full again.", "Energy", 1, 1, 1, "", "", 0xFF2196F3, 0, "com.unity3d.player.UnityPlayerActivity");
        // Daily alarm at 20:00:00 that ends on 2099-12-31 23:59:59. The test
        // aPassedHourMovesTheFirstAlarmToTomorrow shows that if 20:00 has already passed today,
        // the first firing is tomorrow.
        LocalPushPlugin.SetRepeatingNotification(2, 20, 0, 0, "2099-12-31 23:59:59", "Daily reward", "Your daily reward is waiting.", "Reward", 0, 1, 0, 0, "", "", 0xFFFF9800, "com.unity3d.player.UnityPlayerActivity");

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Reads the same id extra that AlarmReceiver uses as the notification id and the
            // request code.
            System.out.println("alarm id=" + shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0)
                    + " at " + new Date(alarm.getTriggerAtMs()) + " every " + alarm.getIntervalMs() + " ms");
            // send only queues the broadcast; AlarmReceiver runs when the main looper is idled
            // below.
            alarm.operation.send();
        }
        // Delivers the queued broadcasts, so both notifications exist before the notification
        // manager is read.
        shadowOf(activity.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("notification id=" + posted.getId() + " title=" + n.extras.getString(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
