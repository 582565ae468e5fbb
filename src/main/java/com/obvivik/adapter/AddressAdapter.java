/*
 * Renders each saved delivery address as a card with recipient, full address and phone, and marks
 * the card whose address id equals the selected id given at construction. Views are recycled
 * through convertView, and every field is rewritten on each call, so a reused card never keeps
 * another row's data. Each card and its delete button carry the Address as a tag, so click
 * handlers elsewhere can recover the row's entry. The per-card toolbar is collapsed on every call.
 */
package com.obvivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvivik.R;
import com.obvivik.alipay.wap.StringUtil;
import com.obvivik.entity.Address;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends BaseAdapter {
	private Context context;
	private List<View> views;
	private List<Address> addressList;
	/**
	 * Compared against Address.getId(), not against a list position.
	 */
	private int selectint; 			//选择的收货地址

	public AddressAdapter(Context context, List<Address> addressList,
			int selectint) {
		this.context = context;
		this.views = new ArrayList<View>();
		this.addressList = addressList;
		this.selectint = selectint;
	}

	@Override
	public int getCount() {
		return addressList.size();
	}

	@Override
	public Object getItem(int position) {
		return addressList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View positionView, ViewGroup parent) {

		if (positionView == null) {
			positionView = LayoutInflater.from(context).inflate(
					R.layout.addresscard, null);
		}
		final Address address = addressList.get(position);
		TextView name = (TextView) positionView.findViewById(R.id.name);
		name.setText("收货人：" + addressList.get(position).getName());

		TextView addresstv = (TextView) positionView
				.findViewById(R.id.address);
		// An empty district becomes "" so it adds nothing. Province, city, district and street
		// address are then joined with no separator between them.
		String district = (StringUtil.isEmpty(addressList.get(position)
				.getDistrictName()) ? "" : addressList.get(position)
				.getDistrictName());
		addresstv.setText("地址：" + addressList.get(position).getProvinceName()
				+ addressList.get(position).getCityName() + district
				+ addressList.get(position).getAddress());
		TextView phone = (TextView) positionView.findViewById(R.id.phone);
		phone.setText("电话：" + addressList.get(position).getPhone());

		ImageView select = (ImageView) positionView.findViewById(R.id.select);
		// With unique ids at most one card shows the check mark; if no id matches selectint, none
		// does.
		if (address.getId() == selectint) {
			select.setVisibility(View.VISIBLE);
		} else {
			select.setVisibility(View.INVISIBLE);
		}

		
		// The cast requires the toolbar's parent to be a LinearLayout, or it throws
		// ClassCastException; the -50 bottom margin plus GONE keep the toolbar collapsed.
		View toolbar = positionView.findViewById(R.id.toolbar);
		((LinearLayout.LayoutParams) toolbar.getLayoutParams()).bottomMargin = -50;
		toolbar.setVisibility(View.GONE);
		Button delete = (Button) positionView.findViewById(R.id.delete);
		// Both tags hold the same Address, so a listener on either the card or the delete button
		// gets the row's entry.
		positionView.setTag(address);
		delete.setTag(address);

		return positionView;
	}
}
