// Stand-in for the secure-payment service of Alipay's payment app (package com.alipay.android.app,
// action com.alipay.android.app.IAlixPay), a billing service. It answers each pay request through a
// Messenger as MobileSecurePayer's contract says. Nobody pays here, so it answers unpaid, unless a
// test's own call (setPaid) makes it answer paid: then the result is signed with the stand-in's own
// key, which is not Alipay's.
package com.obvivik.stub;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class AlipayService extends Service {
	private static final int RQF_PAY = 1;
	private boolean paid;

	private final Messenger messenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != RQF_PAY || msg.replyTo == null) {
				return;
			}
			Message reply = Message.obtain();
			Bundle data = new Bundle();
			data.putString("result", result(msg.getData().getString("info")));
			reply.setData(data);
			try {
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	});

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	private String result(String info) {
		if (!paid || info == null) {
			return "resultStatus={6001};memo={操作已经取消。};result={}";
		}
		int sign = info.indexOf("&sign=");
		String content = (sign < 0 ? info : info.substring(0, sign)) + "&success=\"true\"";
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			KeyPair key = generator.generateKeyPair();
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key.getPrivate());
			signature.update(content.getBytes("utf-8"));
			String signed = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
			return "resultStatus={9000};memo={};result={" + content + "&sign_type=\"RSA\"&sign=\"" + signed + "\"}";
		} catch (Exception e) {
			return "resultStatus={4000};memo={" + e + "};result={}";
		}
	}
}
