package com.obvivik.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Opens a hidden row toolbar, or closes a shown one, by moving its bottom margin between its
 * negative height and 0. The toolbar's parent must be a LinearLayout.
 */
public class ExpandAnimation extends Animation {
	private View view;
	private LinearLayout.LayoutParams params;
	private int marginStart, marginEnd;
	private boolean closing;
	private boolean ended = false;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		this.view = view;
		params = (LinearLayout.LayoutParams) view.getLayoutParams();
		closing = view.getVisibility() == View.VISIBLE;
		marginStart = params.bottomMargin;
		marginEnd = closing ? -view.getHeight() : 0;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			params.bottomMargin = marginStart
					+ (int) ((marginEnd - marginStart) * interpolatedTime);
			view.requestLayout();
		} else if (!ended) {
			params.bottomMargin = marginEnd;
			view.requestLayout();
			if (closing) {
				view.setVisibility(View.GONE);
			}
			ended = true;
		}
	}
}
