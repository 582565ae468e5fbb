/*
 * Shows a splash layout for a fixed delay, optionally attempting an automatic login in the
 * background meanwhile. After the delay, it opens HelpActivity when the stored "versionname"
 * differs from the installed package's version name, otherwise MainActivity, and finishes either
 * way. The login thread posts the returned status code to a main-thread Handler. Only status 0
 * marks the user logged in, stores the user id and syncs the address and order tables from the
 * response.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.obvivik.adapter.DbAdapter;
import com.obvivik.util.DBUtil;
import com.obvivik.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {
	/**
	 * Delay in milliseconds before leaving the splash.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 3000;
	private String result;
	private JSONObject jo;
	private SharedPreferences.Editor editor;
	private SharedPreferences kzjInfo;
	private DbAdapter dbAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		kzjInfo = this.getSharedPreferences("kzj_info", MODE_PRIVATE);
		editor = kzjInfo.edit();
		login();

		// Created on the main thread in onCreate, so the runnable runs on the UI thread after the
		// delay, whether or not the login has finished.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				String versionname="";
				try {
					// If the lookup throws, versionname stays empty and is compared as such; a
					// missing stored key defaults to "0", so a first launch goes to HelpActivity
					// unless the version name is literally "0".
					PackageInfo pi=getPackageManager().getPackageInfo("com.obvivik", 0);
					versionname=pi.versionName;
				} catch (PackageManager.NameNotFoundException e) {}
				if(!kzjInfo.getString("versionname", "0").equals(versionname)){
					Intent helpIntent = new Intent(Splash.this, HelpActivity.class);
					Splash.this.startActivity(helpIntent);
					Splash.this.finish();
				}else{
					Intent mainIntent = new Intent(Splash.this, MainActivity.class);
					Splash.this.startActivity(mainIntent);
					Splash.this.finish();
				}
			}
		}, SPLASH_DISPLAY_LENGHT);
		dbAdapter = DbAdapter.getInstance(Splash.this);
	}
	private void login() {
		// Without the "autoLogin" flag, no network call is made and the handler never receives a
		// message.
		if (kzjInfo.getBoolean("autoLogin", false)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("act", "login");
					attr.put("username", kzjInfo.getString("username", ""));
					attr.put("pwd", kzjInfo.getString("password", ""));
					try {
						result = NetUtil.doConn("https://www.shop.example/plugins/zywx/rpc/user.php?", attr);
					} catch (Exception e) {
						e.printStackTrace();

					}
					// A failed connection leaves result null and sends 51, the same code used when
					// the response lacks "status"; the handler acts only on 0.
					if (result == null) {
						handler.sendEmptyMessage(51);
					} else {
						try {
							// Kept in a field so the main-thread handler can read the user id,
							// addresses and orders from it.
							jo = new JSONObject(result);
							int status = 51;
							if (!jo.isNull("status")) {
								status = jo.getInt("status");
							}
							handler.sendEmptyMessage(status);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) { // 处理自动登录线程返回的结果
			switch(msg.what){
			case 0:
				editor.putBoolean("isLogin", true);
				try {
					// user_id arrives as a string and is parsed, so "42" is stored as 42, and an
					// absent value is stored as -1.
					editor.putInt("userId",  jo.isNull("user_id") ? -1 : Integer.parseInt(jo.getString("user_id")));
					String ja;
					if (jo.isNull("address_list")) {
						ja = "[]";
					} else {
						 ja = jo.getString("address_list");
					}
					// A non-empty address_list array is passed to DBUtil.addAddress with the user
					// id; an empty or missing list clears the address table instead, and orderlist
					// below follows the same rule for ordermsg.
					if (!ja.equals("[]")) {
						DBUtil.addAddress(Splash.this, ja,jo.isNull("user_id") ? -1 : Integer.parseInt(jo.getString("user_id")));
					} else {
						DBUtil.clearTable(Splash.this, "address");
					}
					String order;
					if (jo.isNull("orderlist")) {
						order = "[]";
					} else {
						order = jo.getString("orderlist");
					}
					if (!order.equals("[]")) {
						DBUtil.addOrder(Splash.this, order, jo.isNull("user_id") ? -1 : Integer.parseInt(jo.getString("user_id")));
					}else {
						DBUtil.clearTable(Splash.this, "ordermsg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
				// Runs even after a JSONException, so isLogin and any user id already put are
				// still committed.
				editor.commit();		
			}
			
			super.handleMessage(msg);
		}
	};
	public void onResume() {   
	    super.onResume();
	    MobclickAgent.onResume(this);       
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so the default Activity key handling
		// is skipped while the splash is shown.
		return false;
	 }
}
