/*
 * Reminds the player of a mosquito invasion on a random evening a few days ahead.
 * scheduleInvasionAlarm sets an alarm only when notifications are enabled, and the alarm
 * broadcasts the INVASION action back to this receiver. onReceive then posts a notification that
 * opens the main screen. Nothing here schedules again after the alarm fires, so the next reminder
 * needs another scheduleInvasionAlarm call.
 */
package com.rennenia.game.antimosquito.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.main.MainActivity;
import com.zanzaragames.antimosquito.R;

import java.util.Calendar;
import java.util.Random;

public class InvasionNotificator extends BroadcastReceiver {
	
	public static final String INVASION = "INVASION";

	private static final int INVASION_MAX_DAY_TO_NEXT = 7;
	private static final int INVASION_MIN_DAY_TO_NEXT = 3;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(INVASION)) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_icon_notif)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setVibrate(new long[]{500, 500, 500, 500, 500})
				.setContentTitle(context.getString(R.string.mosquito_notification_title))
				.setContentText(context.getString(R.string.mosquito_notification_content));

			Intent resultIntent = new Intent(context, MainActivity.class);
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pIntent);
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id means at most one invasion notification is shown, and a new one
			// replaces the old.
			mNotificationManager.notify(INVASION.hashCode(), builder.build());
		}
	}
	
	public static void scheduleInvasionAlarm(Context context) {
		if(Settings.getPreferences(context).getBoolean("NOTYFICATION_ENABLED", true)) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent extra = new Intent(context, InvasionNotificator.class);
			extra.setAction(INVASION);
			// The fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on
			// every call, so scheduling again replaces the pending alarm instead of adding
			// another.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15314523, extra, PendingIntent.FLAG_UPDATE_CURRENT);
			Random rand = new Random();
	        // The hour is 18 or 19, since nextInt(2) returns 0 or 1.
	        int hourOfDay = rand.nextInt(2)+18;
	        // Gives between 3 and 6 days: nextInt(4) returns 0 to 3, so 2 gives 5 days, that is
	        // 5*24*60*60*1000 = 432 000 000 ms. The largest case, 6 days, still fits in an int.
	        long daysToNext = (INVASION_MIN_DAY_TO_NEXT+rand.nextInt(INVASION_MAX_DAY_TO_NEXT-INVASION_MIN_DAY_TO_NEXT))*24*60*60*1000;
			Calendar cal = Calendar.getInstance();
	        // Only the hour is replaced, so minutes and seconds stay those of the current time;
	        // the trigger is today at that hour plus the chosen days.
	        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
	        long triggerAtTime = daysToNext + cal.getTimeInMillis();
			cal.setTimeInMillis(triggerAtTime);
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtTime, pendingIntent), pendingIntent);
			} else if (android.os.Build.VERSION.SDK_INT >= 19) {
				am.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
			}
		}
	}

}
