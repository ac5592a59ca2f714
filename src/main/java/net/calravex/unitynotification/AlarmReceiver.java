/*
 * Handles each alarm broadcast that LocalPushPlugin schedules and turns its intent extras into a
 * posted notification. A repeating alarm whose end time has passed is cancelled instead, and
 * nothing is shown. Otherwise it resolves the icons by resource name, builds a custom RemoteViews
 * layout plus a standard notification, and posts it under the intent's id. That id also serves as
 * the PendingIntent request code, so a later alarm with the same id replaces the earlier
 * notification.
 */
package net.calravex.unitynotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

/**
 * Receives the alarms that LocalPushPlugin sets and shows their notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id gives 0.
        int id = intent.getIntExtra("id", 0);
        // Only repeating alarms carry the end fields; endMonth is 1-based.
        int endYear = intent.getIntExtra("endYear", -1);
        // The 1 subtracted hands getMills a 0-based month, so an end month of 12 becomes 11.
        // One-shot alarms lack endYear, so they get -1 and skip this check.
        if (endYear > 0 && LocalPushPlugin.getMills(endYear, intent.getIntExtra("endMonth", 1) - 1, intent.getIntExtra("endDay", 1),
                intent.getIntExtra("endHour", 0), intent.getIntExtra("endMinute", 0), intent.getIntExtra("endSecond", 0)) < System.currentTimeMillis()) {
            // Matched as CancelNotification matches it.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // PendingIntent matching ignores extras, so a bare intent with the same request code
            // and class finds the scheduled alarm.
            alarmManager.cancel(PendingIntent.getBroadcast(context, id, new Intent(context, AlarmReceiver.class), 0));
            return;
        }

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        // The large icon is resolved from l_icon and falls back to notify_icon_big; the same
        // bitmap fills the custom layout and the large icon.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId(context, intent.getStringExtra("l_icon"), R.drawable.notify_icon_big));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        views.setImageViewBitmap(R.id.notification_layout_image, largeIcon);
        views.setTextViewText(R.id.notification_layout_title, title);
        views.setTextViewText(R.id.notification_layout_text, message);

        Intent activityIntent = new Intent().setClassName(context, intent.getStringExtra("activity"));
        // Each enabled flag is ORed in; sound and vibrate alone give DEFAULT_SOUND |
        // DEFAULT_VIBRATE, which is 1 | 2 = 3.
        int defaults = 0;
        if (intent.getBooleanExtra("sound", false)) defaults |= Notification.DEFAULT_SOUND;
        if (intent.getBooleanExtra("vibrate", false)) defaults |= Notification.DEFAULT_VIBRATE;
        if (intent.getBooleanExtra("lights", false)) defaults |= Notification.DEFAULT_LIGHTS;

        // With FLAG_UPDATE_CURRENT, a content intent that reuses the same id keeps one
        // PendingIntent but takes the new extras.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(iconId(context, intent.getStringExtra("s_icon"), R.drawable.notify_icon_small))
                .setLargeIcon(largeIcon)
                .setTicker(intent.getStringExtra("ticker"))
                .setContentTitle(title)
                .setContentText(message)
                .setContent(views)
                .setColor(intent.getIntExtra("color", 0))
                .setDefaults(defaults)
                .setContentIntent(PendingIntent.getActivity(context, id, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /** The drawable named name in the app's resources, or fallback where there is none. */
    private static int iconId(Context context, String name, int fallback) {
        // getIdentifier returns 0 for an unknown or empty name. For example, "no_such_icon" gives
        // 0, so the fallback is used.
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return resId != 0 ? resId : fallback;
    }
}
