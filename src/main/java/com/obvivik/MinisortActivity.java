/*
 * Shows the sub-sorts of one Sort. The caller passes its index into Util.sortList as the
 * "position" extra. The title bar shows the sort's name, and a grid shows sort.miniSort through
 * MinisortgridAdapter. onCreate calls getView, setView and setListener in that order, because the
 * later two use the views and the sort that getView fills. Back closes the screen with a
 * slide-out, and analytics sessions are reported on resume and pause.
 */
package com.obvivik;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvivik.adapter.MinisortgridAdapter;
import com.obvivik.entity.Sort;
import com.obvivik.util.Util;
import com.umeng.analytics.MobclickAgent;

public class MinisortActivity extends Activity {
	private TextView title;
	private ImageButton back;
	private GridView minisortgv;
	private Sort sort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.minisort_activity);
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
		title = (TextView) findViewById(R.id.title);
		back = (ImageButton) findViewById(R.id.topleft);
		((ImageButton) findViewById(R.id.home)).setVisibility(View.INVISIBLE);
		minisortgv = (GridView) findViewById(R.id.minisortgrid);
		// If the extra is missing, index 0 is used, so the first sort is shown.
		sort = Util.sortList.get(getIntent().getIntExtra("position", 0));
	}

	private void setView() {
		title.setText(sort.getName());
		back.setImageResource(R.drawable.ic_back_top);
		minisortgv.setAdapter(new MinisortgridAdapter(this, sort.miniSort));
	}

	private void setListener() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called after finish, so the closing screen slides out to the right and the
				// screen below gets no enter animation.
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
	}
}
