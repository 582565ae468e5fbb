/*
 * Shows the signed-in user's orders in three stacked lists: unpaid, paid and completed. Each list
 * is filled from DBUtil.getOrder using the userId kept in the "kzj_info" preferences. onCreate
 * binds the views, builds the lists in setView, then wires the back button. setView clears and
 * refills all three layouts, so it can be rerun, which onActivityResult does when an order detail
 * screen opened from the unpaid list returns result code 1. When launched with the extra
 * where="success", as OrderSuccessActivity does, leaving by the top-left button or the back key
 * sets GoodsFragment.jump and goes to MainActivity.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.entity.Order;
import com.obvivik.fragment.GoodsFragment;
import com.obvivik.util.DBUtil;
import com.obvivik.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单管理
 */
public class OrderManagerActivity extends Activity {

	private ImageButton back;
	private LinearLayout unpayLayout, payLayout, completeLayout;
	/**
	 * Launching intent, kept so both back handlers can read its "where" extra.
	 */
	private Intent intent;
	private LayoutInflater inflater;
	private TextView title;
	private SharedPreferences kzjInfo;
	private SharedPreferences.Editor editor;
	/**
	 * Each list holds the orders behind its layout's rows; a row's tag is its index here, so rows
	 * and list must come from the same setView pass.
	 */
	private List<Order> unpayList = new ArrayList<Order>();
	private List<Order> payList = new ArrayList<Order>();
	private List<Order> completeList = new ArrayList<Order>();
	/**
	 * Scratch slot overwritten by every loop in setView; click handlers do not read it, they look
	 * the order up by tag.
	 */
	private Order order = new Order();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordermanager_activity);
		
		getView();
		setView();
		setListener();
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void getView() {
		intent = getIntent();
		inflater = getLayoutInflater();
		kzjInfo = getSharedPreferences("kzj_info", MODE_PRIVATE);
		editor = kzjInfo.edit();
		
		// 未支付
		unpayLayout = (LinearLayout) findViewById(R.id.unpayLayout);
		
		// 已支付
		payLayout = (LinearLayout) findViewById(R.id.payLayout);
		
		// 已完成
		completeLayout = (LinearLayout) findViewById(R.id.completeLayout);
	
		back = (ImageButton) findViewById(R.id.topleft);
		title = (TextView) findViewById(R.id.title);
		title.setText("订单管理");
		back.setImageResource(R.drawable.ic_back_top);
		((ImageButton) findViewById(R.id.home)).setVisibility(View.GONE);
	}

	private void setView() {
		// Clearing first lets setView run again after a detail screen returns without doubling the
		// rows, and makes a zero child count below mean the list was empty.
		unpayLayout.removeAllViews();
		payLayout.removeAllViews();
		completeLayout.removeAllViews();
		
		// A missing userId is read as -1; the unpaid rows come from status argument 0.
		unpayList = DBUtil.getOrder(this, kzjInfo.getInt("userId", -1), 0);
		
		for (int i = 0; i < unpayList.size(); i++){
			order = unpayList.get(i);
			
			// Inflated with no parent, so the row is attached only by the addView at the end of
			// the loop.
			View child1 = inflater.inflate(R.layout.order_list_item, null);
			// The tag is the boxed Integer i, e.g. 0 for the first row, and is turned back into an
			// index on click.
			child1.setTag(i);
			TextView nametv = (TextView) child1.findViewById(R.id.nametv);
			TextView timetv = (TextView) child1.findViewById(R.id.timetv);
			TextView notv = (TextView) child1.findViewById(R.id.notv);
			TextView pricetv = (TextView) child1.findViewById(R.id.pricetv);
			
			try {
				// The goods field is a JSON object; the name shown is goods_name of the value
				// under its first key, so an order of several goods shows one name. If parsing
				// throws, the stack trace is printed and the name keeps the layout's default while
				// time, number and price are still set.
				JSONObject jo = new JSONObject(order.getGoods());
				nametv.setText(jo.getJSONObject(jo.names().getString(0)).getString("goods_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			timetv.setText(order.getTime());
			notv.setText(order.getOrderNo());
			pricetv.setText("￥" + order.getTotal());
			
			// 点击子项跳转到订单详情
			child1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(OrderManagerActivity.this, OrderActivity.class);
					// The tag is read back as a string and used to index whatever unpayList holds when
					// the click happens.
					intent.putExtra("order", unpayList.get(Integer.valueOf(v.getTag().toString())));
					intent.putExtra("type", "unpay");
					// Request code 1 marks the unpaid list; only this code can trigger a rebuild
					// in onActivityResult.
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
				}
			});
			
			// 长按子项仅消费事件
			child1.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press so it does not also count as a click.
					return true;
				}
			});
			
			unpayLayout.addView(child1);
		}
		
		// The paid rows use status argument 2.
		payList = DBUtil.getOrder(this, kzjInfo.getInt("userId", -1), 2);
		
		for (int i = 0; i < payList.size(); i++){
			order = payList.get(i);
			
			View child2 = inflater.inflate(R.layout.order_list_item, null);
			child2.setTag(i);
			TextView nametv = (TextView) child2.findViewById(R.id.nametv);
			TextView timetv = (TextView) child2.findViewById(R.id.timetv);
			TextView notv = (TextView) child2.findViewById(R.id.notv);
			TextView pricetv = (TextView) child2.findViewById(R.id.pricetv);
			
			try {
				JSONObject jo = new JSONObject(order.getGoods());
				nametv.setText(jo.getJSONObject(jo.names().getString(0)).getString("goods_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			timetv.setText(order.getTime());
			notv.setText(order.getOrderNo());
			pricetv.setText("￥" + order.getTotal());
			
			// 点击子项跳转到订单详情
			child2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(OrderManagerActivity.this, OrderActivity.class);
					intent.putExtra("order", payList.get(Integer.valueOf(v.getTag().toString())));
					intent.putExtra("type", "pay");
					// Request code 2 is not matched in onActivityResult, so returning from here
					// leaves the lists as they were.
					startActivityForResult(intent, 2);
					overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
				}
			});
			
			// 长按子项提示取消订单
			child2.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Only shows a toast; the order and the list are left unchanged.
					Toast.makeText(OrderManagerActivity.this, "取消订单", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
			
			payLayout.addView(child2);
		}
		
		// Completed rows come from the overload of getOrder that takes no status argument.
		completeList = DBUtil.getOrder(this, kzjInfo.getInt("userId", -1));
		
		for (int i = 0; i < completeList.size(); i++){
			order = completeList.get(i);
			
			View child3 = inflater.inflate(R.layout.order_list_item, null);
			child3.setTag(i);
			TextView nametv = (TextView) child3.findViewById(R.id.nametv);
			TextView timetv = (TextView) child3.findViewById(R.id.timetv);
			TextView notv = (TextView) child3.findViewById(R.id.notv);
			TextView pricetv = (TextView) child3.findViewById(R.id.pricetv);
			
			try {
				JSONObject jo = new JSONObject(order.getGoods());
				nametv.setText(jo.getJSONObject(jo.names().getString(0)).getString("goods_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			timetv.setText(order.getTime());
			notv.setText(order.getOrderNo());
			pricetv.setText("￥" + order.getTotal());
			
			// 点击子项跳转到订单详情
			child3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(OrderManagerActivity.this, OrderActivity.class);
					intent.putExtra("order", completeList.get(Integer.valueOf(v.getTag().toString())));
					intent.putExtra("type", "complete");
					// Request code 3, like 2, causes no rebuild on return.
					startActivityForResult(intent, 3);
					overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
				}
			});
			
			// 长按子项提示取消订单
			child3.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(OrderManagerActivity.this, "取消订单", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
			
			completeLayout.addView(child3);
		}
		
		// Each empty list gets a placeholder TextView instead of rows; the padding values are in
		// pixels.
		if (unpayLayout.getChildCount() == 0){
			TextView tv = new TextView(this);
			tv.setTextColor(getResources().getColor(R.color.bmi_black));
			tv.setPadding(5, 5, 5, 5);
			tv.setText("您没有未支付订单哦！");
			unpayLayout.addView(tv);
		}
		
		if (payLayout.getChildCount() == 0){
			TextView tv2 = new TextView(this);
			tv2.setTextColor(getResources().getColor(R.color.bmi_black));
			tv2.setPadding(5, 5, 5, 5);
			tv2.setText("您没有已支付订单哦！");
			payLayout.addView(tv2);
		}
		
		if (completeLayout.getChildCount() == 0){
			TextView tv3 = new TextView(this);
			tv3.setTextColor(getResources().getColor(R.color.bmi_black));
			tv3.setPadding(5, 5, 5, 5);
			tv3.setText("您没有已完成订单哦！");
			completeLayout.addView(tv3);
		}
	}

	private void setListener() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OrderSuccessActivity's check-order button passes where="success"; in that case
				// the flag on GoodsFragment is set before MainActivity is started and this screen
				// finishes. Any other or missing value just finishes.
				if ("success".equals(intent.getStringExtra("where"))){
					GoodsFragment.jump = true;
					Util.changeActivity(OrderManagerActivity.this, MainActivity.class);
					OrderManagerActivity.this.finish();
					overridePendingTransition(0, R.anim.slide_out_right);
				} else {
					finish();
					overridePendingTransition(0, R.anim.slide_out_right);
				}
			}
		});
	}
	
	// 处理下级Activity返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Both codes must be 1: the request from an unpaid row and a result code of 1 set by the
	    // detail screen.
	    if (requestCode == 1 && resultCode == 1){
	    	setView();
	    }
	}
	
	// 监听back
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key leaves as the top-left button does, back to MainActivity after
		// the order-success screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ("success".equals(intent.getStringExtra("where"))){
				GoodsFragment.jump = true;
				Util.changeActivity(OrderManagerActivity.this, MainActivity.class);
			}
			// finish runs in both cases, so the key is consumed and the default back handling
			// never runs.
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
