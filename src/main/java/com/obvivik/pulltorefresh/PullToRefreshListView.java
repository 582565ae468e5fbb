package com.obvivik.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that refreshes when pulled at its top. The list's first row is a header that shows
 * the refreshing state while the list has rows, so data rows start at position 1. While the list
 * is empty the empty view shows, and the pull header above it shows the refresh instead.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements
		EmptyViewMethodAccessor {
	// Set from createRefreshableView during the base constructor, so no initializers here.
	private LoadingLayout mListHeader;
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private boolean mLastItemVisible;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context, attrs);
		lv.setId(android.R.id.list);
		mListHeader = new LoadingLayout(context);
		mListHeader.setVisibility(View.GONE);
		mLoadingLayoutProxy.addLayout(mListHeader);
		// A frame around the header lets it take no room while it is gone.
		FrameLayout frame = new FrameLayout(context);
		frame.addView(mListHeader, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lv.addHeaderView(frame, null, false);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The last row counted is the footer, so the row before it is enough.
				mLastItemVisible = totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible
						&& mOnLastItemVisibleListener != null) {
					mOnLastItemVisibleListener.onLastItemVisible();
				}
			}
		});
		return lv;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	@Override
	public void setEmptyView(View newEmptyView) {
		getRefreshableViewWrapper().addView(newEmptyView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setEmptyViewInternal(newEmptyView);
	}

	@Override
	public void setEmptyViewInternal(View newEmptyView) {
		mRefreshableView.setEmptyView(newEmptyView);
	}

	private boolean isListEmpty() {
		ListAdapter adapter = mRefreshableView.getAdapter();
		return adapter == null || adapter.isEmpty();
	}

	@Override
	protected boolean isReadyForPull() {
		if (isListEmpty()) {
			return true;
		}
		// The header row takes no height while it is gone, so the list may start at row 1.
		if (mRefreshableView.getFirstVisiblePosition() > 1) {
			return false;
		}
		View first = mRefreshableView.getChildAt(0);
		return first == null || first.getTop() >= mRefreshableView.getPaddingTop();
	}

	@Override
	protected void onRefreshing() {
		if (isListEmpty()) {
			super.onRefreshing();
			return;
		}
		// The list's own header takes over from the pulled one.
		mHeaderLayout.reset();
		mHeaderLayout.setHeight(0);
		mListHeader.refreshing();
		mListHeader.setVisibility(View.VISIBLE);
		mRefreshableView.setSelection(0);
	}

	@Override
	protected void onReset() {
		super.onReset();
		mListHeader.reset();
		mListHeader.setVisibility(View.GONE);
	}
}
