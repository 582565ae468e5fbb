package com.obvivik.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * A panel that drops down below the title bar over a shade that covers the rest of the screen. A
 * tap on the shade closes it.
 */
public class KzjAnimationDialog extends Dialog {

	public KzjAnimationDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public void showDialog(int layout, int screenWidth, int screenHeight, int topHeight) {
		FrameLayout shade = new FrameLayout(getContext());
		shade.setBackgroundColor(0x80000000);
		shade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		View panel = LayoutInflater.from(getContext()).inflate(layout, shade, false);
		// Taps beside the panel's buttons must not reach the shade.
		panel.setClickable(true);
		shade.addView(panel);
		setContentView(shade);

		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = 0;
		lp.y = topHeight;
		lp.width = screenWidth;
		lp.height = screenHeight - topHeight;
		window.setAttributes(lp);
		show();

		TranslateAnimation drop = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		drop.setDuration(300);
		panel.startAnimation(drop);
	}
}
