/*
 * Lets a user submit a text review for a product and reports the outcome. A sure click checks that
 * the text is not blank, shows a progress dialog and starts a worker thread that sends the request
 * through NetUtil.doConn. The worker turns the reply into a message code and posts it to handler,
 * which dismisses the dialog. On code 0 the handler closes the screen; any other code shows a
 * connection error. The dialog is kept in a field so the handler can reach it.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**       
 * 描述：评论界面
 */
public class CommentActivity extends Activity {

	private TextView title;
	private ImageButton back;
	private Button sure;
	private EditText message;

	/**
	 * Holds the saved userId, which is read when the review is sent.
	 */
	private SharedPreferences kzjInfo;
	private KzjDialog kzjDialog = null;
	/**
	 * Written by the worker thread for each submit and read only inside that same run.
	 */
	private String result;
	private JSONObject jo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_activity);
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

	private void getView() {
		kzjInfo = getSharedPreferences("kzj_info", Context.MODE_PRIVATE);
		sure = (Button) findViewById(R.id.sure);
		back = (ImageButton) findViewById(R.id.topleft);
		title = (TextView) findViewById(R.id.title);
		message = (EditText) findViewById(R.id.message);
		ImageButton home = (ImageButton) findViewById(R.id.home);
		home.setVisibility(View.GONE);
	}

	private void setView() {
		title.setText("药品评价");
		back.setImageResource(R.drawable.ic_back_top);
	}

	private void setListener() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentActivity.this.finish();
				CommentActivity.this.overridePendingTransition(0,R.anim.slide_out_right);
			}
		});
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (message.getText().toString().trim().equals("")) {
					Toast.makeText(CommentActivity.this, "请输入您对本次购物的感受", Toast.LENGTH_SHORT).show();
				} else {
					kzjDialog = new KzjDialog(CommentActivity.this, R.layout.kzj_dialog);
					// Outside touches are ignored, so the dialog stays up until the handler
					// receives the outcome.
					kzjDialog.setCanceledOnTouchOutside(false);
					kzjDialog.show();
					((TextView)kzjDialog.findViewById(R.id.titletv)).setText("正在提交评论");
					// The network call runs off the UI thread, and every UI change goes back
					// through handler.
					new Thread(new Runnable() {

						@Override
						public void run() {
							Map<String, String> attr = new HashMap<String, String>();
							attr.put("act", "add_comment");
							// When no userId has been saved, -1 is sent.
							attr.put("user_id", kzjInfo.getInt("userId", -1)+"");
							// goods_id comes from the intent that started this screen.
							attr.put("goods_id", CommentActivity.this.getIntent().getStringExtra("goods_id"));
							attr.put("content", message.getText().toString().trim());
							// Reset before the call so that a thrown exception leaves null and
							// yields code 51, rather than reusing a reply from an earlier submit.
							result = null;
							try {
								result = NetUtil.doConn("http://www.pharmacy.example/plugins/zywx/rpc/comment.php?", attr);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (result == null) {
								handler.sendEmptyMessage(51);
							} else {
								Log.i("mn", result);
								try {
									// a missing status or a reply that is not JSON is treated as a connection error
									int status = 51;
									jo = new JSONObject(result);
									if (!jo.isNull("status")) {
										status = jo.getInt("status");
									}
									// The server's status is used directly as the message code.
									// The handler has a case for 0 (success); any other code is
									// shown as a connection error.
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
	}

	/**
	 * Created while the activity is being constructed, so it is tied to that thread's looper and
	 * handleMessage runs there, where the dialog and views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				kzjDialog.dismiss();
				Toast.makeText(CommentActivity.this, "提交成功，谢谢您的评论", Toast.LENGTH_SHORT).show();
				// On success the screen closes with the same slide-out as the back button.
				finish();
				overridePendingTransition(0,R.anim.slide_out_right);
				break;

			case 51:
			default:
				kzjDialog.dismiss();
				Toast.makeText(CommentActivity.this, "连接错误，请检查网络后重试!", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean isHandle = false;
    	// The back key closes the screen the same way as the title-bar back button, and other keys
    	// get the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		finish();
    		overridePendingTransition(0,R.anim.slide_out_right);
            isHandle = true;
        }else{
        	isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;    
	}
}
