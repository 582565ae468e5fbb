/*
 * Alarm screen for a medication reminder. It shows the time, title, message text and phone number
 * from the launching intent, and it starts the alarm sound as soon as it is created. The "music"
 * extra chooses the sound: "default" plays a bundled raw resource, and any other value is parsed
 * as a URI. The user can stop the sound, stop and close, pick a number from the contacts, or send
 * the text as an SMS after confirming in a dialog. The send outcome arrives through a receiver
 * registered in setView, and leaving the screen (onPause) stops the sound.
 */
package com.obvivik;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

public class AlarmActivity extends Activity {

	private ImageButton home;
	private Uri uri;
	private EditText phoneet, contentet;
	private TextView timetv, titletv, title;
	private Button send;
	private Button stop, stopmusic, tel;
	/**
	 * Null after a URI source fails to play.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * True only once playback has started; playFromUri uses it to decide whether to release the
	 * player.
	 */
	private boolean isStart = false;
	private KzjDialog kzjDialog = null;
	/**
	 * Broadcast once for each SMS part sent, with the send result as its result code.
	 */
	private PendingIntent sentPI;
	private IntentFilter filter;
	private BroadcastReceiver smsBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_activity);
		getView();
		setView();
		setListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		final Window win = getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		// Adds the flag to the window attributes so the alarm can appear above the lock screen.
		params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		MobclickAgent.onResume(this);
	}

	private void getView() {
		stop = (Button) findViewById(R.id.stop);
		stopmusic = (Button) findViewById(R.id.stopmusic);
		tel = (Button) findViewById(R.id.telbtn);
		send = (Button) findViewById(R.id.send);
		home = (ImageButton) findViewById(R.id.home);
		home.setVisibility(View.GONE);
		timetv = (TextView) findViewById(R.id.timetv);
		titletv = (TextView) findViewById(R.id.titletv);
		title = (TextView) findViewById(R.id.title);
		phoneet = (EditText) findViewById(R.id.phoneet);
		contentet = (EditText) findViewById(R.id.contentet);
	}

	private void setView() {
		title.setText("用药提醒");
		timetv.setText(getIntent().getStringExtra("time"));
		titletv.setText(getIntent().getStringExtra("title"));
		contentet.setText(getIntent().getStringExtra("content"));
		phoneet.setText(getIntent().getStringExtra("phone"));

		// The launching intent must carry "music"; "default" selects the bundled sound.
		if (getIntent().getStringExtra("music").equals("default")) {
			playFromRawFile(R.raw.gold);
		} else {
			uri = Uri.parse(getIntent().getStringExtra("music"));
			playFromUri(uri);
		}
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		sentPI = PendingIntent.getBroadcast(AlarmActivity.this, 0, sentIntent,
				0);
		smsBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Result codes not listed here show no toast.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(AlarmActivity.this, "短信发送成功！",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(AlarmActivity.this, "短信发送失败！",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(AlarmActivity.this, "短信发送失败！",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(AlarmActivity.this, "短信发送失败！",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		filter = new IntentFilter(SENT_SMS_ACTION);
		// Unregistered in onDestroy, however the screen ends.
		registerReceiver(smsBroadcastReceiver, filter);

	}

	private void setListener() {
		stopmusic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stop();
			}
		});
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (checkmessage()) {
					kzjDialog = new KzjDialog(AlarmActivity.this,
							R.layout.kzj_dialog_btn2);
					kzjDialog.setCanceledOnTouchOutside(false);
					kzjDialog.show();
					Button surebtn = (Button) kzjDialog
							.findViewById(R.id.surebtn);
					surebtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							kzjDialog.dismiss();
							Toast.makeText(AlarmActivity.this, "正在发送",
									Toast.LENGTH_SHORT).show();
							// 发送短信
							SmsManager smsManager = SmsManager.getDefault();
							// A message longer than one SMS is split into parts, and each part is
							// sent with the same sentPI. The receiver therefore runs, and toasts,
							// once per part.
							List<String> list = smsManager
									.divideMessage(contentet.getText()
											.toString().trim());
							for (String text : list) {
								smsManager.sendTextMessage(phoneet.getText()
										.toString().trim(), null, text,
										sentPI, null);
							}
						}
					});

					Button cancelbtn = (Button) kzjDialog
							.findViewById(R.id.cancelbtn);
					cancelbtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							kzjDialog.dismiss();
							Toast.makeText(AlarmActivity.this, "取消发送",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stop();
				finish();
			}
		});
		tel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开手机通讯录
				Intent intent;
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("vnd.android.cursor.item/phone");
				startActivityForResult(intent, 1);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back only finishes the screen; the sound is stopped by onPause.
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Cursor c = null;
		try {
			if (requestCode == 1) {
				// 获得数据
				if (data != null)
					c = getContentResolver().query(data.getData(), null, null,
							null, null);
				// Only the first row of the picked item is read, taking its "number" column.
				if (c.getCount() != 0) {
					c.moveToFirst();
					int phoneColumn = c
							.getColumnIndexOrThrow("number");
					phoneet.setText(c.getString(phoneColumn));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (c != null) {
			c.close();
		}

	}

	private boolean checkmessage() {
		boolean flag = false;
		// The number must be exactly 11 characters after trimming: 11 digits pass, 10 are
		// rejected. The message text must not be blank.
		if (phoneet.getText().toString().trim().length() != 11) {
			Toast.makeText(AlarmActivity.this, "电话号码不正确！", Toast.LENGTH_SHORT)
					.show();
		} else if (contentet.getText().toString().trim().equals("")) {

			Toast.makeText(AlarmActivity.this, "请确保短信内容不为空！",
					Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * When playback ends, or on an error, the sound is stopped and the player released. Returning
	 * false from onError lets MediaPlayer also call the completion listener.
	 */
	private void setMediaListener() {
		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		mediaPlayer
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						try {
							stop();
							Toast.makeText(AlarmActivity.this, "发生错误！",
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}
				});
	}

	/**
	 * The source is prepared synchronously and then started; the listeners are attached only after
	 * playback starts.
	 */
	private void playFromUri(Uri uri) {
		try {
			mediaPlayer = new MediaPlayer();

			mediaPlayer.setDataSource(AlarmActivity.this, uri);

			mediaPlayer.prepare();
			mediaPlayer.start();
			setMediaListener();
			isStart = true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A player that did not start is released here; stop() then has none to reach.
		if (!isStart) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void playFromRawFile(int resid) {
		try {
			// MediaPlayer.create returns a player that is already prepared, so start can follow at
			// once. Any failure is caught, and isStart stays false.
			mediaPlayer = MediaPlayer.create(AlarmActivity.this, resid);
			mediaPlayer.start();
			setMediaListener();
			isStart = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		try {
			stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(smsBroadcastReceiver);
	}

	/**
	 * Exceptions are caught because this runs from the pause, completion, error and button paths,
	 * with the player in any state.
	 */
	private void stop() {
		try {
			if (mediaPlayer != null) {
				isStart = false;
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
