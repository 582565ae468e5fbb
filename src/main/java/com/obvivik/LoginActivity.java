/*
 * Signs a user in with an email and password and then routes them to the screen named by the
 * "where" extra of the starting intent. A login button listener checks the input and then sends
 * the credentials from a background thread. That thread stores the reply in the shared fields
 * result and jo and posts a status code to the handler, which runs on the main thread. On success
 * the handler saves the login state and user id, replaces the local address and order tables with
 * the server's lists, and opens the next screen. The auto-login checkbox and the handler both
 * write through the one editor field.
 */
package com.obvivik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.entity.Goods;
import com.obvivik.fragment.MoreFragment;
import com.obvivik.util.DBUtil;
import com.obvivik.util.Logger;
import com.obvivik.util.NetUtil;
import com.obvivik.util.Util;
import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//登录
public class LoginActivity extends Activity {

	private CheckBox autoLogincb;
	private EditText emailet, passwordet;
	private ImageButton back;
	private Button login;
	private SharedPreferences kzjInfo;
	private SharedPreferences.Editor editor;
	private Intent intent;
	private String result;
	private JSONObject jo;
	private TextView title;
	private TextView registertv;
	private KzjDialog kzjDialog = null;
	/**
	 * Receives the status codes posted by the login thread. 0 means success, 1 means wrong
	 * credentials or an unparsable reply, and 51 means no reply or no status field. Any other
	 * value matches no case.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				kzjDialog.dismiss();
				Toast.makeText(LoginActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
				editor.putBoolean("isLogin", true);
				editor.putString("username", emailet.getText().toString()
						.trim());
				// The password is kept only for auto-login, which sends it again at the next start.
				if (autoLogincb.isChecked()) {
					editor.putString("password", passwordet.getText().toString()
							.trim());
				} else {
					editor.remove("password");
				}
				try {
					// The server sends user_id as a string, so "42" is stored as 42. A missing or
					// null id is stored as -1, the same fallback the address and order inserts use
					// below.
					editor.putInt("userId", jo.isNull("user_id") ? -1
							: Integer.parseInt(jo.getString("user_id")));
					 // The address table is always cleared, so the previous account's rows never
					 // remain. Rows are inserted only when the list is not the literal "[]". A
					 // null field is treated as "[]".
					 String ja=jo.isNull("address_list")?"[]":jo.getString("address_list");
					 DBUtil.clearTable(LoginActivity.this, "address");
					 if(!ja.equals("[]")){
					 DBUtil.addAddress(LoginActivity.this, ja, jo.isNull("user_id")?-1:Integer.parseInt(jo.getString("user_id")));
					 }
					 // Orders follow the same clear-then-insert rule as addresses, against the
					 // ordermsg table.
					 String order=jo.isNull("orderlist")?"[]":jo.getString("orderlist");
					 Logger.getLogger().v("LoginActivity", "order="+order);
					 DBUtil.clearTable(LoginActivity.this,"ordermsg");
					 if(!order.equals("[]")){
					 DBUtil.addOrder(LoginActivity.this, order, jo.isNull("user_id")?-1:Integer.parseInt(jo.getString("user_id")));
					 }
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// All the preference writes above are saved together in this one commit, before
				// the screen is left.
				editor.commit();
				// Every branch below finishes this activity, so pressing back from the next screen
				// does not return to the login form.
				String where = intent.getStringExtra("where");
				if (where.equals("shoppingcar")) {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("where", "shoppingcar");
					Util.changeActivity(LoginActivity.this,
							SubmitOrderActivity.class, attr);
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.null_anim);
				} else if (where.equals("buynow")) {
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this,
							SubmitOrderActivity.class);
					// This reads from getIntent() because the local intent declared above hides
					// the intent field. The Goods passed in is forwarded unchanged to the order
					// screen.
					Goods goods = (Goods) getIntent().getSerializableExtra(
							"goods");
					intent.putExtra("goods", goods);
					intent.putExtra("where", "buynow");
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.null_anim);
				} else if (where.equals("user")) {
					finish();
					overridePendingTransition(0, R.anim.slide_out_left);
				} else if (where.equals("more")) {
					// Sets a static flag on MoreFragment before returning to it.
					MoreFragment.jump = true;
					finish();
					overridePendingTransition(0, R.anim.slide_out_left);
				} else if (where.equals("address")) {
					Util.changeActivity(LoginActivity.this,
							AddressActivity.class);
					finish();
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.null_anim);
				}else if(where.equals("order")){
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("where", "user");
					Util.changeActivity(LoginActivity.this,
							OrderManagerActivity.class, attr);
					finish();
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.null_anim);
				}
				break;
			case 1:
				kzjDialog.dismiss();
				Toast.makeText(LoginActivity.this, "密码或账号错误", Toast.LENGTH_SHORT).show();
				break;
			case 51:
				kzjDialog.dismiss();
				Toast.makeText(LoginActivity.this, "连接错误，请检查网络后重试!", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			super.handleMessage(msg);
		}

	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated layout
		// uses it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(R.style.AppHoloStyled);
		} else {
			setTheme(R.style.AppStyled);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		getView();
		setView();
		setListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Must run first in onCreate, because setView and setListener use the views and the editor
	 * assigned here.
	 */
	private void getView() {
		intent = getIntent();
		kzjInfo = getSharedPreferences("kzj_info", MODE_PRIVATE);
		editor = kzjInfo.edit();
		login = (Button) findViewById(R.id.login);
		back = (ImageButton) findViewById(R.id.topleft);
		back.setImageResource(R.drawable.ic_back_top);
		ImageButton home = (ImageButton) findViewById(R.id.home);
		home.setVisibility(View.INVISIBLE);
		autoLogincb = (CheckBox) findViewById(R.id.autoLogincb);
		title = (TextView) findViewById(R.id.title);
		registertv = (TextView) findViewById(R.id.registertv);
		emailet = (EditText) findViewById(R.id.emailet);
		passwordet = (EditText) findViewById(R.id.passwordet);
	}

	private void setView() {
		title.setText("登录");
		// 给"立即注册"添加下划线
		registertv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Fills in the username saved by the last successful login.
		if (!kzjInfo.getString("username", "").equals("")) {
			emailet.setText(kzjInfo.getString("username", ""));
		}
		// Restores the checkbox from the stored autoLogin flag, which the checkbox listener below
		// keeps in step.
		if (kzjInfo.getBoolean("autoLogin", false)) {
			autoLogincb.setChecked(true);
		}
	}

	private void setListener() {
		// 给"立即注册"添加监听事件
		registertv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.changeActivity(LoginActivity.this, RegisterActivity.class);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.null_anim);
			}
		});

		// 监听"自动登录"的点击事件
		autoLogincb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click listener runs after the box has toggled, so isChecked gives the new
				// state. Turning auto-login off also deletes any saved password.
				CheckBox checkBox = (CheckBox) v;
				if (checkBox.isChecked()) {
					editor.putBoolean("autoLogin", true);
					editor.commit();
				} else {
					editor.putBoolean("autoLogin", false);
					editor.remove("password");
					editor.commit();
				}
			}
		});

		// 设置返回按钮的监听事件
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_left);
			}
		});

		// 设置登录按钮的监听事件
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Input is checked in a fixed order: empty fields, then the email pattern, then a
				// trimmed password length of 6 to 18. For example, "abc12" has length 5 and is
				// rejected before any request is made.
				if (emailet.getText().toString().trim().equals("")
						|| passwordet.getText().toString().trim().equals("")) {
					Toast.makeText(LoginActivity.this, "账号、密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (!Pattern.matches(
						"^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$",
						emailet.getText().toString().trim())) {
					Toast.makeText(LoginActivity.this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				} else if (passwordet.getText().toString().trim().length() < 6
						|| passwordet.getText().toString().trim().length() > 18) {
					Toast.makeText(LoginActivity.this, "密码应为6-18位", Toast.LENGTH_SHORT).show();
				} else {
					// The dialog cannot be closed by touching outside it. It is dismissed only in
					// the handler cases 0, 1 and 51.
					kzjDialog = new KzjDialog(LoginActivity.this,
							R.layout.kzj_dialog);
					kzjDialog.setCanceledOnTouchOutside(false);
					kzjDialog.show();
					// The request runs off the main thread. Results return only through handler
					// messages, never by touching views directly.
					new Thread(new Runnable() {

						@Override
						public void run() {
							Map<String, String> attr = new HashMap<String, String>();
							attr.put("act", "login");
							attr.put("username", emailet.getText().toString()
									.trim());
							attr.put("pwd", passwordet.getText().toString()
									.trim());
							// Clearing result first means a failed connection leaves it null,
							// which is reported as code 51.
							result = null;
							try {
								result = NetUtil.doConn("https://www.shop.example/plugins/zywx/rpc/user.php?",
										attr);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							if (result == null) {
								handler.sendEmptyMessage(51);
							} else {
								Log.i("mn", result);
								try {
									// jo is kept in a field because handler case 0 reads user_id,
									// address_list and orderlist from it. A reply with no status
									// field is reported as 51.
									jo = new JSONObject(result);
									int status = !jo.isNull("status") ? jo
											.getInt("status") : 51;
									handler.sendEmptyMessage(status);
								} catch (JSONException e) {
									e.printStackTrace();
									// A reply that is not valid JSON is reported as code 1, which
									// shows the wrong-credentials message.
									handler.sendEmptyMessage(1);
								}
							}
						}
					}).start();
				}
			}
		});
	}

	// 按下返回按钮键的监听事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key closes the screen with the same exit animation as the top back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.slide_out_left);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
