/*
 * Lists the medication reminders returned by DBUtil.getAlarm and lets the user open
 * SetAlarmActivity to add one. getView builds the list and its adapter, and each onResume rebuilds
 * them from the database, so reminders added on the other screen appear on return. The empty-list
 * tip is shown or hidden to match the list. Tapping a row runs the expand animation on its edit
 * area and on each other visible row whose edit area is showing.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.adapter.EatlistAdapter;
import com.obvivik.entity.Alarm;
import com.obvivik.util.DBUtil;
import com.obvivik.util.Util;
import com.obvivik.view.ExpandAnimation;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EatActivity extends Activity {

	private ImageButton back, home;
	private SharedPreferences.Editor editor;
	/**
	 * The "kzj_info" preferences and their editor are opened in getView; nothing else in this
	 * class reads or writes them.
	 */
	private SharedPreferences kzjInfo;
	private TextView title;
	private ListView eatlist;
	/**
	 * Shown only when there are no reminders; tapping it opens the new-reminder screen, the same
	 * as the home button.
	 */
	TextView	txt_tip;

	private EatlistAdapter eatlistAdapter;
	private List<Alarm> alarmlist = new ArrayList<Alarm>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eat_activity);
		getView();
		setView();
		setListener();
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); // 统计
		// The list is re-read from the database on every resume rather than only once, so edits
		// made on the reminder screen show up when the user returns.
		alarmlist = DBUtil.getAlarm(this);
		eatlistAdapter = new EatlistAdapter(this, alarmlist);
		eatlist.setAdapter(eatlistAdapter);
		// A null or empty result shows the tip in place of the list.
		if (alarmlist == null || alarmlist.isEmpty()) {
			txt_tip.setVisibility(View.VISIBLE);
		}else{
			txt_tip.setVisibility(View.GONE);
		}
	}

	private void getView() {
		kzjInfo = this.getSharedPreferences("kzj_info", Context.MODE_PRIVATE);
		editor = kzjInfo.edit();

		alarmlist = DBUtil.getAlarm(this);
		eatlistAdapter = new EatlistAdapter(this, alarmlist);
		eatlist = (ListView) findViewById(R.id.eatlist);

		title = (TextView) findViewById(R.id.title);
		// The back button closes this screen, while home opens the new-reminder
		// screen (add icon).
		back = (ImageButton) findViewById(R.id.topleft);
		home = (ImageButton) findViewById(R.id.home);
		txt_tip = (TextView) findViewById(R.id.txt_tip);
	}

	private void setView() {
		title.setText("用药提醒");
		home.setImageResource(R.drawable.ic_add_top);
		back.setVisibility(View.VISIBLE);
		back.setImageResource(R.drawable.ic_back_top);
		eatlist.setAdapter(eatlistAdapter);
	}

	private void setListener() {
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EatActivity.this.finish();
				overridePendingTransition(0, R.anim.slide_out_left);
			}
		});
		
		eatlist.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 展开点击的条目，收起其他已展开的条目
				for (int i = 0; i < parent.getChildCount(); i++) {
					if (parent.getChildAt(i) == view) {
						View toolbar = view.findViewById(R.id.editLayout);
						ExpandAnimation expandAni = new ExpandAnimation(
								toolbar, 200);
						toolbar.startAnimation(expandAni);
					} else {
						if (parent.getChildAt(i).findViewById(R.id.editLayout)
								.getVisibility() == View.VISIBLE) {
							View toolbar = parent.getChildAt(i).findViewById(
									R.id.editLayout);
							ExpandAnimation expandAni = new ExpandAnimation(
									toolbar, 200);
							toolbar.startAnimation(expandAni);
						}
					}
				}
			}
		});

		home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> attr = new HashMap<String, String>();
				// Both entry points pass where=new to SetAlarmActivity through
				// Util.changeActivity.
				attr.put("where", "new");
				Util.changeActivity(EatActivity.this, SetAlarmActivity.class,
						attr);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.null_anim);
			}
		});

		txt_tip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> attr = new HashMap<String, String>();
				attr.put("where", "new");
				Util.changeActivity(EatActivity.this, SetAlarmActivity.class,
						attr);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.null_anim);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaves with the same slide_out_left animation as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			EatActivity.this.finish();
			overridePendingTransition(0, R.anim.slide_out_left);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
