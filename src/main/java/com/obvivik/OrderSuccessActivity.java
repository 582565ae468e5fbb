/*
 * Confirms a submitted order by showing the order number passed in the "orderNo" extra, and offers
 * ways out. The check button opens OrderManagerActivity with where="success", while continue
 * shopping, the top-left button and the back key all start MainActivity. Every path finishes this
 * screen so it is not left under the next one.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvivik.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单提交成功界面
 */
public class OrderSuccessActivity extends Activity {

	private ImageButton back;
	private Button check, shopping;
	private LayoutInflater inflater;
	private TextView title, ordernotv;
	private SharedPreferences kzjInfo;
	private SharedPreferences.Editor editor;
	private String orderNo;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordersuccess_activity);

		getView();
		setListener();
		setView();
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
		inflater = getLayoutInflater();
		kzjInfo = getSharedPreferences("kzj_info", MODE_PRIVATE);
		// If the extra is absent this stays null and the label shows the text "null" after its
		// prefix.
		orderNo = getIntent().getStringExtra("orderNo");
		editor = kzjInfo.edit();

		back = (ImageButton) findViewById(R.id.topleft);
		back.setImageResource(R.drawable.ic_back_top);
		findViewById(R.id.home).setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		ordernotv = (TextView) findViewById(R.id.ordernotv);
		
		title.setText("提交成功");
		check = (Button) findViewById(R.id.check);
		shopping = (Button) findViewById(R.id.shopping);
	}

	private void setView() {
		ordernotv.setText("订单编号：" + orderNo);
	}

	private void setListener() {
		// 查看订单
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> attr = new HashMap<String, String>();
				// This extra makes OrderManagerActivity's back actions set GoodsFragment.jump and
				// start MainActivity rather than just closing.
				attr.put("where", "success");
				Util.changeActivity(OrderSuccessActivity.this, OrderManagerActivity.class, attr);
				OrderSuccessActivity.this.finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
			}
		});

		// 继续购物
		shopping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.changeActivity(OrderSuccessActivity.this, MainActivity.class);
				OrderSuccessActivity.this.finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
		
		// 返回首页
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.changeActivity(OrderSuccessActivity.this, MainActivity.class);
				OrderSuccessActivity.this.finish();
				// Both back exits slide out to the left, while continue shopping slides out to the
				// right.
				overridePendingTransition(0, R.anim.slide_out_left);
			}
			
		});
	}
	
	// 监听back
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Treats the hardware back key like the top-left button, returning true so the default
		// finish-only behaviour is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Util.changeActivity(this, MainActivity.class);
			finish();
			overridePendingTransition(0, R.anim.slide_out_left);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only the superclass call runs; no result is used here.
	    super.onActivityResult(requestCode, resultCode, data);
	}

}
