/*
 * Shows the drug detail fields of one goods item as labelled lines of text. newInstance places the
 * goods in the arguments, and onCreate restores it from there. onCreateView inflates the layout,
 * finds nine TextViews and sets each to a fixed label followed by the matching getter's value.
 */
package com.obvivik.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvivik.R;
import com.obvivik.entity.Goods;

public class DetailFragment extends Fragment {
	/**
	 * These views are only assigned and used inside onCreateView.
	 */
	private TextView specificationstv;
	private TextView approvaltv;
	private TextView sorttv;
	private TextView ingredienttv;
	private TextView diseasetv;
	private TextView usagetv;
	private TextView unefferttv;
	private TextView jinjitv;
	private TextView attentiontv;
	private Goods goods;
	/**
	 * goods is also held in the arguments, so an instance that the system makes again through the
	 * empty constructor gets it back in onCreate.
	 */
	public static DetailFragment newInstance(Goods goods) {
		DetailFragment f = new DetailFragment();
		f.goods = goods;
		Bundle args = new Bundle();
		args.putSerializable("goods", goods);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the goods from the arguments, which exist only when the instance came from
		// newInstance.
		goods = (Goods) getArguments().getSerializable("goods");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached to the container, because the fragment returns the view for the system to
		// attach.
		View v = inflater.inflate(R.layout.detail, container, false);
		specificationstv = (TextView) v.findViewById(R.id.specificationstv);
		approvaltv = (TextView)v.findViewById(R.id.approvaltv); 
		sorttv = (TextView) v.findViewById(R.id.sorttv);
		ingredienttv= (TextView)v.findViewById(R.id.ingredienttv);
		diseasetv= (TextView)v.findViewById(R.id.diseasetv);
		usagetv=(TextView)v.findViewById(R.id.usagetv);
		unefferttv=(TextView)v.findViewById(R.id.uneffettv);
		jinjitv=(TextView)v.findViewById(R.id.jinjitv);
		attentiontv=(TextView)v.findViewById(R.id.attentiontv);
		// String concatenation turns a null value into the text "null", so a missing value shows
		// as the label followed by "null".
		specificationstv.setText("药品规格："+goods.getDose());
		approvaltv.setText("批准文号："+goods.getApproval());
		sorttv.setText("药品类别："+goods.getSort());
		ingredienttv.setText("成　　份："+goods.getComponent());
		diseasetv.setText("适 应 症："+goods.getIndication());
		usagetv.setText("用法用量："+goods.getDosageusage());
		unefferttv.setText("不良反应："+goods.getUntowardeffect());
		jinjitv.setText("禁 忌 症："+goods.getContraindication());
		attentiontv.setText("注意事项："+goods.getAnnouncements());
		return v;
	}
}
