/*
 * Keeps AlarmReceiver registered for minute ticks for as long as the service lives. onCreate
 * registers it and stores open=true in the alarm_info preferences, and onDestroy unregisters the
 * same instance.
 */
package com.obvivik;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * 用药提醒服务：注册AlarmReceiver接收每分钟一次的ACTION_TIME_TICK（只能在运行时注册），
 * 并记录提醒已开启，供BootReceiver开机后重新启动本服务
 */
public class AlarmService extends Service {
	/**
	 * Held so that onDestroy unregisters the exact receiver that onCreate registered.
	 */
	private AlarmReceiver alarmReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		alarmReceiver = new AlarmReceiver();
		registerReceiver(alarmReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		SharedPreferences alarmInfo = getSharedPreferences("alarm_info", Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before onCreate returns.
		alarmInfo.edit().putBoolean("open", true).commit();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(alarmReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A started-only service: binding yields no binder.
		return null;
	}
}
