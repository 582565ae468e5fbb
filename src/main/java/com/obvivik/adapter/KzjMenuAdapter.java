/*
 * Turns an array of drawable resource ids into menu cells, one per id. Each cell is a vertical,
 * centered LinearLayout holding a single ImageView with that drawable as its background. getView
 * and getItem both build a fresh cell on every call, so nothing is cached or recycled, and the
 * count is the array length.
 */
package com.obvivik.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class KzjMenuAdapter extends BaseAdapter {
	private Context mContext;
	private int[] resID;

	public KzjMenuAdapter(Context context, int[] resID) {
		mContext = context;
		this.resID = resID;
	}

	@Override
	public int getCount() {
		return resID.length;
	}

	@Override
	public Object getItem(int position) {
		return makeMenyBody(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private LinearLayout makeMenyBody(int position) {
		LinearLayout result = new LinearLayout(mContext);
		result.setOrientation(LinearLayout.VERTICAL);
		result.setGravity(Gravity.CENTER);
		int pad = 0;
		result.setPadding(pad, pad, pad, pad);

		ImageView img = new ImageView(mContext);
		img.setBackgroundResource(resID[position]);
		// The outer LayoutParams copies the inner one's WRAP_CONTENT width and height, so the
		// image takes its drawable's size.
		result.addView(img, new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT)));

		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return makeMenyBody(position);
	}
}
