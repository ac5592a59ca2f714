/*
 * Plain mutable record of one scheduled notification, filled by LocalPushPlugin and read back when
 * alarms are rescheduled.
 */
package net.calravex.unitynotification;

public class NoificationData {

    public int id = 0;
    public int mode = 0; // 0 single; 1 repeat
    public String ticker = "";
    public String title = "";
    public String message = "";
    public String s_icon = "";
    public String l_icon = "";
    public int bgColor = 0;
    public String unityClass = "";
    public int sound = 0;
    public int vibrate = 0;
    public int lights = 0;
    public int year = 0;
    public int month = 0;
    public int day = 0;
    public int hour = 0;
    public int minute = 0;
    public int second = 0;
    /**
     * Epoch milliseconds of the first firing.
     */
    public long triggerTime = 0;
    /**
     * Repeat interval in seconds; 0 on one-shot records.
     */
    public long mInterval = 0;
    /**
     * -1 marks an end date not yet parsed; endMonth is 1-based.
     */
    public int endYear = -1;
    public int endMonth = -1;
    public int endDay = -1;
    public int endHour = -1;
    public int endMinute = -1;
    public int endSecond = -1;
}
