/*
 * Registration screen. The OK button checks the inputs in order: none blank, passwords equal,
 * password 6–18 characters, username matching an email pattern, phone at least 11 characters. It
 * then shows a modal progress dialog and posts the form from a worker thread. The worker turns the
 * reply into an integer status and sends it to the handler as the message code, using 51 for any
 * failure. The handler runs on the main thread, dismisses the dialog and toasts a message for each
 * code. Code 0 also closes the screen.
 */
package com.obvivik;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.util.NetUtil;
import com.obvivik.util.Util;
import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// 注册
public class RegisterActivity extends Activity {
	private ImageButton back;
	private Button ok;
	private TextView title;
	private EditText usernameedit, userpasswordedit, repasswordedit, phoneet;
	private TextView textView5;
	/**
	 * Created only after every check passes, and dismissed by each handled code in the handler.
	 */
	private KzjDialog kzjDialog = null;
	/**
	 * Written by the worker thread; the main thread gets only the status code through the message,
	 * not this field.
	 */
	private String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Holo styled theme from API 11 up, plain style below; setTheme runs before super.onCreate
		// and setContentView so the views inflate with it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(R.style.AppHoloStyled);
		} else {
			setTheme(R.style.AppStyled);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		getView();
		setView();
		setListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the session length is measured.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void getView() {
		ok = (Button) findViewById(R.id.ok);
		title = (TextView) findViewById(R.id.title);
		back = (ImageButton) findViewById(R.id.topleft);
		((ImageButton) findViewById(R.id.home)).setVisibility(View.INVISIBLE);
		usernameedit = (EditText) findViewById(R.id.usernameet);
		userpasswordedit = (EditText) findViewById(R.id.passwordet);
		repasswordedit = (EditText) findViewById(R.id.repasswordet);
		phoneet = (EditText) findViewById(R.id.phoneet);
		textView5 = (TextView) findViewById(R.id.textView5);
	}

	private void setView() {
		title.setText("注册");
		back.setImageResource(R.drawable.ic_back_top);
	}

	private void setListener() {
		// 注册协议
		textView5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.changeActivity(RegisterActivity.this,
						RegisterUserActivity.class);// 切换到注册协议界面
				overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
			}
		});
		// 返回
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
		// 注册
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blanks are judged on trimmed text, so spaces alone count as empty. The equality
				// test below compares untrimmed text while the length test trims, so "abc123 " and
				// "abc123" count as different passwords.
				if (usernameedit.getText().toString().trim().equals("")
						|| userpasswordedit.getText().toString().trim()
								.equals("")
						|| repasswordedit.getText().toString().trim()
								.equals("")
						|| phoneet.getText().toString().trim().equals("")) {
					Toast.makeText(RegisterActivity.this, "账号、密码、手机号不能为空",
							Toast.LENGTH_SHORT).show();// 输入框不能为空
				} else if (userpasswordedit.getText().toString()
						.equals(repasswordedit.getText().toString())) {
					// 判断密码长度
					if ((userpasswordedit.getText().toString().trim().length() >= 6)
							&& (userpasswordedit.getText().toString().trim()
									.length() <= 18)) {
						if ((Pattern
								.matches(
										"^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$",
										usernameedit.getText().toString().trim()))) { // 正则验证邮箱格式
							// 验证手机号码
							if (phoneet.getText().toString().trim().length() < 11) {
								Toast.makeText(RegisterActivity.this, "手机号码不正确",
										Toast.LENGTH_SHORT).show();
							} else {
								kzjDialog = new KzjDialog(RegisterActivity.this,
										R.layout.kzj_dialog);
								// Touching outside cannot dismiss the dialog while the request
								// runs.
								kzjDialog.setCanceledOnTouchOutside(false);
								kzjDialog.show();
								((TextView) kzjDialog.findViewById(R.id.titletv))
										.setText("正在注册");
								Thread thread = new Thread(new Runnable() {
									public void run() {
										// act selects the register action, agreement is always
										// sent as 1, and extend_field5 carries the phone.
										Map<String,String> attr = new HashMap<String, String>();
										attr.put("act", "act_register");
										attr.put("username", usernameedit.getText()
												.toString().trim());
										attr.put("agreement", "1");
										attr.put("pwd", userpasswordedit.getText()
												.toString().trim());
										attr.put("extend_field5", phoneet
												.getText().toString().trim());
										// Cleared first so that if doConn throws, the null branch
										// posts 51.
										result = null;
										try {
											result = NetUtil.doConn(
													"https://www.pharmacy-shop.example/plugins/zywx/rpc/user.php?",
													attr);
										} 
										catch (Exception e1) {
											e1.printStackTrace();
										}
										if (result == null) {
											handler.sendEmptyMessage(51);
										}
										else {
											Log.i("mn", result + "~~~~~~~~~~~~~~~~~~~");
											try {
												JSONObject jo = new JSONObject(result);
												// Stays 51 when status is missing or JSON null; e.g.
												// {"status":2} posts 2, {} posts 51.
												int statue=51;
												if (!jo.isNull("status"))
													statue = jo.getInt("status");
			
												// The server status becomes msg.what directly, so
												// its values must match the handler's cases.
												handler.sendEmptyMessage(statue);
											}
											catch (JSONException e) {
												e.printStackTrace();
												handler.sendEmptyMessage(51);
											}
										}
									}
								});
								// The network call runs off the main thread; all UI changes go
								// through the handler.
								thread.start();
							}
						} else {
							Toast.makeText(RegisterActivity.this, "邮箱格式不正确",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(RegisterActivity.this, "密码应为6-18位",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(RegisterActivity.this, "密码与确认密码不一致",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch the views and the
	 * dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Codes -4 and 2 both report that the email is already used.
			case -4:
				kzjDialog.dismiss();
				Toast.makeText(RegisterActivity.this, "邮箱已使用",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				kzjDialog.dismiss();
				Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT)
						.show();
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
				break;
			case 1:
				kzjDialog.dismiss();
				Toast.makeText(RegisterActivity.this, "未同意用户协议",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				kzjDialog.dismiss();
				Toast.makeText(RegisterActivity.this, "邮箱已使用", Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				kzjDialog.dismiss();
				Toast.makeText(RegisterActivity.this, "密码不合法", Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				kzjDialog.dismiss();
				Toast.makeText(RegisterActivity.this, "手机号不正确",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				kzjDialog.dismiss();
				Toast.makeText(RegisterActivity.this, "用户名请用您的常用邮箱",
						Toast.LENGTH_SHORT).show();
				break;
			// Local code for no reply, a thrown exception or unparsable JSON.
			case 51: // 客户端网络错误
				kzjDialog.dismiss();
				Toast.makeText(RegisterActivity.this,
						"连接错误，请检查网络后重试!", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back is consumed by returning true and exits with the same slide-out animation as the
		// top-left button; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;// 判断是否消费了按键事件，也就是是否希望接下来的事件继续执行
	}
}
