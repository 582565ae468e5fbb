/*
 * Builds one TextView tab per page of a ViewPager's adapter inside a LinearLayout that scrolls
 * sideways, and keeps the highlighted tab in step with the pager both ways. setViewPager registers
 * the pager's page-change listener, rebuilds the tabs from the adapter and highlights the pager's
 * current page. A tab's click only sets the pager's page; the pager's onPageSelected then calls
 * setCurrentItem, which recolours all tabs and, after layout, scrolls the selected one to the
 * centre. setViewPager needs the pager to have its adapter already.
 */
package com.obvivik.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle.
 * Tapping a tab shows its page, and the selected tab follows the pager.
 */
public class TabPageIndicator extends HorizontalScrollView {
	private LinearLayout tabLayout;
	private ViewPager viewPager;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new LinearLayout(context);
		// The row wraps its content in width, so it can grow wider than this view and be scrolled.
		addView(tabLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager view) {
		viewPager = view;
		// setOnPageChangeListener holds a single listener, so this replaces any listener set on
		// the pager before.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setCurrentItem(position);
			}
		});
		// Drops the tabs of an earlier call, so calling again does not add a second set.
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// 12 dp turned into pixels for this screen's density, for example 24 px at density 2.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				12, getResources().getDisplayMetrics());
		for (int i = 0; i < adapter.getCount(); i++) {
			// A final copy of i, as the click listener below captures it.
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setTextSize(15);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(index);
				}
			});
			tabLayout.addView(tab, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		// The listener only reports later changes, so the page the pager already shows is
		// highlighted here.
		setCurrentItem(viewPager.getCurrentItem());
	}

	/**
	 * An item with no tab colours every tab as unselected and scrolls nowhere, because getChildAt
	 * returns null.
	 */
	private void setCurrentItem(int item) {
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			TextView tab = (TextView) tabLayout.getChildAt(i);
			tab.setTextColor(i == item ? 0xFF1E7B34 : 0xFF555555);
			tab.setBackgroundColor(i == item ? 0xFFDDF2E1 : 0x00000000);
		}
		final View selected = tabLayout.getChildAt(item);
		if (selected != null) {
			// Posted so that the tab's left and width are read after layout; just after
			// setViewPager the new tabs are not measured yet.
			post(new Runnable() {
				@Override
				public void run() {
					// Centres the tab: with left 400, tab width 100 and view width 300, it scrolls
					// to 400 - 100 = 300, showing 300 to 600 with the tab at 400 to 500.
					smoothScrollTo(selected.getLeft()
							- (getWidth() - selected.getWidth()) / 2, 0);
				}
			});
		}
	}
}
