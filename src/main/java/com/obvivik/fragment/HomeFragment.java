/*
 * Builds the home screen: a title bar with two buttons hidden and a tabbed ViewPager whose six
 * pages are titled from CONTENT. On the first run it also starts GuideActivity and records in
 * shared preferences that it has done so. Page 1 is a SortFragment, and every other page is a
 * GoodsFragment given its own position as pager, so the pagers in use are 0, 2, 3, 4 and 5.
 */
package com.obvivik.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvivik.GuideActivity;
import com.obvivik.R;
import com.obvivik.util.Util;
import com.obvivik.viewpagerindicator.TabPageIndicator;

public class HomeFragment extends Fragment {
	private ViewPager vp;
	private TabPageIndicator indicator;
	private ImageButton back;
	private TextView title;
	private SharedPreferences kzjInfo;
	/**
	 * Tab titles in page order; their count sets the number of pages.
	 */
	private static final String[] CONTENT = new String[] { "热卖商品", "对症下药",
			"隐形眼镜", "成人用品", "医疗器械", "保健食品" };
	private SharedPreferences.Editor editor;
	public HomeFragment() {

	}

	public static HomeFragment newInstance() {
		HomeFragment f = new HomeFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		kzjInfo = getActivity().getSharedPreferences("kzj_info", Activity.MODE_PRIVATE);
		// A missing flag reads as true, so the guide opens on the first run. Committing false
		// straight away keeps it from opening again.
		if(kzjInfo.getBoolean("first", true)){
			Util.changeActivity(getActivity(), GuideActivity.class);
			editor = kzjInfo.edit();
			editor.putBoolean("first", false);
			editor.commit();
		}
		View v = inflater.inflate(R.layout.home_activity, container, false);
		back = (ImageButton) v.findViewById(R.id.home);
		title = (TextView) v.findViewById(R.id.title);
		title.setText("惠民网上药店");
		back.setVisibility(View.GONE);
		((ImageButton) v.findViewById(R.id.topleft)).setVisibility(View.GONE);
		FragmentPagerAdapter adapter = new GoodsFragmentAdapter(
				getFragmentManager());
		vp = (ViewPager) v.findViewById(R.id.pager);
		vp.setAdapter(adapter);
		indicator = (TabPageIndicator) v.findViewById(R.id.indicator);
		indicator.setViewPager(vp);
		return v;
	}

	class GoodsFragmentAdapter extends FragmentPagerAdapter {
		public GoodsFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Log.v("HomeFragment", "position:" + position);
			Fragment fragment;
			switch (position) {
			case 1:
				fragment = SortFragment.newInstance();
				break;
			default:
				// Each of the positions 0 and 2 to 5 gives GoodsFragment a pager value that
				// selects a different request.
				fragment = GoodsFragment.newInstance(position);
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// getCount returns CONTENT.length, so positions stay within 0 to 5 and the modulo
			// leaves them unchanged.
			return CONTENT[position % CONTENT.length];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}
}
