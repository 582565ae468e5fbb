package com.obvivik;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class FindActivity extends Activity {
	private TextView title;
	private ImageButton back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_activity);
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
	}

	private void setView() {
		title.setText("找药帮助");
		back.setImageResource(R.drawable.ic_back_top);
	}

	private void setListener() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
	}
}
