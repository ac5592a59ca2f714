/*
 * Schedules local notifications for a Unity game through AlarmManager. Each scheduling call builds
 * a NoificationData record, stores it in the shared table keyed by id, and packs the same values
 * as extras into a broadcast Intent aimed at AlarmReceiver. One-shot alarms fire once after a
 * delay. Repeating alarms fire daily at a set hour, minute and second, and are skipped when their
 * end date has already passed. The stored table lets scheduleLocal4Reboot recompute trigger times
 * and register each record again later, and the id doubles as the PendingIntent request code, so
 * replacing and cancelling both hinge on it.
 */
package net.calravex.unitynotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class LocalPushPlugin {
	/**
	 * Gates the info logs in this class; setDebug turns it on only for the value 1, and any other
	 * int turns it off.
	 */
	public static Boolean mDebug = true; 
    /**
     * Records of scheduled notifications keyed by id; putting the same id again replaces the
     * earlier record, just as the alarm itself is replaced.
     */
    public static Hashtable<Integer, NoificationData> mNotifications = new Hashtable<Integer, NoificationData>();
    /**
     * Filled lazily by SetRepeatingNotification; the other methods fetch their own AlarmManager
     * instead.
     */
    public static AlarmManager alarmManager = null;

	public static void setDebug(int isDebug){
		Log.i("UnityNotificationManager", "setDebug = " + isDebug);
		mDebug = isDebug == 1;
	}

    /**
     * Empties the stored table; alarms already handed to AlarmManager stay registered, so removing
     * those takes CancelNotification per id.
     */
    public static void cancelAllLocals() {
        Enumeration<NoificationData> local = mNotifications.elements();
        while (local != null && local.hasMoreElements()) {
            local.nextElement();
        }
        mNotifications.clear();
    }

    /**
     * Month is 0-based as in Calendar, so 11 means December. Only the six given fields are set, so
     * the milliseconds keep the value of the instant getInstance returned.
     */
    public static long getMills(int year,int month,int day,int hour,int minute,int second){
        Calendar cal=Calendar.getInstance();
        cal.set(year, month, day, hour, minute, second);
        return cal.getTimeInMillis();
    }

    /**
     * Schedules a single alarm delayMs after now; RTC_WAKEUP wakes the device if it is asleep. The
     * stored record keeps mode 0, and sound, vibrate and lights go out as booleans that are true
     * only for the value 1.
     */
    public static void SetNotification(int id, long delayMs, String title, String message, String ticker, int sound, int vibrate, int lights, String l_icon, String s_icon, int bgColor,int executeMode, String unityClass) {
        Activity unityActivity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager)unityActivity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(unityActivity, AlarmReceiver.class);

        NoificationData data = new NoificationData();
        data.id = id;
        data.ticker = ticker;
        data.title = title;
        data.message = message;
        data.bgColor = bgColor;
        data.sound = sound;
        data.vibrate = vibrate;
        data.lights = lights;
        data.l_icon = l_icon;
        data.s_icon = s_icon;
        data.unityClass = unityClass;
        mNotifications.put(id, data);

        notificationIntent.putExtra("ticker", ticker);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("color", bgColor);
        notificationIntent.putExtra("sound", sound == 1);
        notificationIntent.putExtra("vibrate", vibrate == 1);
        notificationIntent.putExtra("lights", lights == 1);
        notificationIntent.putExtra("l_icon", l_icon);
        notificationIntent.putExtra("s_icon", s_icon);
        notificationIntent.putExtra("activity", unityClass);

        // Request code is the id, as for repeating alarms: a later call with the same id replaces
        // the earlier alarm, and FLAG_UPDATE_CURRENT replaces its extras.
        PendingIntent contentIntent = PendingIntent.getBroadcast(unityActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, contentIntent);
    }

    /**
     * Schedules a daily alarm at hour:minute:second local time, with endTime in the form
     * yyyy-MM-dd HH:mm:ss. Nothing is stored or scheduled when endTime fails to parse or already
     * lies in the past.
     */
    public static void SetRepeatingNotification(int id, int hour, int minute, int second, String endTime, String title, String message, String ticker, long repeatTime, int sound, int vibrate, int lights, String l_icon, String s_icon, int bgColor, String unityClass) {
        if (mDebug) Log.i("UnityNotificationManager", "SetRepeatingNotification");
        NoificationData data = new NoificationData();
        data.id = id;
        data.mode = 1;
        data.ticker = ticker;
        data.title = title;
        data.message = message;
        data.bgColor = bgColor;
        data.sound = sound;
        data.vibrate = vibrate;
        data.lights = lights;
        data.l_icon = l_icon;
        data.s_icon = s_icon;
        data.unityClass = unityClass;
        data.hour = hour;
        data.minute = minute;
        data.second = second;
        // One day in seconds, 86400; it is multiplied by 1000 wherever milliseconds are needed.
        data.mInterval = 24*60*60;// s

        // parse the endTime
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // On a parse error the end fields keep their -1 defaults, which fail the check further
        // down, so scheduling is skipped.
        try {
            Date endDate = sdf.parse(endTime);
            Calendar c = Calendar.getInstance();
            c.setTime(endDate);
            data.endYear = c.get(Calendar.YEAR);
            // Stored 1-based, so a December end date gives endMonth 12.
            data.endMonth = c.get(Calendar.MONTH)+1;
            data.endDay = c.get(Calendar.DAY_OF_MONTH);
            data.endHour = c.get(Calendar.HOUR_OF_DAY);
            data.endMinute = c.get(Calendar.MINUTE);
            data.endSecond = c.get(Calendar.SECOND);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // set trigger time
        Time t = new Time();
        t.setToNow();// 取得系统时间。
        int year = t.year; // 获取当前年份
        int month = t.month; // 获取当前月份
        int day = t.monthDay; // 获取月份中的第几天
        // Human-readable start time, used only in the debug log below.
        final String startTimeContent = (year) + "年 " + (month+1) + "月 " + day + "日 " + (t.hour) + "h "
                + t.minute + "m " + t.second;
        // All six end fields must have been filled by a successful parse; any leftover -1 fails
        // here.
        if (data.endYear > 0 && data.endMonth > 0 && data.endDay > 0 && data.endHour >= 0 && data.endMinute >= 0 && data.endSecond >= 0) {
            long now = System.currentTimeMillis();
            // endMonth is 1-based, Calendar months are 0-based
            long endTimeMills = getMills(data.endYear, data.endMonth - 1, data.endDay, data.endHour, data.endMinute, data.endSecond);
            if (endTimeMills < now) {
                return;
            }

            if (mDebug) Log.i("UnityNotificationManager", startTimeContent + " " + System.currentTimeMillis());
            if (mDebug) Log.i("UnityNotificationManager", hour + " " + minute + " " + second);

            // Starts from today at the requested time and moves one day ahead if that moment has
            // passed by hour or minute. At 14:30, hour 9 gives tomorrow 09:00, hour 14 minute 10
            // gives tomorrow 14:10, and hour 16 stays today. Seconds are not compared, so 14:30:10
            // requested at 14:30:50 stays today.
            data.triggerTime = getMills(year, month, day, hour, minute, second);
            if (t.hour > hour) { // 如果当前时间大于设置的时间，那么就从第二天的设定时间开始。
                data.triggerTime += 1000L * data.mInterval;
            }
            if (hour == t.hour && t.minute > minute) { //同一小时的情况
                data.triggerTime += 1000L * data.mInterval;
            }

            // Only records that pass the end-date check reach the table.
            mNotifications.put(id, data); // store before init the extra params

            Activity unityActivity = UnityPlayer.currentActivity;
            if (alarmManager == null) {
                alarmManager = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
            }
            Intent notificationIntent = new Intent(unityActivity, AlarmReceiver.class);
            notificationIntent.putExtra("ticker", ticker);
            notificationIntent.putExtra("title", title);
            notificationIntent.putExtra("message", message);
            notificationIntent.putExtra("id", id);
            notificationIntent.putExtra("color", bgColor);
            notificationIntent.putExtra("sound", sound == 1);
            notificationIntent.putExtra("vibrate", vibrate == 1);
            notificationIntent.putExtra("lights", lights == 1);
            notificationIntent.putExtra("l_icon", l_icon);
            notificationIntent.putExtra("s_icon", s_icon);
            // Besides the one-shot extras, the schedule time and end date travel with the alarm so
            // the receiving side can read them.
            notificationIntent.putExtra("hour", data.hour);
            notificationIntent.putExtra("minute", data.minute);
            notificationIntent.putExtra("second", data.second);
            notificationIntent.putExtra("endYear", data.endYear);
            notificationIntent.putExtra("endMonth", data.endMonth);
            notificationIntent.putExtra("endDay", data.endDay);
            notificationIntent.putExtra("endHour", data.endHour);
            notificationIntent.putExtra("endMinute", data.endMinute);
            notificationIntent.putExtra("endSecond", data.endSecond);
            notificationIntent.putExtra("activity", unityClass);

            if (mDebug) Log.i("UnityNotificationManager", "id =" + data.id + " triggerTime =" + data.triggerTime + " mInterval=" + data.mInterval);

            PendingIntent contentIntent = PendingIntent.getBroadcast(unityActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // First fires at triggerTime, then every 86,400,000 ms.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, data.triggerTime, data.mInterval * 1000L, contentIntent);
        }
    }

    /**
     * Clears the static table and posted notifications through CancelAll, then registers a
     * repeating alarm for each record in notifications. The caller's table must therefore be a
     * separate object from mNotifications, or the loop finds it already empty.
     */
    public static void scheduleLocal4Reboot(Context context, Hashtable<Integer, NoificationData> notifications) {
        CancelAll();

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        for (NoificationData localNotification : notifications.values()) {
            scheduleLocal4RebootInner(context, am, localNotification);
        }
    }
    /**
     * Recomputes triggerTime with the same today-or-tomorrow rule as SetRepeatingNotification and
     * writes it back into the record, then schedules it with setRepeating using the record's own
     * mInterval.
     */
    private static void scheduleLocal4RebootInner(Context context, AlarmManager am, NoificationData localNotification){
    	
    	Time t = new Time();
		t.setToNow();// 取得系统时间。
    	localNotification.triggerTime = getMills(t.year,t.month,t.monthDay,localNotification.hour,localNotification.minute,localNotification.second);
    	if(t.hour > localNotification.hour){
    		localNotification.triggerTime += 1000L * localNotification.mInterval;
    	}
        if (localNotification.hour == t.hour && t.minute > localNotification.minute) { //同一小时的情况
        	localNotification.triggerTime += 1000L * localNotification.mInterval;
        }
        
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);

        notificationIntent.putExtra("ticker", localNotification.ticker);
        notificationIntent.putExtra("title", localNotification.title);
        notificationIntent.putExtra("message", localNotification.message);
        notificationIntent.putExtra("id", localNotification.id);
        notificationIntent.putExtra("color", localNotification.bgColor);
        notificationIntent.putExtra("sound", localNotification.sound == 1);
        notificationIntent.putExtra("vibrate", localNotification.vibrate == 1);
        notificationIntent.putExtra("lights", localNotification.lights == 1);
        notificationIntent.putExtra("l_icon", localNotification.l_icon);
        notificationIntent.putExtra("s_icon", localNotification.s_icon);
        notificationIntent.putExtra("hour", localNotification.hour);
        notificationIntent.putExtra("minute", localNotification.minute);
        notificationIntent.putExtra("second", localNotification.second);
        notificationIntent.putExtra("endYear", localNotification.endYear);
        notificationIntent.putExtra("endMonth", localNotification.endMonth);
        notificationIntent.putExtra("endDay", localNotification.endDay);
        notificationIntent.putExtra("endHour", localNotification.endHour);
        notificationIntent.putExtra("endMinute", localNotification.endMinute);
        notificationIntent.putExtra("endSecond", localNotification.endSecond);
        notificationIntent.putExtra("activity", localNotification.unityClass);

        // With flags 0, if a matching PendingIntent for this id already exists, it is returned
        // with its old extras instead of these.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, localNotification.id, notificationIntent, 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP, localNotification.triggerTime, localNotification.mInterval * 1000L, contentIntent);
    }

    /**
     * Cancels the alarm registered under this id; the record stays in mNotifications, and a
     * notification already shown is not removed.
     */
    public static void CancelNotification(int id) {
    	if (mDebug) Log.i("UnityNotificationManager", "CancelNotification id = "+id);
        Activity unityActivity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager)unityActivity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(unityActivity, AlarmReceiver.class);
        // Matches by component and request code (the id) only; extras play no part.
        PendingIntent contentIntent = PendingIntent.getBroadcast(unityActivity, id, notificationIntent, 0);
        alarmManager.cancel(contentIntent);
    }

    /**
     * Empties the table and removes notifications the app has already posted; alarms still
     * registered with AlarmManager are not cancelled here.
     */
    public static void CancelAll() {
    	if (mDebug) Log.i("UnityNotificationManager", "CancelAll");
        if (mNotifications != null) {
            mNotifications.clear();
        }
        Activity unityActivity = UnityPlayer.currentActivity;
        // There is no activity before the game starts (as after a reboot); then only the table is cleared.
        if (unityActivity == null) return;
        NotificationManager manager = (NotificationManager) unityActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
