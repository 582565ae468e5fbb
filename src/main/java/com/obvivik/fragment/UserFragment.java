/*
 * Drives the user center tab, whose click targets depend on whether SharedPreferences record a
 * login. onCreateView only inflates the layout and finds views; the preferences, the login label
 * and the listeners are all set up in onResume, so they refresh each time the tab returns to the
 * foreground. When logged in, the login area does nothing and the rows open the cart, address and
 * order screens directly. When not, the login area and the address and order rows go to
 * LoginActivity with a where value naming the source, while the cart row opens either way. The
 * static jump flag lets other code send the user to the HOME tab on the next resume.
 */
package com.obvivik.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvivik.AddressActivity;
import com.obvivik.LoginActivity;
import com.obvivik.MainActivity;
import com.obvivik.OrderManagerActivity;
import com.obvivik.R;
import com.obvivik.ShoppingcarActivity;
import com.obvivik.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户中心Fragment
 * 
 */
public class UserFragment extends Fragment {

	private TextView title;
	private ImageButton back;
	private LinearLayout loginLayout;
	private RelativeLayout shoppingcar, address, order;
	/**
	 * Loaded in onResume, and setListener reads it, so setListener must not run before onResume.
	 */
	private SharedPreferences kzjInfo;
	private SharedPreferences.Editor editor;
	private TextView logintv;
	/**
	 * One-shot request shared by all instances. If it is set before this fragment resumes,
	 * onResume switches MainActivity to its HOME tab and then clears it.
	 */
	public static boolean jump = false;

	public static UserFragment newInstance() {
		UserFragment f = new UserFragment();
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
		View v = inflater.inflate(R.layout.user_activity, container, false);
		loginLayout = (LinearLayout) v.findViewById(R.id.loginLayout);
		logintv = (TextView) v.findViewById(R.id.logintv);
		// setFlags replaces the whole flag set, so the paint ends up with only the underline flag.
		logintv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		order = (RelativeLayout) v.findViewById(R.id.order);
		shoppingcar = (RelativeLayout) v.findViewById(R.id.shoppingCar);
		address = (RelativeLayout) v.findViewById(R.id.address);
		title = (TextView) v.findViewById(R.id.title);
		back = (ImageButton) v.findViewById(R.id.home);
		back.setVisibility(View.GONE);
		title.setText("用户中心");
		((ImageButton) v.findViewById(R.id.topleft))
				.setVisibility(View.GONE);
		// No listeners are set here because they need kzjInfo, which is loaded only in onResume.
		return v;
	}

	/**
	 * 为每个控件添加监听
	 */
	private void setListener() {
		// A missing isLogin key counts as logged out.
		if (kzjInfo.getBoolean("isLogin", false)) {
			// Clears a login listener that an earlier logged-out resume may have left on this
			// view.
			loginLayout.setOnClickListener(null);
			shoppingcar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Util.changeActivity(getActivity(),
							ShoppingcarActivity.class);
					getActivity().overridePendingTransition(
							R.anim.slide_in_left, R.anim.null_anim);
				}
			});
			address.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Util.changeActivity(getActivity(), AddressActivity.class);
					getActivity().overridePendingTransition(
							R.anim.slide_in_right, R.anim.null_anim);
				}
			});
			order.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Map<String, String> attr = new HashMap<String, String>();
					// Passes where as "user" so OrderManagerActivity gets this tab as the source.
					attr.put("where", "user");
					Util.changeActivity(getActivity(),
							OrderManagerActivity.class, attr);
					getActivity().overridePendingTransition(
							R.anim.slide_in_right, R.anim.null_anim);
				}
			});
		} else {
			// Each login launch in this branch passes a different where value: "user" here, and
			// "address" and "order" for the rows below.
			loginLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("where", "user");
					Util.changeActivity(getActivity(), LoginActivity.class,
							attr);
					getActivity().overridePendingTransition(
							R.anim.slide_in_left, R.anim.null_anim);
				}
			});
			// The cart row opens ShoppingcarActivity directly whether or not a login is recorded.
			shoppingcar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Util.changeActivity(getActivity(),
							ShoppingcarActivity.class);
					getActivity().overridePendingTransition(
							R.anim.slide_in_left, R.anim.null_anim);
				}
			});
			address.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("where", "address");
					Util.changeActivity(getActivity(), LoginActivity.class,
							attr);
					getActivity().overridePendingTransition(
							R.anim.slide_in_left, R.anim.null_anim);
				}
			});
			order.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("where", "order");
					Util.changeActivity(getActivity(), LoginActivity.class,
							attr);
					getActivity().overridePendingTransition(
							R.anim.slide_in_left, R.anim.null_anim);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The prefs are re-read on every resume so a login made elsewhere
		// shows up here.
		kzjInfo = getActivity().getSharedPreferences("kzj_info", Context.MODE_PRIVATE);
		// Opened on every resume, but nothing in this class writes through it.
		editor = kzjInfo.edit();
		if (kzjInfo.getBoolean("isLogin", false)) {
			// Shows "admin" when the username key is missing.
			logintv.setText(kzjInfo.getString("username", "admin"));
		} else {
			logintv.setText("点此登录");
		}
		// Must follow the prefs load above, because setListener branches on kzjInfo.
		setListener();
		// Runs after the listeners are set. The flag is cleared so the switch to the HOME tab happens
		// once per request.
		if (jump) {
			((MainActivity) getActivity()).addFragmentToStack(MainActivity.HOME);
			jump = false;
		}
	}
}
