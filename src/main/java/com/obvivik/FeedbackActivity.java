/*
 * Collects a contact string and a message, rejects either when blank, then sends both to a server
 * on a worker thread and reports the outcome back on the UI thread. The submit listener shows a
 * progress dialog and starts the thread. The thread builds the form parameters, calls
 * NetUtil.doConn, turns the reply into a status code and posts that code to handler, which
 * dismisses the dialog and either shows an error toast or closes the screen. kzjDialog, result and
 * jo are fields shared by the listener, the thread and handler. onCreate must call getView before
 * setView and setListener, because both use the views it looks up.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.alipay.wap.StringUtil;
import com.obvivik.util.NetUtil;
import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity{
	private TextView title;
	private ImageButton topleft;
	private Button sure;
	private KzjDialog kzjDialog = null;
	private JSONObject jo;
	private String result;
	private EditText phone,message;
	private SharedPreferences kzjInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 // The theme is set before super.onCreate and setContentView so the layout inflates with it;
	 // API 11 and up get the Holo-based style.
	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		   setTheme(R.style.AppHoloStyled);
		   } else {
		   setTheme(R.style.AppStyled);
		   }
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.feedback_activity);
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
	private void getView(){
		// Kept so the worker thread can read the stored userId when building the request.
		kzjInfo = getSharedPreferences("kzj_info", Context.MODE_PRIVATE);
		sure = (Button) findViewById(R.id.sure);
		topleft = (ImageButton) findViewById(R.id.topleft);
		topleft.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title);
		phone = (EditText) findViewById(R.id.phone);
		message = (EditText) findViewById(R.id.message);
	}
	private void setView(){
		title.setText("意见反馈");
		topleft.setImageResource(R.drawable.ic_back_top);
	}
	private void setListener(){
		topleft.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}			
		});
		sure.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(phone.getText().toString().trim().equals("")){
					Toast.makeText(FeedbackActivity.this, "请输入您的联系方式", Toast.LENGTH_SHORT).show();
				}else if(message.getText().toString().trim().equals("")){
					Toast.makeText(FeedbackActivity.this, "请输入您的意见建议", Toast.LENGTH_SHORT).show();
				}else{
					// A new dialog is made on each valid submit and kept in the field, because
					// handler dismisses it later from another callback.
					kzjDialog = new KzjDialog(FeedbackActivity.this,R.layout.kzj_dialog);
					// Touches outside the dialog leave it open, so it stays up until handler gets
					// a status.
					kzjDialog.setCanceledOnTouchOutside(false);		
					kzjDialog.show();
					TextView tv = (TextView)kzjDialog.findViewById(R.id.titletv);
					tv.setText("正在提交意见");
					// The network call runs off the UI thread; its only way back to the UI is
					// handler.
					new Thread(new Runnable(){
						public void run() {
							Map<String,String> params = new HashMap<String,String>();
							params.put("act", "act_add_message");
							// -1 means no user is logged in
							params.put("user_id", kzjInfo.getInt("userId", -1)==-1?"":kzjInfo.getInt("userId", -1)+"");
							params.put("msg", message.getText().toString().trim());
							params.put("type", "0");
							// The contact entered in the phone field is sent under the "title"
							// key.
							params.put("title", phone.getText().toString().trim());
							result = null;
							try {
								// Any exception from doConn leaves result null, which the next
								// check reports as code 51.
								result = NetUtil.doConn("http://www.pharmacy.example/plugins/zywx/rpc/user.php?", params);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							if(result==null){
								handler.sendEmptyMessage(51);
							}else{
								Log.i("mn", result);
								try {
									jo = new JSONObject(result);
									// A reply without "status", or one that is not JSON, is treated as
									// 51. Any other status value is passed on as it is, and the
									// handler shows every code but 0 as an error.
									int status = jo.isNull("status")?51:jo.getInt("status");
	
									handler.sendEmptyMessage(status);
								} catch (JSONException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(51);
								}
							}
						}
					}).start();
				}
			}			
		});
		// Each field shows its hint only while the other one is being touched
		phone.setOnTouchListener(new View.OnTouchListener(){
			// Returning false leaves the touch to the EditText, so it still takes focus and places
			// the cursor.
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(StringUtil.isEmpty(phone.getText().toString())){
						phone.setHint("");
					}
					if(StringUtil.isEmpty(message.getText().toString())){
						message.setHint("请留下您的宝贵意见,让优选药房不断进步,为您提供更好的服务,谢谢！");
					}
				}
				return false;
			}			
		});
		message.setOnTouchListener(new View.OnTouchListener(){
			
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					if(StringUtil.isEmpty(phone.getText().toString())){
						phone.setHint("请留下您的联系方式，QQ/Email,谢谢！");
					}
					if(StringUtil.isEmpty(message.getText().toString())){
						message.setHint("");
					}
				}
				return false;
			}			
		});
		
	}
	// 0: submitted, 51 or any other status: network or server error
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// case 51 falls into default, so only status 0 counts as success and closes the
			// screen.
			switch(msg.what){
			case 51:
			default:
				kzjDialog.dismiss();
				Toast.makeText(FeedbackActivity.this, "连接错误，请检查网络后重试!", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				kzjDialog.dismiss();
				Toast.makeText(FeedbackActivity.this, "提交成功，谢谢您的宝贵意见", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
				break;
			}
			super.handleMessage(msg);
		}		
	};	
	
	/**
	 * Back is consumed here so leaving plays the same slide-out animation as the top-left button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
