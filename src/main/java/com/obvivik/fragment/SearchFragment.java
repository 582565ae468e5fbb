/*
 * Inflates the search screen, sets its header title and hides the home and top-left buttons, then
 * attaches click handlers that open other activities. onCreateView looks up every view before
 * setListener runs, because each listener is registered on those fields. A tile click starts its
 * activity through Util.changeActivity and then overrides the transition so the new screen slides
 * in. The search button checks the trimmed keyword and then the network before it starts
 * ResultActivity with a map of extras.
 */
package com.obvivik.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.DeseaseActivity;
import com.obvivik.R;
import com.obvivik.ResultActivity;
import com.obvivik.SortActivity;
import com.obvivik.SymptomActivity;
import com.obvivik.util.NetworkCheckUtil;
import com.obvivik.util.Util;
import com.obvivik.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

public class SearchFragment extends Fragment {
	private LinearLayout sort1;
	private LinearLayout desease;
	private LinearLayout symptom;
	private LinearLayout barcode;
	private ImageButton home;
	private Button searchbtn;
	private EditText searchet;
	private TextView title;
	private Bitmap bmp;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Attaches an empty argument bundle; nothing in this class reads it.
	 */
	public static SearchFragment newInstance() {
		SearchFragment f = new SearchFragment();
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
		// The container is passed only for layout params; attachToRoot is false because the
		// fragment manager adds the returned view itself.
		View v = inflater
				.inflate(R.layout.search_activity, container, false);
		sort1 = (LinearLayout) v.findViewById(R.id.sort1);
		desease = (LinearLayout) v.findViewById(R.id.desease);
		symptom = (LinearLayout) v.findViewById(R.id.symptom);
		barcode = (LinearLayout) v.findViewById(R.id.barcode);
		home = (ImageButton) v.findViewById(R.id.home);
		searchbtn = (Button) v.findViewById(R.id.searchbtn);
		searchet = (EditText) v.findViewById(R.id.searchet);
		title = (TextView) v.findViewById(R.id.title);

		title.setText("药品查询");
		// Both top buttons are hidden, so this screen offers no back or home action of its own.
		home.setVisibility(View.GONE);
		((ImageButton) v.findViewById(R.id.topleft))
				.setVisibility(View.GONE);

		// Must run after every field above is assigned, since each listener is attached to one of
		// those views.
		setListener();
		return v;
	}

	private void setListener() {
		sort1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), SortActivity.class);
				// Called right after the activity start so it applies to that transition; the
				// outgoing screen uses null_anim.
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.null_anim);
			}
		});

		barcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), CaptureActivity.class);
				getActivity().overridePendingTransition(R.anim.slide_in_left,
						R.anim.null_anim);
			}
		});

		desease.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), DeseaseActivity.class);
				getActivity().overridePendingTransition(R.anim.slide_in_left,
						R.anim.null_anim);
			}
		});

		symptom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.changeActivity(getActivity(), SymptomActivity.class);
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.null_anim);
			}
		});

		searchbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is trimmed before the check, so a whitespace-only entry such as "  "
				// becomes "" and shows a toast instead of searching.
				if(searchet.getText().toString().trim().equals(""))
				{
					Toast.makeText(getActivity(), "请输入关键词！", Toast.LENGTH_SHORT).show();
				}
				else if(!NetworkCheckUtil.check(getActivity()))
				{
					Toast.makeText(getActivity(), "网络不给力哦，设置下您的网络吧！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Extras for ResultActivity: a fixed title, where set to "search" as the
					// source marker, and the trimmed keyword, so " abc " is sent as "abc".
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("title", "药品搜索");
					attr.put("where", "search");
					attr.put("word",searchet.getText().toString().trim());
					Util.changeActivity(getActivity(), ResultActivity.class,attr);
					getActivity().overridePendingTransition(R.anim.slide_in_right,
							R.anim.null_anim);
				}
			}
		});

	}

}
