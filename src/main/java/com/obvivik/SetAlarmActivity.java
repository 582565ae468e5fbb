/*
 * Lets the user create or edit a medication reminder by picking a start and end date, one or more
 * daily times, an optional phone number from contacts and an alarm ringtone. The launching
 * intent's "where" extra decides the mode: "edit" loads the stored Alarm by id and rebuilds the
 * time rows from its comma-joined time string. Picker dialogs and the contact and ringtone pickers
 * write their results straight into the button or field text, and a ringtone result is also stored
 * on the shared alarm object. On confirm, checkMessage validates the form and fills timelist, and
 * joinTimes turns that list into one string. The alarm is then saved through DBUtil and
 * AlarmService is started.
 */
package com.obvivik;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obvivik.entity.Alarm;
import com.obvivik.util.DBUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one Alarm for the whole screen, and copies the form onto it only after validation passes.
 */
public class SetAlarmActivity extends Activity{
		
	AudioManager audioManager;
	private SharedPreferences.Editor editor;
	/**
	 * Read when saving: the alarm takes its userId from this preferences file.
	 */
	private SharedPreferences kzjInfo;
	
	//日历
	private Calendar cal = Calendar.getInstance();
	
	/**
	 * Edited in place: setView replaces it with the stored alarm in edit mode, onActivityResult
	 * sets its music, and the ok handler fills the remaining fields before saving.
	 */
	private Alarm alarm = new Alarm();
	private TextView title;
	private ImageButton back;
	private EditText titleet,content, phone;
	private Button ok,telbtn,setmusic,begin, end, musicuri, time1, addTime;
	private LinearLayout timeLayout;
	private LayoutInflater inflater;
	
	/**
	 * Database id of the alarm being edited; set only when where is "edit".
	 */
	private int id;
	private String where;
	
	/**
	 * Filled by checkMessage with the time strings that match the pattern and read by joinTimes,
	 * so it is current only right after a validation run.
	 */
	private List<String> timelist = new ArrayList<String>();
	
	/**
	 * Starts at 1 for time1, goes up with each added time row and down with each removed one.
	 */
	private int times = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated views pick it
		// up.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			setTheme(R.style.AppHoloStyled);
		}else{
			setTheme(R.style.AppStyled);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setalarm_activity);
		// getView has to run first because it finds the views and reads the intent extras that
		// setView and setListener use.
		getView();
		setView();
		setListener();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics agent can track this screen's session.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void getView(){
		inflater = getLayoutInflater();
		kzjInfo = getSharedPreferences("kzj_info", MODE_PRIVATE) ;
		editor = kzjInfo.edit();
		
		Intent intent = getIntent();
		where = intent.getStringExtra("where");
		// The "where" extra is expected on every launch; in edit mode the id arrives as a string
		// and is parsed to an int.
		if(where.equals("edit")){
			id = Integer.valueOf(intent.getStringExtra("id"));
		}
		addTime = (Button)findViewById(R.id.addTime);
		ok = (Button)findViewById(R.id.ok);
		
		content = (EditText)findViewById(R.id.content);
		titleet = (EditText)findViewById(R.id.titleet);
		phone = (EditText)findViewById(R.id.phone);
		back = (ImageButton)findViewById(R.id.topleft);
		title = (TextView)findViewById(R.id.title);
		begin = (Button)findViewById(R.id.begin);
		end = (Button)findViewById(R.id.end);
		telbtn = (Button)findViewById(R.id.telbtn);
		setmusic = (Button)findViewById(R.id.setmusic);
		musicuri = (Button)findViewById(R.id.musicuri);
		time1 = (Button)findViewById(R.id.time1);
		timeLayout = (LinearLayout)findViewById(R.id.timeLayout);
		ImageButton home = (ImageButton)findViewById(R.id.home);
		
		home.setVisibility(View.GONE);
	}
	private void setView(){
		title.setText("用药提醒");
		back.setImageResource(R.drawable.ic_back_top);
		if(where.equals("edit")){
			alarm = DBUtil.getAlarm(SetAlarmActivity.this, id);
			
			titleet.setText(alarm.getTitle());
			content.setText(alarm.getContent());
			phone.setText(alarm.getPhone());
			begin.setText(alarm.getBeginTime());
			end.setText(alarm.getEndTime());
			// A music value of "default" leaves the button's preset text; any other value is
			// queried as a content URI to show the ringtone title.
			if(!alarm.getMusic().equals("default")){
				Cursor c = null;
				try {
					c = getContentResolver().query(Uri.parse(alarm.getMusic()), null, null, null, null);
					if(c.getCount()!=0){
						c.moveToFirst();
						musicuri.setText(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The cursor is closed after the try block, so it is also released when the query
				// or column lookup throws.
				if (c != null) {
					c.close();
				}
			}
			// This reverses joinTimes: "08:00,12:30" puts "08:00" on time1 and adds one removable
			// row for "12:30".
			String[] time = alarm.getTime().split(",");
			for (int i=0;i<time.length;i++) {
				if(i==0){
					time1.setText(time[i]);
				}else{
					// Each stored time after the first becomes a row built the same way as in the
					// addTime handler, so it can be retimed or removed.
					times++;
					View view = inflater.inflate(R.layout.alarmtime_item, null);
					Button timebtn = (Button)view.findViewById(R.id.timebtn);
					timebtn.setText(time[i]);
					timebtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {
							// The picker opens at the time the activity was created, not at the
							// button's current value; the result is zero-padded, e.g. hour 7 and
							// minute 5 become "07:05".
							new TimePickerDialog(SetAlarmActivity.this, new TimePickerDialog.OnTimeSetListener() 
							{
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay,
										int minute) {
									((Button)v).setText(new StringBuilder().append(hourOfDay>9?hourOfDay:("0"+hourOfDay)).append(":").
											append(minute>9?minute:("0"+minute)));
								}
							}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
						}
					});
					Button minus = (Button)view.findViewById(R.id.minusTime);
					minus.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							times--;
							// The minus button sits inside the inflated row, so removing its
							// parent drops the whole row from timeLayout and from the next
							// checkMessage pass.
							timeLayout.removeView((View)v.getParent());
						}
					});
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
					params1.topMargin = 10;
					timeLayout.addView(view,params1);
				}
			}
		}
	}
	private void setListener(){
		setmusic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offers alarm sounds only, hiding the silent and default entries; the answer
				// comes back to onActivityResult as request 2.
				Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM); 
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "设置提醒铃声");
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false); 
				startActivityForResult(i, 2);
			}
		});
		telbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// Asks the contacts app for one phone entry; the chosen URI comes back to
				// onActivityResult as request 1.
				intent.setType("vnd.android.cursor.item/phone");
				SetAlarmActivity.this.startActivityForResult(intent, 1);			
			}
		});
		addTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				times++;
				// The row is inflated without a parent, so its layout params, including the
				// 10-pixel top margin, are supplied when it is added below.
				View view = inflater.inflate(R.layout.alarmtime_item, null);
				Button timebtn = (Button)view.findViewById(R.id.timebtn);
				timebtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						new TimePickerDialog(SetAlarmActivity.this, new TimePickerDialog.OnTimeSetListener() 
						{
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,
									int minute) {
								((Button)v).setText(new StringBuilder().append(hourOfDay>9?hourOfDay:("0"+hourOfDay)).append(":").
										append(minute>9?minute:("0"+minute)));
							}
						}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
						
					}
				});
				Button minus = (Button)view.findViewById(R.id.minusTime);
				minus.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						times--;
						timeLayout.removeView((View)v.getParent());
					}
				});
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
				params1.topMargin = 10;
				timeLayout.addView(view,params1);
			}
		});
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkMessage runs first because it rebuilds timelist, which joinTimes needs to
				// be non-empty.
				if(checkMessage()){
					alarm.setContent(content.getText().toString().trim());
					alarm.setBeginTime(begin.getText().toString());
					alarm.setEndTime(end.getText().toString());
					alarm.setPhone(phone.getText().toString());
					alarm.setStatus(1);
					// For example, rows showing "08:00" and "12:30" give "08:00,12:30".
					String time = joinTimes();
					alarm.setTime(time);
					// A blank title falls back to a fixed default reminder title.
					alarm.setTitle(titleet.getText().toString().trim().equals("")?"您的用药提醒":titleet.getText().toString().trim());
					// Falls back to -1 when no userId has been saved in preferences.
					alarm.setUserId(kzjInfo.getInt("userId", -1));
					alarm.setId(alarm.getId());
					DBUtil.addAlarm(SetAlarmActivity.this, alarm);
					// The service is started only after DBUtil.addAlarm has returned.
					Intent startIntent = new Intent(SetAlarmActivity.this, AlarmService.class);  
					startService(startIntent);
					Toast.makeText(SetAlarmActivity.this, "功能开启成功", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(0, R.anim.slide_out_right);
				}
			}
		});
		// The picker's monthOfYear is zero-based, so 1 is added; months and days below 10 get a
		// leading zero, e.g. month index 2 and day 7 give "-03-07".
		begin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(SetAlarmActivity.this, new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						begin.setText(new StringBuilder().append(year).append("-").
								append((monthOfYear + 1)>9?(monthOfYear + 1):("0"+(monthOfYear + 1))).append("-").
								append((dayOfMonth)>9?(dayOfMonth):("0"+dayOfMonth)));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
				
			}
		});
		// Uses the same text format as begin, so checkMessage can parse both with one pattern.
		end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(SetAlarmActivity.this, new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
						end.setText(new StringBuilder().append(year).append("-").
								append((monthOfYear + 1)>9?(monthOfYear + 1):("0"+(monthOfYear + 1))).append("-").
								append((dayOfMonth)>9?(dayOfMonth):("0"+dayOfMonth)));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		time1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(SetAlarmActivity.this, new TimePickerDialog.OnTimeSetListener() 
				{
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						time1.setText(new StringBuilder().append(hourOfDay>9?hourOfDay:("0"+hourOfDay)).append(":").
								append(minute>9?minute:("0"+minute)));
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
			}
		});
		// Closes without saving, so nothing entered on this screen reaches the database.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
	}
	/**
	 * Request 1 is the contact picker and request 2 the ringtone picker; both share one cursor
	 * variable, which is closed at the end.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode,final Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		Cursor c = null;
		if(requestCode == 1){//选择联系人
			try {
				if(data!=null){
					// When data is null, c stays null and the getCount call throws into the catch,
					// leaving the phone field unchanged.
					c = this.getContentResolver().query(data.getData(), null, null,null, null);
				}
				if(c.getCount()!=0){
					c.moveToFirst();
					// Copies the "number" column of the picked phone row into the field.
					phone.setText(c.getString(c.getColumnIndexOrThrow("number")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else if(requestCode == 2){//设置铃声
			if(resultCode == RESULT_OK){
				try {
					Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI); 
					c = getContentResolver().query(pickedUri, null, null, null, null);
					if(c.getCount()!=0){
						// The ringtone URI is stored only when the query finds a row, so a pick
						// with no rows keeps the previous music value.
						alarm.setMusic(pickedUri.toString());
						c.moveToFirst();
						musicuri.setText(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (c != null) {
			c.close();
		}
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;  
        // The back key acts like the top-left back button, with the same slide-out animation, and
        // is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	finish();
        	overridePendingTransition(0, R.anim.slide_out_right);
        	flag = true;  
        } else {   
        	flag = super.onKeyDown(keyCode, event);  
        }   
        return flag;
	}
	/**
	 * Joins timelist with commas and drops the trailing one; this relies on checkMessage having
	 * found at least one time, since an empty buffer has no last character to delete.
	 */
	private String joinTimes(){
		StringBuffer sb = new StringBuffer();
		for (int i = 0;i<timelist.size();i++) {
			sb.append(timelist.get(i));
			sb.append(",");
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	/**
	 * Returns false and shows the matching toast when an error code is set below, otherwise true.
	 */
	private boolean checkMessage(){
		// Cleared first so that repeated taps on ok do not pile up times from earlier attempts.
		timelist.clear();
		String beginString = "" ;
		String endString = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
		// Accepts hh:mm text from 00:00 up to 29:59; find() also matches inside longer text, and a
		// row with no such substring is skipped.
		String regEx="[0-2][0-9]:[0-5][0-9]";
		Pattern pat = Pattern.compile(regEx);
		for (int i=0;i<timeLayout.getChildCount();i++) {
			// Each child of timeLayout is read as a LinearLayout whose first child is the time
			// button, so rows added to it must keep that shape.
			LinearLayout item = (LinearLayout)timeLayout.getChildAt(i);
			Button b = (Button)item.getChildAt(0);
			String s = b.getText().toString().trim();
			Matcher mat=pat.matcher(s);
			boolean rs=mat.find();
			if(rs){
				timelist.add(s);
			}
		}
		String error = "";
		int diff = 0;
		try {
			//没有设置开始日期或结束日期
			if(begin.getText().toString().equals("开始日期") || end.getText().toString().equals("结束日期") ){
				diff = 1;
			//没有设置时间
			}else if(timelist.size() == 0 ){
				diff = 2;
			}else{
				beginString = begin.getText().toString();
				endString = end.getText().toString();
				// Both dates are parsed with the same format, so equal begin and end dates pass
				// this check.
				if(sdf.parse(beginString ).after(sdf.parse(endString))){
					diff = 3;
				}else if(sdf.parse(endString ).before(sdf.parse(sdf.format(new Date())))){
					diff = 4;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// diff stays 0 when every check passes, and no case matches, so the method returns true.
		switch (diff) {
		case 1:
			error = "请您设置用药的开始日期和结束日期！";
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return false;
		case 2:
			error = "请设置您用药的时间！";
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return false;
		case 3:
			error = "您用药的开始日期晚于结束日期哦！";
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return false;
		case 4:
			error = "您用药的结束日期不正确哦！";
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return false;
		case 5:
			error = "您还没有设置提醒的铃声哦！";
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
