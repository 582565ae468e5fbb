/*
 * Shows the comments for one goods item. newInstance puts the goods into the arguments, and
 * onCreate reads it back from there. onCreateView parses goods.getComment() as a JSON array and
 * adds either one empty-state view or one row per element, each showing its title and content.
 * Every child is added to the inflated root with the same margins. A JSONException only prints its
 * stack trace, and the view is returned with whatever rows were added before the error.
 */
package com.obvivik.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvivik.R;
import com.obvivik.entity.Goods;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends Fragment {

	private Goods goods;

	/**
	 * goods also goes into the arguments Bundle, so an instance that the system makes again through
	 * the empty constructor gets it back in onCreate.
	 */
	public static CommentFragment newInstance(Goods goods) {
		CommentFragment f = new CommentFragment();
		f.goods = goods;
		Bundle args = new Bundle();
		args.putSerializable("goods", goods);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Depends on the arguments set in newInstance; an instance made any other way has no
		// arguments here.
		goods = (Goods) getArguments().getSerializable("goods");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so this is 5 raw pixels on each side, not a density-scaled
		// size.
		layoutParams.setMargins(5, 5, 5, 5);
		// Not attached yet; the root of this layout is later cast to LinearLayout, so it must stay
		// one.
		View v = inflater.inflate(R.layout.comment, container, false);
		try {
			JSONArray ja = new JSONArray(goods.getComment());
			// An empty array shows the single empty-state view instead of any rows.
			if (ja.length() == 0) {
				View child = inflater.inflate(R.layout.comment_null, null);
				((LinearLayout) v).addView(child, layoutParams);
			} else {

				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					View child = inflater
							.inflate(R.layout.comment_list_item, null);
					TextView titletv = (TextView) child
							.findViewById(R.id.titletv);
					TextView commenttv = (TextView) child
							.findViewById(R.id.commenttv);

					// getString throws if a key is missing, which ends the loop early.
					titletv.setText(jo.getString("title"));
					commenttv.setText(jo.getString("content"));

					((LinearLayout) v).addView(child, layoutParams);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return v;
	}
}
