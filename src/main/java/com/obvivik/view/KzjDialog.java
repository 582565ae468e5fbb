package com.obvivik.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.obvivik.R;

/**
 * A dialog without a title that shows the given layout; the layout draws its own background.
 */
public class KzjDialog extends Dialog {

	public KzjDialog(Context context, int layout) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(layout);
	}

	/** Sets the text of the layout's R.id.titletv. */
	public void setTitleTextView(String text) {
		((TextView) findViewById(R.id.titletv)).setText(text);
	}
}
