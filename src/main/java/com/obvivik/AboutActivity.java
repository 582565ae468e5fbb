package com.obvivik;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends Activity {
	private TextView title;
	private ImageButton back;
	private TextView versiontv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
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
		versiontv = (TextView) findViewById(R.id.versiontv);
	}

	private void setView() {
		title.setText("关于我们");
		back.setImageResource(R.drawable.ic_back_top);
		try {
			versiontv.setText("版本：V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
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
