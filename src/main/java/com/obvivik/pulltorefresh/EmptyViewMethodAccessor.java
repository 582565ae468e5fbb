package com.obvivik.pulltorefresh;

import android.view.View;

public interface EmptyViewMethodAccessor {

	/**
	 * Sets the empty View
	 * 
	 * @param newEmptyView
	 *            - New empty View to set
	 */
	public void setEmptyView(View newEmptyView);

	/**
	 * Sets the empty View internally
	 * 
	 * @param newEmptyView
	 *            - New empty View to set
	 */
	public void setEmptyViewInternal(View newEmptyView);

}
