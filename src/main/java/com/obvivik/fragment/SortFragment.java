/*
 * Shows a table of category labels and turns each cell into a shortcut. Every cell except the last
 * one of the last row starts ResultActivity, using that cell's own text as both the title and the
 * search word. That final cell instead asks the host MainActivity to switch to its SEARCH tab.
 * setListener walks the rows only once, when the view is created, so the cells must come from the
 * inflated layout.
 */
package com.obvivik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvivik.MainActivity;
import com.obvivik.R;
import com.obvivik.ResultActivity;
import com.obvivik.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 药品分类Fragment
 * 
 */
public final class SortFragment extends Fragment {
	private TableLayout sorttl;
	/**
	 * Reused as the loop cursor in setListener; once the loop ends it holds the last row.
	 */
	private TableRow sorttr;
	private View view;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			}
		}
	};

	public static SortFragment newInstance() {
		SortFragment fragment = new SortFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated through the activity's inflater with a null parent, so the root's layout params
		// are not resolved against the container.
		view = getActivity().getLayoutInflater().inflate(R.layout.sort_list , null );
		sorttl = (TableLayout) view.findViewById(R.id.sorttl);

		setListener();

		return view;
	}

	/**
	 * 为表格中的每个分类项设置点击监听，最后一项切换到搜索页
	 */
	private void setListener() {
		// Each child of the table is cast to TableRow, so the layout must hold only rows at this
		// level.
		for (int i = 0; i < sorttl.getChildCount(); i++) {
			sorttr = (TableRow) sorttl.getChildAt(i);
			for (int j = 0; j < sorttr.getChildCount(); j++) {
				// Only the last cell of the last row switches MainActivity to its SEARCH tab
				// instead of searching.
				if (i == (sorttl.getChildCount() - 1)
						&& j == (sorttr.getChildCount() - 1)) {
					sorttr.getChildAt(j).setOnClickListener(
							new View.OnClickListener() {

								// The host must be a MainActivity, or the cast inside this handler
								// throws.
								@Override
								public void onClick(View v) {
									((MainActivity) getActivity())
											.addFragmentToStack(MainActivity.SEARCH);
								}
							});
				} else {
					sorttr.getChildAt(j).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// This cast holds only if every cell is a TextView; a cell
									// reading "X" searches for "X" under the title "X".
									TextView tv = (TextView) v;
									Map<String, String> attr = new HashMap<String, String>();
									attr.put("title", tv.getText().toString());
									attr.put("word", tv.getText().toString());
									attr.put("where", "search");
									Util.changeActivity(getActivity(),
											ResultActivity.class, attr);
									getActivity().overridePendingTransition(
											R.anim.slide_in_right,
											R.anim.null_anim);
								}
							});
				}
			}

		}
	}
}
