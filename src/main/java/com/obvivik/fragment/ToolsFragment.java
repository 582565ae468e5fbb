/*
 * Builds the tools tab: sets the header title, hides the home and top-left buttons, and turns
 * three text entries into links to separate activities. Each click starts its activity through
 * Util.changeActivity and then overrides the transition animation.
 */
package com.obvivik.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvivik.BMIActivity;
import com.obvivik.ChildBMIActivity;
import com.obvivik.EatActivity;
import com.obvivik.R;
import com.obvivik.util.Util;

/**
 * 健康工具Fragment
 * 
 */
public class ToolsFragment extends Fragment {

	private TextView title;
	private ImageButton back;
	private boolean flag = true;
	private TextView alarm, adultBMI, childBMI;

	public static ToolsFragment newInstance() {
		ToolsFragment f = new ToolsFragment();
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
		// attachToRoot is false because the fragment manager adds the returned view itself.
		View v = inflater.inflate(R.layout.tools_activity, container, false);
		title = (TextView) v.findViewById(R.id.title);
		back = (ImageButton) v.findViewById(R.id.home);
		alarm = (TextView) v.findViewById(R.id.alarm);
		adultBMI = (TextView) v.findViewById(R.id.adultBMI);
		childBMI = (TextView) v.findViewById(R.id.childBMI);

		title.setText("健康工具");
		back.setVisibility(View.GONE);
		((ImageButton) v.findViewById(R.id.topleft)).setVisibility(View.GONE);

		// Runs only after alarm, adultBMI and childBMI are assigned, since the listeners are
		// attached to them.
		setListener();
		return v;
	}

	private void setListener() {
		alarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), EatActivity.class);
				// This entry slides in from the left, while the two BMI entries slide in from the
				// right.
				getActivity().overridePendingTransition(R.anim.slide_in_left,
						R.anim.null_anim);
			}
		});

		adultBMI.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), BMIActivity.class);
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.null_anim);
			}
		});

		childBMI.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), ChildBMIActivity.class);
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.null_anim);
			}
		});
	}
}
