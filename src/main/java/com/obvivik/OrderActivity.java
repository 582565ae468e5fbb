/*
 * Shows one order passed in the launching Intent: header fields, a delivery address looked up
 * locally, one inflated row per goods entry parsed from a JSON string, and labels looked up in
 * code-to-text maps. The single action button either starts payment or opens the comment screen,
 * and setView chooses which through flag. Payment runs Trade.doPost on a worker thread, stores the
 * returned URL in url and messages mHandler, which opens AlipayActivity on the main thread.
 * onActivityResult then shows a dialog for the outcome. getView must run before setView, because
 * it reads the Intent extras and fills the lookup maps.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.alipay.wap.StringUtil;
import com.obvivik.alipay.wap.Trade;
import com.obvivik.entity.Address;
import com.obvivik.entity.Order;
import com.obvivik.lazylist.ImageLoader;
import com.obvivik.util.DBUtil;
import com.obvivik.util.Logger;
import com.obvivik.util.Util;
import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends Activity {
	
	private LayoutInflater inflater;
	public ImageLoader imageLoader;
	private String type;
	private SharedPreferences kzjInfo;
	
	private ImageButton back;
	private TextView title;
	private TextView statustv;
	private TextView orderTimetv;
	private TextView orderNotv;
	private TextView nametv;
	private TextView addresstv;
	private TextView phonetv;
	private TextView shiptypetv;
	private TextView paytypetv;
	private TextView totalfeetv;
	private TextView shipfeetv;
	private Button statusbtn;
	private LinearLayout goodsLayout;
	
	/**
	 * Used both as the Handler message code and as the request code for AlipayActivity, so
	 * onActivityResult matches payment results by it.
	 */
	private final int BEGINWAPPAY = 2;
	
	private Order order;
	/**
	 * Written by the payment worker thread just before it sends BEGINWAPPAY; the handler reads it
	 * only on that message.
	 */
	private String url;
	// true when the order can be reviewed instead of paid
	private boolean flag = false;
	
	/**
	 * Keys are numeric codes held as strings, and setView looks them up by appending "" to int
	 * codes. An unknown code yields null, so the label ends in "null".
	 */
	private Map<String, String> paytype = new HashMap<String, String>();
	private Map<String, String> shiptype = new HashMap<String, String>();
	private Map<String, String> shipstatus = new HashMap<String, String>();
	
	/**
	 * kzjDialog is the progress dialog shown while the trade is created; kzjDialog1 is recreated
	 * for each payment-result dialog.
	 */
	private KzjDialog kzjDialog = null;
	private KzjDialog kzjDialog1 = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_activity);
		getView();
		setView();
		setListener();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Reads the "type" and "order" extras without null checks, so setView throws if either is
	 * missing.
	 */
	private void getView(){
		imageLoader = new ImageLoader(this, R.drawable.pic);
		inflater = getLayoutInflater();
		
		kzjInfo = getSharedPreferences("kzj_info", Context.MODE_PRIVATE);
		
		type= this.getIntent().getStringExtra("type");
		order = (Order) this.getIntent().getSerializableExtra("order");
		back = (ImageButton) findViewById(R.id.topleft);
		ImageButton home = (ImageButton) findViewById(R.id.home);
		home.setVisibility(View.GONE);
		title = (TextView) findViewById(R.id.title);
		statustv = (TextView) findViewById(R.id.statustv);
		orderTimetv = (TextView) findViewById(R.id.orderTimetv);
		orderNotv = (TextView) findViewById(R.id.orderNotv);
		nametv = (TextView) findViewById(R.id.nametv);
		addresstv = (TextView) findViewById(R.id.addresstv);
		phonetv = (TextView) findViewById(R.id.phonetv);
		shiptypetv = (TextView) findViewById(R.id.shiptypetv);
		paytypetv = (TextView) findViewById(R.id.paytypetv);
		totalfeetv = (TextView) findViewById(R.id.totalfeetv);
		shipfeetv = (TextView) findViewById(R.id.shipfeetv);
		statusbtn = (Button) findViewById(R.id.statusbtn);
		
		goodsLayout = (LinearLayout) findViewById(R.id.goodsLayout);
		
		title.setText("订单信息");
		back.setImageResource(R.drawable.ic_back_top);
		
		paytype.put("3", "货到付款");
		paytype.put("5", "支付宝");
		shiptype.put("26", "邮政EMS");
		shiptype.put("34", "安心堂快递配送");
		shiptype.put("29", "顺丰快递");
		shiptype.put("33", "宅急送快递");
		shipstatus.put("0", "未发货");
		shipstatus.put("1", "已发货");
		shipstatus.put("2", "已收货");
		shipstatus.put("3", "备货中");
		shipstatus.put("4", "已发货（部分商品）");
		shipstatus.put("5", "发货中（处理分单）");
		
	}
	
	private void setView(){
		orderTimetv.setText("订单时间："+ order.getTime());
		orderNotv.setText("订单编号：" + order.getOrderNo());
		
		// type must not be null. "unpay" always offers payment, while "pay" and "complete" offer a
		// review only when shipping status is 2. Any other case keeps the button's layout
		// visibility and leaves flag false.
		if(type.equals("unpay")){
			statusbtn.setText("支付订单");
			statusbtn.setVisibility(View.VISIBLE);
		}else if(type.equals("pay") && order.getShippingStatus() == 2){
			flag = true;
			statusbtn.setText("发表评价");
			statusbtn.setVisibility(View.VISIBLE);
		}else if (type.equals("complete") && order.getShippingStatus() == 2){
			flag = true;
			statusbtn.setText("发表评价");
			statusbtn.setVisibility(View.VISIBLE);
		}
		
		// userId falls back to -1 when none is stored. The address views are filled only when the
		// lookup returns an id other than -1; otherwise they keep their layout text.
		Address address = DBUtil.getAddress(this, kzjInfo.getInt("userId", -1), order.getAddressId());
		if(address.getId() != -1){
			nametv.setText("收货人:" + address.getName());
			addresstv.setText("地址:" + address.getProvinceName() + address.getCityName() + address.getDistrictName() + address.getAddress());
			phonetv.setText("电话:" + address.getPhone());
		}
		
		try {
			// Goods arrive as a JSON object whose values are per-item objects with goods_img,
			// goods_name, goods_attr, goods_price and goods_number. Rows follow the order of
			// names().
			JSONObject jo = new JSONObject(order.getGoods());
			JSONArray ja = jo.names();
			Logger.getLogger().d("OrderActivity", "order.getGoods="+jo);
			for(int i=0,j=ja.length(); i<j; i++){
				JSONObject jo1 = jo.getJSONObject(ja.get(i).toString());
				
				View view = inflater.inflate(R.layout.submit_list_item, null);
				ImageView pic = (ImageView) view.findViewById(R.id.pic);
				// The placeholder path is skipped so the image view keeps its layout image. Other
				// paths are appended to the shop base URL and loaded at 150 by 150.
				if(!jo1.getString("goods_img").equals("./images/no-picture.gif")){
					imageLoader.DisplayImage("http://www.shop.example/" + jo1.getString("goods_img"),pic, 150, 150, "-1");
				}
				
				TextView name = (TextView) view.findViewById(R.id.name);
				name.setText(jo1.getString("goods_name"));
				
				// The attribute line appears only when the key exists, is not JSON null and is not
				// empty.
				if(!jo1.isNull("goods_attr") && StringUtil.isNotEmpty(jo1.getString("goods_attr"))){
					((TextView)view.findViewById(R.id.txt_attr)).setText(jo1.getString("goods_attr"));
					view.findViewById(R.id.txt_attr).setVisibility(View.VISIBLE);
				}else{
					view.findViewById(R.id.txt_attr).setVisibility(View.GONE);
				}
				
				TextView price = (TextView) view.findViewById(R.id.price);
				price.setText("单价：￥"+jo1.getString("goods_price"));
				
				TextView pieces = (TextView) view.findViewById(R.id.pieces);
				pieces.setText(jo1.getString("goods_number"));
				
				TextView little = (TextView) view.findViewById(R.id.little);
				// Subtotal is unit price times quantity; for example, price "12.50" with number
				// "3" gives 37.5, shown as "￥37.50".
				Float subtotal = Float.valueOf(jo1.getString("goods_price"));
				int count = Integer.valueOf(jo1.getString("goods_number"));
				subtotal*=count;
				
				little.setText("￥"+String.format("%.2f",subtotal));
				
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				goodsLayout.addView(view,params1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		shiptypetv.setText("配送方式："+shiptype.get(order.getShipType()+""));
		paytypetv.setText("支付方式："+paytype.get(order.getPayType()+""));
		
		totalfeetv.setText("￥"+order.getTotal());
		shipfeetv.setText("￥"+order.getShipfee());
		statustv.setText(shipstatus.get(order.getShippingStatus()+""));
	}

	private void setListener(){
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,R.anim.slide_out_right);
			}
		});
		
		statusbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// flag false means the pay path; true means the review path.
				if(!flag){

					kzjDialog = new KzjDialog(OrderActivity.this, R.layout.kzj_dialog);
					kzjDialog.setCanceledOnTouchOutside(false);
					kzjDialog.show();
					TextView titletv = (TextView) kzjDialog.findViewById(R.id.titletv);
					titletv.setText("正在准备支付");
					// The network call runs off the main thread, and its outcome reaches the UI
					// only through mHandler messages.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								url = new Trade().doPost(order);
								mHandler.sendEmptyMessage(BEGINWAPPAY);
							} catch (IOException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(51);
							}
						}
					}).start();
					
				}else{
					// Only the first goods entry's goods_id is sent to the comment screen. If
					// parsing fails, goodsId stays null and is passed as is.
					String goodsId = null;
					try {
						JSONObject jo = new JSONObject(order.getGoods());
						JSONArray ja = jo.names();
						JSONObject jo1 = jo.getJSONObject(ja.get(0).toString());
						goodsId = jo1.getString("goods_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Map<String, String> attr = new HashMap<String, String>();
					attr.put("goods_id", goodsId);
					Util.changeActivity(OrderActivity.this, CommentActivity.class, attr);
					OrderActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
				}
			}
		});
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread and may touch dialogs. Any exception inside is caught and printed.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try{
				switch (msg.what) {
				case BEGINWAPPAY:
					kzjDialog.dismiss();
					Intent i = new Intent();
					i.setClass(OrderActivity.this, AlipayActivity.class);
					i.putExtra("url", url);
					startActivityForResult(i, BEGINWAPPAY);
					break;
				// Dismisses the progress dialog and shows a short failure toast, leaving the order
				// screen open for another try.
				case 51: // the trade could not be created
					kzjDialog.dismiss();
					Toast.makeText(OrderActivity.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 2 marks the order in the local database and shows a success dialog. Dismissing it
		// by any means sets result 1 on this activity and finishes it.
		if(requestCode == BEGINWAPPAY && resultCode == 2){
			DBUtil.updateOrder(this, order.getOrderNo());
			kzjDialog1 = new KzjDialog(OrderActivity.this, R.layout.kzj_dialog_btn);
			kzjDialog1.setCanceledOnTouchOutside(false);
			kzjDialog1.show();
			TextView titletv = (TextView) kzjDialog1.findViewById(R.id.titletv); 
			titletv.setText("支付成功");
			TextView statutv = (TextView) kzjDialog1.findViewById(R.id.statutv);
			statutv.setText("我们会尽快为你发货");
			

			Button sure = (Button) kzjDialog1.findViewById(R.id.sure);
			sure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					kzjDialog1.dismiss();
				}
			});
			

			kzjDialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					OrderActivity.this.setResult(1);
					OrderActivity.this.finish();
				}
			});
		}
		
		// Result -1 only shows a dialog, and the activity stays open so the order can be paid
		// again.
		if(requestCode == BEGINWAPPAY && resultCode == -1){
			kzjDialog1 = new KzjDialog(OrderActivity.this, R.layout.kzj_dialog_btn);
			kzjDialog1.setCanceledOnTouchOutside(false);
			kzjDialog1.show();
			TextView titletv = (TextView) kzjDialog1.findViewById(R.id.titletv); 
			titletv.setText("支付失败");
			TextView statutv = (TextView) kzjDialog1.findViewById(R.id.statutv);
			statutv.setText("您可以重新支付您的订单");

			Button sure = (Button) kzjDialog1.findViewById(R.id.sure);
			sure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					kzjDialog1.dismiss();					
				}
			});
		}
		
		// Result 1 is handled like -1 with different dialog text; other result codes show nothing.
		if(requestCode == BEGINWAPPAY && resultCode == 1){
			kzjDialog1 = new KzjDialog(OrderActivity.this, R.layout.kzj_dialog_btn);
			kzjDialog1.setCanceledOnTouchOutside(false);
			kzjDialog1.show();
			TextView titletv = (TextView) kzjDialog1.findViewById(R.id.titletv); 
			titletv.setText("取消支付");
			TextView statutv = (TextView) kzjDialog1.findViewById(R.id.statutv);
			statutv.setText("您可以重新支付您的订单");

			Button sure = (Button) kzjDialog1.findViewById(R.id.sure);
			sure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					kzjDialog1.dismiss();					
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
    	// The back key behaves like the top-left button, finishing with the same slide-out
    	// animation and consuming the event.
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		finish();
    		overridePendingTransition(0,R.anim.slide_out_right);
    		ret=true;
    	}else{
    		ret=super.onKeyDown(keyCode, event);
    	}
    	return ret;
	}
}
