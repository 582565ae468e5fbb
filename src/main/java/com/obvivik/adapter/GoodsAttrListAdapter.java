/*
 * Adapts a list of degree JSONObjects to one centered TextView per row. The text comes from each
 * object's "label". The object itself is set as the view's tag, so whoever handles a row click can
 * read the chosen degree back from the clicked view.
 */
package com.obvivik.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvivik.R;

import org.json.JSONObject;

import java.util.List;

/**
 * One row per degree of a goods: the row shows the degree's "label" and its tag holds the
 * degree's JSONObject.
 */
public class GoodsAttrListAdapter extends BaseAdapter {
	private Context context;
	private List<JSONObject> list;

	public GoodsAttrListAdapter(Context context, List<JSONObject> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on every call and convertView is ignored, so rows are not
		// recycled.
		TextView textView = new TextView(context);
		// AbsListView.LayoutParams takes pixels, so each row is 64 px high whatever the screen
		// density.
		textView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 64));
		textView.setBackgroundResource(R.drawable.list_item_selector);
		textView.setTextColor(context.getResources().getColor(R.color.bmi_black));
		textView.setGravity(Gravity.CENTER);
		// optString gives "" when "label" is missing, so such a row is blank instead of failing.
		textView.setText(list.get(position).optString("label"));
		textView.setTag(list.get(position));
		return textView;
	}
}
