/*
 * Builds shopping-cart rows showing each goods item's picture, name, nickname, factory, price,
 * piece count and optional attribute text, plus add and minus buttons. The buttons change the
 * quantity in the shared ShoppingCar singleton and then call setView on the context, so the
 * context must be a ShoppingcarActivity or the cast throws. Built rows are kept in views and
 * returned again on later calls for the same index.
 */
package com.obvivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvivik.R;
import com.obvivik.ShoppingcarActivity;
import com.obvivik.alipay.wap.StringUtil;
import com.obvivik.entity.Goods;
import com.obvivik.entity.ShoppingCar;
import com.obvivik.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShoppinglistAdapter extends BaseAdapter {

	private Context context;
	private List<Goods> goods;
	public ImageLoader imageLoader;
	private ShoppingCar shoppingCar = null;
	/**
	 * Filled by appending, so index i holds the row built i-th; it matches position i only when
	 * positions are first requested in the order 0, 1, 2 and so on.
	 */
	public List<View> views = new ArrayList<View>();

	public ShoppinglistAdapter(Context context, List<Goods> goods) {
		this.context = context;
		this.goods = goods;
		imageLoader = new ImageLoader(context, R.drawable.pic);
		shoppingCar = ShoppingCar.getInstance();
	}

	@Override
	public int getCount() {

		return goods.size();
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View positionView = null;
		if (views.size() > position) {
			positionView = views.get(position);
		}

		if (positionView == null) {
			positionView = LayoutInflater.from(context).inflate(R.layout.shop_list_item, null);
			initViewData(positionView, position);
			views.add(positionView);
		}
		return positionView;
	}

	/**
	 * Both parameters are final because the click listeners below capture them.
	 */
	private void initViewData(final View positionView, final int position) {

		ImageView pic = (ImageView) positionView.findViewById(R.id.pic);
		if (!goods.get(position).getPic().equals("./images/no-picture.gif")) {
			imageLoader.DisplayImage("http://www.shop.example/" + goods.get(position).getPic(), pic, 150, 150, goods.get(position).getId());
		}
		TextView name = (TextView) positionView.findViewById(R.id.name);
		name.setText(goods.get(position).getName());

		TextView describe = (TextView) positionView.findViewById(R.id.describe);
		describe.setText(goods.get(position).getNickname());

		TextView factory = (TextView) positionView.findViewById(R.id.factory);
		factory.setText(goods.get(position).getFactory());

		TextView price = (TextView) positionView.findViewById(R.id.price);
		price.setText("￥" + String.format("%.2f", goods.get(position).getShop_price()));

		final TextView pieces = (TextView) positionView.findViewById(R.id.pieces);
		pieces.setText(goods.get(position).getPieces() + "");

		// The attribute line is shown only for a non-empty attribute; otherwise it is GONE and
		// takes no room in the row.
		if(StringUtil.isNotEmpty(goods.get(position).getGoods_attr())){
			((TextView) positionView.findViewById(R.id.txt_attr)).setText(goods.get(position).getGoods_attr());
			positionView.findViewById(R.id.txt_attr).setVisibility(View.VISIBLE);
		}else{
			positionView.findViewById(R.id.txt_attr).setVisibility(View.GONE);
		}

		Button add = (Button) positionView.findViewById(R.id.add);
		Button minus = (Button) positionView.findViewById(R.id.minus);

		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Adds one unit of this goods to the cart and then calls setView; this listener
				// does not change the row's pieces text itself.
				shoppingCar.addGoodsToList(goods.get(position), 1);
				int pi = Integer.parseInt(pieces.getText().toString().trim());
				((ShoppingcarActivity) context).setView();
			}
		});
		minus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The count is read from the shown text, and minus acts only above 1, so this
				// button never takes it below 1: text 3 removes one unit, text 1 does nothing.
				int pi = Integer.parseInt(pieces.getText().toString().trim());
				if (pi > 1) {
					shoppingCar.minusGoodsFromList(goods.get(position));
					((ShoppingcarActivity) context).setView();
				}
			}
		});

	}

}
