/*
 * Schedules one-shot or repeating broadcasts to a receiver class through AlarmManager, using
 * wall-clock time that wakes the device, with the trigger time put in the ALARM extra. A
 * PendingIntent is matched by request code and intent target but not extras, so setting again with
 * the same alarmId and class replaces the earlier alarm, and FLAG_UPDATE_CURRENT refreshes its
 * extra.
 */
package com.lorrara.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class MEAlarmHelper {
	/**
	 * The extra key for the trigger time.
	 */
	public static final String ALARM = "alarm";
	
	private static AlarmManager getAlarmManager(Context context){
		return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**提供精确的时间提醒，在指定时间点发送一次广播*/
	public static void setAlarm(long time, Class<?> cls, int alarmId, Context context){
		Intent intent = new Intent(context, cls);
		intent.putExtra(ALARM, time);
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = getAlarmManager(context);
		am.set(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent);	
	}
	
	/**
	 * Cancels only when cls and alarmId match those used to set the alarm; the time value does not
	 * affect the match.
	 */
	public static void cancelAlarm(long time, Class<?> cls, int alarmId, Context context){
		Intent intent = new Intent(context,cls);
		intent.putExtra(ALARM,time);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, 0);
		AlarmManager am = getAlarmManager(context);
		am.cancel(pendingIntent);
	}
	
	/**
	 * Repeats every interval milliseconds after the first trigger at time.
	 */
	public static void setAlarm(long time, long interval, Class<?> cls, int alarmId, Context context){
		Intent intent = new Intent(context, cls);
		intent.putExtra(ALARM, time);
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = getAlarmManager(context);
		am.setRepeating(AlarmManager.RTC_WAKEUP, time, interval, alarmPendingIntent);	
	}
}
