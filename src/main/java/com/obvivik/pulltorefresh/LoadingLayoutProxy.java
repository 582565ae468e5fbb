/*
 * Gives callers one ILoadingLayout for every header of a pull-to-refresh view. addLayout registers
 * each header in order, and every setter is forwarded to all of them. A setting made before a
 * header is registered does not reach that header.
 */
package com.obvivik.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes each setting on to every loading layout of one pull-to-refresh view.
 */
public class LoadingLayoutProxy implements ILoadingLayout {
	private List<LoadingLayout> layouts = new ArrayList<LoadingLayout>();

	/**
	 * Layouts are only ever added here, and each setter later loops over the whole list.
	 */
	void addLayout(LoadingLayout layout) {
		layouts.add(layout);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		for (LoadingLayout layout : layouts) {
			layout.setLastUpdatedLabel(label);
		}
	}

	@Override
	public void setLoadingDrawable(Drawable imageDrawable) {
		for (LoadingLayout layout : layouts) {
			layout.setLoadingDrawable(imageDrawable);
		}
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		for (LoadingLayout layout : layouts) {
			layout.setPullLabel(pullLabel);
		}
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		for (LoadingLayout layout : layouts) {
			layout.setRefreshingLabel(refreshingLabel);
		}
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		for (LoadingLayout layout : layouts) {
			layout.setReleaseLabel(releaseLabel);
		}
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		for (LoadingLayout layout : layouts) {
			layout.setTextTypeface(tf);
		}
	}
}
