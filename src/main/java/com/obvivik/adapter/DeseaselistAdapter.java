/*
 * Feeds an expandable list in which each Desease is a group labelled by its name and its minisort
 * list supplies the children. Group and child rows are plain TextViews built in code on every
 * call. Both have a fixed 64-pixel height and a selector background. Children are indented 20
 * pixels further than groups. Positions serve as ids, and every child is selectable.
 */
package com.obvivik.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.obvivik.R;
import com.obvivik.entity.Desease;

import java.util.ArrayList;
import java.util.List;

public class DeseaselistAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * Public; the constructor replaces the empty default with the caller's list, so the adapter
	 * shows that same list object.
	 */
	public List<Desease> desease = new ArrayList<Desease>();

	public DeseaselistAdapter(Context context, List<Desease> desease) {
		this.context = context;
		this.desease = desease;

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Child text comes from the element's toString, so the type stored in minisort decides the
		// label.
		return desease.get(groupPosition).getMinisort()
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is ignored; a new TextView is built for every child row.
		TextView textView = getChildTV();
		textView.setText(getChild(groupPosition, childPosition).toString());
		return textView;

	}

	/**
	 * get ExpandableListView Child view TextView
	 */
	public TextView getChildTV() {
		// Height is 64 raw pixels, not dp, so rows take up less physical space on denser screens.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 64);
		TextView textView = new TextView(context);
		textView.setBackgroundResource(R.drawable.list_item_selector);
		textView.setTextColor(context.getResources().getColor(
				R.color.bmi_black));
		textView.setLayoutParams(lp);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Children are indented by 90 pixels against 70 for groups, and keep the default text size
		// while groups use 18.
		textView.setPadding(90, 0, 0, 0);

		return textView;
	}

	/**
	 * get ExpandableListView Group View TextView
	 */
	public TextView getGroupTV() {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, 64);
		TextView textView = new TextView(context);
		textView.setBackgroundResource(R.drawable.list_item_selector);
		textView.setTextColor(context.getResources().getColor(
				R.color.bmi_black));
		textView.setLayoutParams(lp);
		textView.setTextSize(18);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textView.setPadding(70, 0, 0, 0);

		return textView;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return desease.get(groupPosition).getMinisort().size();
	}

	@Override
	public Object getGroup(int groupPosition) {

		// The group label is the disease name, turned into text by getGroupView.
		return desease.get(groupPosition).getName();
	}

	@Override
	public int getGroupCount() {
		return desease.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView textView = getGroupTV();
		textView.setText(getGroup(groupPosition).toString());
		return textView;

	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}
}
