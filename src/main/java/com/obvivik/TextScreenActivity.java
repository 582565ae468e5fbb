package com.obvivik;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * A plain text screen under the shared title bar (about, pay help, find help, the registration
 * agreement): it shows its layout with its title, and back closes it.
 */
public abstract class TextScreenActivity extends Activity {
	private final int layout;
	private final String titleText;

	protected TextScreenActivity(int layout, String titleText) {
		this.layout = layout;
		this.titleText = titleText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		((TextView) findViewById(R.id.title)).setText(titleText);
		((ImageButton) findViewById(R.id.home)).setVisibility(View.INVISIBLE);
		ImageButton back = (ImageButton) findViewById(R.id.topleft);
		back.setImageResource(R.drawable.ic_back_top);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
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
}
