package com.obvivik.alipay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * 调用支付宝安全支付服务。
 * 
 * Contract with the service (a Messenger, no AIDL): the client binds
 * Intent(ALIPAY_ACTION) in package ALIPAY_PACKAGE and sends a Message with
 * what = AlixId.RQF_PAY, data "info" = the signed order info and replyTo =
 * the client's Messenger. The service answers to replyTo with a Message whose
 * data "result" is the result string:
 * resultStatus={code};memo={text};result={signed content&sign_type="RSA"&sign="..."}
 * The client then unbinds and sends that string as obj to the caller's handler
 * under the caller's message code.
 */
public class MobileSecurePayer {
	public static final String ALIPAY_ACTION = "com.alipay.android.app.IAlixPay";
	public static final String ALIPAY_PACKAGE = "com.alipay.android.app";

	private Context mContext;
	private Handler mCallback;
	private int mWhat;
	private String mInfo;
	private boolean mbPaying = false;

	private Messenger mReply = new Messenger(new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			finish(data == null ? null : data.getString("result"));
		}
	});

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Message msg = Message.obtain(null, AlixId.RQF_PAY);
			Bundle data = new Bundle();
			data.putString("info", mInfo);
			msg.setData(data);
			msg.replyTo = mReply;
			try {
				new Messenger(service).send(msg);
			} catch (RemoteException e) {
				finish(e.toString());
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public boolean pay(String strOrderInfo, Handler callback, int myWhat, Activity activity) {
		if (mbPaying) {
			return false;
		}
		mInfo = strOrderInfo;
		mCallback = callback;
		mWhat = myWhat;
		mContext = activity.getApplicationContext();
		Intent intent = new Intent(ALIPAY_ACTION);
		intent.setPackage(ALIPAY_PACKAGE);
		mbPaying = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		if (!mbPaying) {
			mContext.unbindService(mConnection);
		}
		return mbPaying;
	}

	private void finish(String result) {
		if (!mbPaying) {
			return;
		}
		mbPaying = false;
		mContext.unbindService(mConnection);
		Message msg = mCallback.obtainMessage(mWhat, result);
		mCallback.sendMessage(msg);
	}
}
