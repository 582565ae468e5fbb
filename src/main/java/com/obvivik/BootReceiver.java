/*
 * Starts AlarmService after the device finishes booting, but only when the "open" flag in the
 * "alarm_info" preferences is true; other broadcast actions are ignored.
 */
package com.obvivik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 开机后若已开启提醒，则启动AlarmService
 * 
 */
public class BootReceiver extends BroadcastReceiver {
	private SharedPreferences alarmInfo;

	@Override
	public void onReceive(Context context, Intent intent) {
		alarmInfo = context.getSharedPreferences("alarm_info", Context.MODE_PRIVATE);
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			if (alarmInfo.getBoolean("open", false)) {
				Intent in = new Intent(context, AlarmService.class);
				context.startService(in);
			}
		}
	}
}
