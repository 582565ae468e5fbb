/*
 * Shows goods as grid cells with picture, name and price. Every getView call ignores convertView
 * and inflates a new cell, which initViewData then fills. A picture is requested through
 * ImageLoader only when the goods has its own image path.
 */
package com.obvivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvivik.R;
import com.obvivik.entity.Goods;
import com.obvivik.lazylist.ImageLoader;

import java.util.List;

public class GoodgirdAdapter extends BaseAdapter {

	private Context context;
	private List<Goods> goods;
	/**
	 * Public so callers can reach the loader, which is created with R.drawable.pic.
	 */
	public ImageLoader imageLoader;

	public GoodgirdAdapter(Context context, List<Goods> goods) {

		this.context = context;
		this.goods = goods;
		imageLoader = new ImageLoader(context, R.drawable.pic);
	}

	@Override
	public int getCount() {
		return goods.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Goods at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View positionView = LayoutInflater.from(context).inflate(
				R.layout.gird_list_item, null);
		initViewData(positionView, position);
		return positionView;
	}

	private void initViewData(View positionView, final int position) {
		// A pic equal to the no-picture path skips loading, so the cell keeps whatever image its
		// layout sets; getPic must not return null here.
		ImageView pic = (ImageView) positionView.findViewById(R.id.pic);
		// 如果有图片
		if (!goods.get(position).getPic().equals("./images/no-picture.gif")) {
			// The relative pic path is appended to a fixed site prefix; a 150 by 150 image is
			// requested, with the goods id also passed to the loader.
			imageLoader.DisplayImage("http://www.pharmacy.example/"+goods.get(position).getPic(), pic, 150, 150,goods.get(position).getId());
		}

		TextView name = (TextView) positionView.findViewById(R.id.name);
		name.setText(goods.get(position).getName());

		TextView price = (TextView) positionView.findViewById(R.id.price);

		// The price shows with two decimals: 12.5 shows as "￥12.50".
		price.setText("￥"
				+ String.format("%.2f", goods.get(position).getShop_price()));

	}
}
