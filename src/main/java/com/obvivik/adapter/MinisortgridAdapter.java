/*
 * Shows subcategories as grid buttons; tapping one opens ResultActivity for that category and
 * finishes the hosting activity. Each cell is inflated once per position and kept in views, so
 * later getView calls for that position return the same button with the listener bound when it was
 * created. The context must be an Activity, since the click handler casts it to finish and
 * animate.
 */
package com.obvivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.obvivik.R;
import com.obvivik.ResultActivity;
import com.obvivik.entity.Sort;
import com.obvivik.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MinisortgridAdapter extends BaseAdapter {
	private Context context;
	private List<Sort> sort;
	/**
	 * Indexed by position and padded with nulls; holds the button inflated for each position.
	 */
	private List<View> views = new ArrayList<View>();

	public MinisortgridAdapter(Context context, List<Sort> sort) {
		this.context = context;
		this.sort = sort;
	}

	@Override
	public int getCount() {
		return sort.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View positionView = null;
		// Views are cached by position and never rebuilt.
		if (views.size() > position) {
			positionView = views.get(position);
		}
		if (positionView == null) {
			positionView = LayoutInflater.from(context).inflate(
					R.layout.minisort_grid_item1, null);
			initViewData(positionView, position);
			// Pads with nulls so set(position) stays in range. Example: with 2 cached views and
			// position 4, nulls go in at indexes 2, 3 and 4, then index 4 receives the new view.
			while (views.size() <= position) {
				views.add(null);
			}
			views.set(position, positionView);
		}
		return positionView;
	}

	private void initViewData(View positionView, final int position) {
		// The inflated layout's root must be a Button, or this cast throws ClassCastException.
		Button mininame = (Button) positionView;
		mininame.setText(sort.get(position).getName());
		mininame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map<String, String> attr = new HashMap<String, String>();
				// The title is the button's shown text, trimmed, and where=sort plus the category
				// id tell ResultActivity to list that category.
				attr.put("title", ((Button) v).getText().toString().trim());// 设置title
				attr.put("where", "sort");// 设置搜索来源
				attr.put("id", sort.get(position).getId());// 设置分类id

				// The hosting activity finishes right after starting the results page, so pressing
				// back on the results page does not return to this grid.
				Util.changeActivity(context, ResultActivity.class, attr);
				((Activity) context).finish();
				((Activity) context).overridePendingTransition(
						R.anim.slide_in_right, R.anim.null_anim);
			}
		});

	}
}
