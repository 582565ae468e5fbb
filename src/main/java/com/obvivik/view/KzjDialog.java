package com.obvivik.view;

import android.content.Context;
import android.widget.TextView;

import com.obvivik.R;

/**
 * A DefaultDialog whose layout has a title, R.id.titletv.
 */
public class KzjDialog extends DefaultDialog {

	public KzjDialog(Context context, int layout) {
		super(context, layout);
	}

	/** Sets the text of the layout's R.id.titletv. */
	public void setTitleTextView(String text) {
		((TextView) findViewById(R.id.titletv)).setText(text);
	}
}
