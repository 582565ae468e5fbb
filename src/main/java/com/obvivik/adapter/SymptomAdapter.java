/*
 * Lists symptoms in their given order with letter headers, and implements SectionIndexer so a
 * fast-scrolling list can jump by letter. The constructor scans the list once. It records each
 * distinct getFirst value in order of first appearance, along with the index where it first
 * appears. getView and the three SectionIndexer methods all read those two parallel lists.
 */
package com.obvivik.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obvivik.R;
import com.obvivik.entity.Symptom;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of symptom names in the list's order. Each first letter (Symptom.getFirst) is a section,
 * and the first row of a section shows the letter above the name.
 */
public class SymptomAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	private List<Symptom> symptom;
	/**
	 * Parallel to sectionStarts: sections.get(k) is a letter, and sectionStarts.get(k) is the
	 * index of its first row.
	 */
	private List<String> sections = new ArrayList<String>();
	private List<Integer> sectionStarts = new ArrayList<Integer>();

	public SymptomAdapter(Context context, List<Symptom> symptom) {
		this.context = context;
		this.symptom = symptom;
		for (int i = 0; i < symptom.size(); i++) {
			String first = symptom.get(i).getFirst();
			// contains makes each letter a section once, at its first occurrence. For example,
			// first letters A, A, B give sections [A, B] and starts [0, 2]. If the list is not
			// grouped by letter, a later row whose letter was seen before joins that earlier
			// section and gets no header.
			if (!sections.contains(first)) {
				sections.add(first);
				sectionStarts.add(i);
			}
		}
	}

	@Override
	public int getCount() {
		return symptom.size();
	}

	@Override
	public Object getItem(int position) {
		return symptom.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		int section = getSectionForPosition(position);
		// Only the row at its section's start gets the letter header: with starts [0, 2], rows 0
		// and 2 get one and row 1 does not.
		if (sectionStarts.get(section) == position) {
			TextView letter = new TextView(context);
			letter.setBackgroundColor(0xFFE8E8E8);
			letter.setTextColor(0xFF555555);
			letter.setPadding(30, 4, 0, 4);
			letter.setText(sections.get(section));
			row.addView(letter, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		TextView name = new TextView(context);
		name.setBackgroundResource(R.drawable.list_item_selector);
		name.setTextColor(context.getResources().getColor(R.color.bmi_black));
		name.setTextSize(16);
		name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		name.setPadding(30, 0, 0, 0);
		name.setText(symptom.get(position).getName());
		// This addView overload takes pixels, so each name row is 64 px high.
		row.addView(name, LinearLayout.LayoutParams.MATCH_PARENT, 64);
		return row;
	}

	@Override
	public Object[] getSections() {
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// No bounds check is made: a section outside 0 to sections.size()-1 throws
		// IndexOutOfBoundsException from the list.
		return sectionStarts.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// indexOf scans sections on every call, and getView calls this once per row.
		return sections.indexOf(symptom.get(position).getFirst());
	}
}
