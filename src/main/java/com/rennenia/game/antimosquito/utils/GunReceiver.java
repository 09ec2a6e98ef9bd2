/*
 * Delivers a gun bought with coins once its waiting time is over. An alarm set by scheduleGunAlarm
 * broadcasts the gun type. onReceive then marks that type as delivered in the shared settings and
 * clears its stored delivery time. If notifications are enabled, it also posts a notification that
 * opens the shop with the main screen beneath it in the back stack. schedule walks every product
 * id and sets an alarm again for each type whose stored delivery time still lies ahead.
 */
package com.rennenia.game.antimosquito.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.ShopActivity;
import com.rennenia.game.antimosquito.activity.main.MainActivity;
import com.zanzaragames.antimosquito.R;

public class GunReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent extra) {
		String type = extra.getStringExtra("GUN_TYPE");
		if(type == null) return;
		SharedPreferences sp = getPreferences(context);
		// A type already marked as delivered returns here, so a repeated broadcast neither
		// rewrites the settings nor notifies again.
		if(sp.getBoolean("viacoins_"+type, false)){
			return;
		}
		SharedPreferences.Editor e = getPreferences(context).edit();
		e.putBoolean("viacoins_"+type, true);
		// With the time reset to 0, schedule computes a negative remaining time for this type and
		// sets no new alarm.
		e.putLong("deliverytime_"+type, 0);
		e.commit();
		if(Settings.getPreferences(context).getBoolean("NOTYFICATION_ENABLED", true)) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_icon_notif)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setVibrate(new long[]{500, 500, 500, 500, 500})
				.setContentTitle(context.getString(R.string.notification_new_gun_title))
				.setContentText(context.getString(R.string.notification_new_gun_text));
	
			Intent resultIntent = new Intent(context, ShopActivity.class);
	
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pIntent);
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id comes from the type's hash, so each gun type has its own notification and a
			// repeat for the same type replaces it.
			mNotificationManager.notify(type.hashCode(), builder.build());
		}
	}
	
	public static void cancelAllNotifications(Context ctx) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	
	public static void scheduleGunAlarm(Context context, String type, long millis) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent extra = new Intent("game.antimosquito.gun_received");
		extra.putExtra("GUN_TYPE", type);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis()/1000, extra, PendingIntent.FLAG_ONE_SHOT);
		long triggerAtTime = System.currentTimeMillis() + millis;
		// From API 21 setAlarmClock fires at the exact time and reuses the same intent as the
		// alarm's show intent. API 19 and 20 use setExact because plain set may be delayed there,
		// and older versions use set.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtTime, pendingIntent), pendingIntent);
		} else if (android.os.Build.VERSION.SDK_INT >= 19) {
			am.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
		}
	}
	
	/**
	 * Sets the alarm again for every gun bought with coins whose delivery time is still ahead.
	 */
	public static void schedule(Context context) {
		for (String type : context.getResources().getStringArray(R.array.products_ids)) {
			// The remaining time is the stored delivery time minus now. A time 10 000 ms ahead
			// gives an alarm in 10 000 ms, while 0 or a past time gives a value that is not
			// positive and is skipped.
			long left = Settings.getPreferences(context).getLong("deliverytime_" + type, 0) - System.currentTimeMillis();
			if (left > 0) scheduleGunAlarm(context, type, left);
		}
	}

    private SharedPreferences getPreferences(Context ctx){
    	return Settings.getPreferences(ctx);
    }

}
