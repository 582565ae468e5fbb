/*
 * Shows the about screen through TextScreenActivity and adds the installed package's versionName,
 * after a version label, to versiontv.
 */
package com.obvivik;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends TextScreenActivity {

	public AboutActivity() {
		super(R.layout.about_activity, "关于我们");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first: it sets the layout, and versiontv only exists after that.
		super.onCreate(savedInstanceState);
		try {
			((TextView) findViewById(R.id.versiontv)).setText("版本：V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the trace is printed and versiontv keeps the text from
			// its layout.
			e.printStackTrace();
		}
	}
}
