/*
 * Fires medication alarms on the system's minute tick. On each ACTION_TIME_TICK broadcast it reads
 * the active alarms from the database, takes only the first one, and compares its comma-separated
 * "HH:mm" times with the current minute. On a match it wakes the screen and starts AlarmActivity
 * with the alarm's fields as extras.
 */
package com.obvivik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.obvivik.entity.Alarm;
import com.obvivik.util.DBUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;
	private List<Alarm> list = new ArrayList<Alarm>();

	@Override
	public void onReceive(Context context, Intent intent) {
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		String action = intent.getAction();
		// Broadcasts with any other action are ignored.
		if (action.equals(Intent.ACTION_TIME_TICK)){
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date now = new Date();
			Log.i("mn", "onReceive");
			list = DBUtil.getWakeAlarm(context);
			if (list.size() > 0) {
				Alarm alarm = list.get(0);
				// Example: times "08:00,12:30" at 12:30 match the second entry.
				String[] time = alarm.getTime().split(",");
				String temp = sdf.format(now);
				for (int i = 0; i < time.length; i++) {
					if (time[i].equals(temp)) {
						// The dim screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on for
						// the alarm screen, and holds it for the alarm's minute.
						wakeLock = pm
								.newWakeLock(
										PowerManager.SCREEN_DIM_WAKE_LOCK
												| PowerManager.ACQUIRE_CAUSES_WAKEUP,
										"My Tag");
						// The lock releases itself after 60 000 ms.
						wakeLock.acquire(60 * 1000);
						Intent i2 = new Intent(context, AlarmActivity.class);
						i2.putExtra("time", temp);
						i2.putExtra("title", alarm.getTitle());
						i2.putExtra("content", alarm.getContent());
						i2.putExtra("phone", alarm.getPhone());
						i2.putExtra("music", alarm.getMusic());
						// Required to start an activity from a receiver's context, which has no
						// task of its own.
						i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i2);
						return;
					}
				}
			}
		}
	}
}
