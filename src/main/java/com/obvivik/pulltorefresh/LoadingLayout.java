/*
 * Keeps the header's text, icon and progress wheel in step with the pull state. The owner calls
 * pullToRefresh, releaseToRefresh, refreshing and reset as the state changes, and setHeight to
 * grow or close the header. The three state labels are kept as fields, so the ILoadingLayout label
 * setters change no text on screen until the next state change.
 */
package com.obvivik.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvivik.R;

/**
 * The pull header: a state label, the last-updated label below it, and a progress wheel while
 * refreshing. Its content sits at the bottom, so a shorter height shows its lower part.
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {
	private View content;
	private ImageView image;
	private ProgressBar progress;
	private TextView text, subText;
	private CharSequence pullLabel = "下拉刷新", releaseLabel = "松开立即刷新",
			refreshingLabel = "正在刷新...";

	public LoadingLayout(Context context) {
		super(context);
		// The layout is inflated into this frame, so its root is the first child, which
		// getContentSize measures.
		LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
		content = getChildAt(0);
		image = (ImageView) findViewById(R.id.pull_to_refresh_image);
		progress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) findViewById(R.id.pull_to_refresh_text);
		subText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
	}

	/** The height that shows the whole content. */
	int getContentSize() {
		// The content is measured without bounds, so the result is its natural height whatever
		// height the header has now. PullToRefreshBase switches to release-to-refresh once the
		// pull reaches this height.
		content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return content.getMeasuredHeight();
	}

	void setHeight(int height) {
		// The header must already be added to a parent, or it has no layout params. A height of 0
		// closes it and WRAP_CONTENT shows it whole.
		getLayoutParams().height = height;
		requestLayout();
	}

	void pullToRefresh() {
		text.setText(pullLabel);
	}

	void releaseToRefresh() {
		text.setText(releaseLabel);
	}

	void refreshing() {
		text.setText(refreshingLabel);
		// The icon and the wheel swap places here, and reset swaps them back.
		image.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}

	void reset() {
		// reset also puts the pull label back, since refreshing replaced it.
		text.setText(pullLabel);
		image.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		subText.setText(label);
		// An empty or null label hides the line, so no blank row stays under the state label.
		subText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setLoadingDrawable(Drawable imageDrawable) {
		image.setImageDrawable(imageDrawable);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		this.pullLabel = pullLabel;
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		text.setTypeface(tf);
		subText.setTypeface(tf);
	}
}
