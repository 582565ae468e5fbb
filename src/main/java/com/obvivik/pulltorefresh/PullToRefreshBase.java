package com.obvivik.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A view that can be pulled down at its top to refresh. The header grows with the pull (at half
 * the finger's distance); released once the whole header shows, it stays open, shows the
 * refreshing label and calls the OnRefreshListener until onRefreshComplete closes it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	private static final float FRICTION = 2.0f;
	private static final int RESET = 0, PULL_TO_REFRESH = 1,
			RELEASE_TO_REFRESH = 2, REFRESHING = 3;

	T mRefreshableView;
	LoadingLayout mHeaderLayout;
	LoadingLayoutProxy mLoadingLayoutProxy;
	private FrameLayout mRefreshableViewWrapper;
	private OnRefreshListener<T> mOnRefreshListener;
	private int mState = RESET;
	private int mTouchSlop;
	private float mInitialMotionX, mInitialMotionY;
	private boolean mIsBeingDragged = false;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLoadingLayoutProxy = new LoadingLayoutProxy();
		mHeaderLayout = new LoadingLayout(context);
		mLoadingLayoutProxy.addLayout(mHeaderLayout);
		addView(mHeaderLayout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableViewWrapper = new FrameLayout(context);
		mRefreshableViewWrapper.addView(mRefreshableView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mRefreshableViewWrapper, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	/** Makes the view that is pulled; called once from the constructor. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its top, so a pull down starts a refresh. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/** The frame around the refreshable view, where an empty view goes. */
	protected final FrameLayout getRefreshableViewWrapper() {
		return mRefreshableViewWrapper;
	}

	/** Settings given here apply to every loading layout of this view. */
	public final ILoadingLayout getLoadingLayoutProxy() {
		return mLoadingLayoutProxy;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** Closes the header after a refresh; does nothing when no refresh is running. */
	public final void onRefreshComplete() {
		if (mState == REFRESHING) {
			setState(RESET);
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mIsBeingDragged = false;
			return false;
		}
		if (mState == REFRESHING) {
			return false;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mInitialMotionX = event.getX();
			mInitialMotionY = event.getY();
			mIsBeingDragged = false;
		} else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged) {
			if (!isReadyForPull()) {
				// The pull is measured from where the content reached its top.
				mInitialMotionX = event.getX();
				mInitialMotionY = event.getY();
			} else {
				float dy = event.getY() - mInitialMotionY;
				if (dy > mTouchSlop && dy > Math.abs(event.getX() - mInitialMotionX)) {
					mIsBeingDragged = true;
				}
			}
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (mState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child takes the touch, e.g. on the empty view.
			if (isReadyForPull()) {
				mInitialMotionX = event.getX();
				mInitialMotionY = event.getY();
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && event.getY() - mInitialMotionY > mTouchSlop) {
				mIsBeingDragged = true;
			}
			if (mIsBeingDragged) {
				pullEvent(event.getY() - mInitialMotionY);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				setState(mState == RELEASE_TO_REFRESH ? REFRESHING : RESET);
				return true;
			}
			return false;
		}
		return false;
	}

	private void pullEvent(float distance) {
		int height = Math.round(Math.max(0, distance) / FRICTION);
		mHeaderLayout.setHeight(height);
		if (height >= mHeaderLayout.getContentSize()) {
			if (mState != RELEASE_TO_REFRESH) {
				setState(RELEASE_TO_REFRESH);
			}
		} else if (mState != PULL_TO_REFRESH) {
			setState(PULL_TO_REFRESH);
		}
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case RESET:
			onReset();
			break;
		case PULL_TO_REFRESH:
			mHeaderLayout.pullToRefresh();
			break;
		case RELEASE_TO_REFRESH:
			mHeaderLayout.releaseToRefresh();
			break;
		case REFRESHING:
			onRefreshing();
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(this);
			}
			break;
		}
	}

	/** Keeps the header open with the refreshing label. */
	protected void onRefreshing() {
		mHeaderLayout.refreshing();
		mHeaderLayout.setHeight(LayoutParams.WRAP_CONTENT);
	}

	/** Closes the header. */
	protected void onReset() {
		mHeaderLayout.reset();
		mHeaderLayout.setHeight(0);
	}
}
