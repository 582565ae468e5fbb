/*
 * Lists reminders (alarms) with title and time range, an edit button, a delete button and an
 * on/off checkbox. Edit opens SetAlarmActivity with the alarm id. Delete removes the alarm through
 * DBUtil and then from the backing list before refreshing. The checkbox writes status 1 or 0
 * through DBUtil. Rows are recycled through convertView, so every listener is reattached on each
 * call and captures the current position.
 */
package com.obvivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.R;
import com.obvivik.SetAlarmActivity;
import com.obvivik.entity.Alarm;
import com.obvivik.util.DBUtil;
import com.obvivik.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EatlistAdapter extends BaseAdapter {
	private Context context;
	private List<Alarm> alarmlist;
	/**
	 * Only cleared on delete; nothing in this class adds views to it.
	 */
	private List<View> views = new ArrayList<View>();

	public EatlistAdapter(Context context, List<Alarm> alarmlist) {
		this.context = context;
		this.alarmlist = alarmlist;
	}

	@Override
	public int getCount() {
		return alarmlist.size();
	}

	@Override
	public Object getItem(int position) {
		return alarmlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View positionView, ViewGroup parent) {

		// A recycled row still holds the previous row's state; every text, check state and
		// listener below is reset for this position.
		if (positionView == null) {
			positionView = LayoutInflater.from(context).inflate(
					R.layout.eat_list_item, null);
		}

		TextView title = (TextView) positionView.findViewById(R.id.title);
		title.setText(alarmlist.get(position).getTitle());

		TextView time = (TextView) positionView.findViewById(R.id.time);// 时间

		time.setText("时间:" + alarmlist.get(position).getBeginTime() + " 到 "
				+ alarmlist.get(position).getEndTime());
		Button edit = (Button) positionView.findViewById(R.id.edit);
		Button delete = (Button) positionView.findViewById(R.id.delete);
		CheckBox able = (CheckBox) positionView.findViewById(R.id.able);
		// 复用的视图上还挂着旧位置的监听，先移除再设置状态
		able.setOnCheckedChangeListener(null);
		// Status 1 means enabled; any other value shows as unchecked.
		if (alarmlist.get(position).getStatus() == 1) {
			able.setChecked(true);
		} else {
			able.setChecked(false);
		}

		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> attr = new HashMap<String, String>();
				attr.put("where", "edit");
				// The id is sent as a string because the extras map holds only strings.
				attr.put("id", alarmlist.get(position).getId()+"");
				Util.changeActivity(context, SetAlarmActivity.class, attr);
				((Activity) context).overridePendingTransition(
						R.anim.slide_in_right, R.anim.null_anim);
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Storage is deleted first, then the in-memory entry by position. Removing shifts
				// later alarms down by one, and notifyDataSetChanged rebinds the rows so their
				// listeners capture the new positions.
				DBUtil.deleteAlarm(context, alarmlist.get(position).getId());

				alarmlist.remove(position);
				views.clear();
				EatlistAdapter.this.notifyDataSetChanged();
			}
		});
		able.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking writes status 1 and unchecking writes 0 for this row's alarm id.
				if (isChecked) {
					// A toast appears only when DBUtil.setAlarmStatus returns true; otherwise the
					// toggle shows no message.
					if (DBUtil.setAlarmStatus(context, alarmlist.get(position)
							.getId(), 1)) {
						Toast.makeText(context, "提醒开启成功",
								Toast.LENGTH_SHORT).show();
					}

				} else {
					if (DBUtil.setAlarmStatus(context, alarmlist.get(position)
							.getId(), 0)) {
						Toast.makeText(context, "提醒关闭成功",
								Toast.LENGTH_SHORT).show();
					}

				}

			}
		});

		// The cast requires editLayout's parent to be a LinearLayout; the -50 margin plus GONE
		// keep the toolbar collapsed in every row.
		View toolbar = positionView.findViewById(R.id.editLayout);
		((LinearLayout.LayoutParams) toolbar.getLayoutParams()).bottomMargin = -50;
		toolbar.setVisibility(View.GONE);

		return positionView;

	}
}
