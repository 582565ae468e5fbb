/*
 * Shows an order-confirmation screen that loads a stored delivery address, lists the goods being
 * bought and totals their prices. The goods come from the shared ShoppingCar singleton when the
 * intent extra "where" is "shoppingcar", or from one serialized Goods when it is "buynow". The
 * payment and shipping radio buttons set local codes and fields of the shared Order. Pressing go
 * checks the address, phone and choices, then posts the order JSON from a background thread and
 * sends the reply's status code to the main-thread Handler, which on 0 saves the order and opens
 * PayOrderActivity. onCreate runs getView before setListener and setView because both read the
 * views and preferences it looks up.
 */
package com.obvivik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.alipay.wap.StringUtil;
import com.obvivik.entity.Address;
import com.obvivik.entity.Goods;
import com.obvivik.entity.Order;
import com.obvivik.entity.ShoppingCar;
import com.obvivik.lazylist.ImageLoader;
import com.obvivik.util.DBUtil;
import com.obvivik.util.Logger;
import com.obvivik.util.NetUtil;
import com.obvivik.view.KzjDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitOrderActivity extends Activity{
	private TextView title;
	private TextView goodspricetv,name,addresstv,phone;
	private ImageButton back;
	private LinearLayout goodsLayout;
	/**
	 * Shared by the radio listeners, the go handler, the worker thread and the Handler: it gathers
	 * pay code, ship code, address id and goods before the request and is filled from the reply on
	 * success.
	 */
	private Order order=new Order();
	private RelativeLayout addressLayout;
	private RadioGroup shipRg,payRg;
	private RadioButton ytRb,daofuRb,alipayRb,alipaywapRb;
	private SharedPreferences kzjInfo;
	/**
	 * Chooses the goods source, "shoppingcar" or "buynow"; with any other value setView adds no
	 * rows and totalprice stays 0.
	 */
	private String where;
	private float totalprice;
	private Address address;
	private LayoutInflater inflater;
	private Button go;
	private Goods good;
	private ShoppingCar shoppingCar=null;
	/**
	 * Replaced by the cart's own list in "shoppingcar" mode, so calculate sums the cart entries.
	 */
	private List<Goods> goods=new ArrayList<Goods>();
	/**
	 * Created on the first valid submit and reused after that; every Handler branch dismisses it.
	 */
	private KzjDialog kzjDialog=null;
	private KzjDialog kzjDialog1=null;
	private String url;
	/**
	 * Raw reply text, written by the worker thread before it posts a message; the Handler parses
	 * it again on status 0, so it must be set before the message is sent.
	 */
	private String result;
	/**
	 * Both stay -1 until a radio button is checked; go accepts pay 0 to 2 and ship 0 to 3, but the
	 * listeners only ever set pay 0, 1 or 2 and ship 1.
	 */
	private int shipType=-1;
	private int payType=-1;
	private SharedPreferences.Editor editor;
	public ImageLoader imageLoader;
	/**
	 * Id of the address to show; it starts from the "default" preference (-1 when that key is
	 * absent) and is later replaced by the "selectint" value returned from the address screens.
	 */
	private int defint;
	private ProgressDialog mProgress;
	private boolean flag=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submitorder_activity);
		getView();
		setListener();
		setView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);  //统计时长
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void getView(){
		imageLoader=new ImageLoader(this,R.drawable.pic);
		inflater=getLayoutInflater();
		kzjInfo=getSharedPreferences("kzj_info",Activity.MODE_PRIVATE);
		where=getIntent().getStringExtra("where");
		editor=kzjInfo.edit();
		defint=kzjInfo.getInt("default",-1);
		go=(Button)findViewById(R.id.go);
		back=(ImageButton)findViewById(R.id.topleft);
		ImageButton home=(ImageButton)findViewById(R.id.home);
		// The home button is hidden on this screen, so the top bar offers only back.
		home.setVisibility(View.INVISIBLE);
		title=(TextView)findViewById(R.id.title);
		name=(TextView)findViewById(R.id.name);
		addresstv=(TextView)findViewById(R.id.address);
		phone=(TextView)findViewById(R.id.phone);
		goodspricetv=(TextView)findViewById(R.id.goodspricetv);
		addressLayout=(RelativeLayout)findViewById(R.id.addressLayout);
		goodsLayout=(LinearLayout)findViewById(R.id.goodsLayout);
		shipRg=(RadioGroup)findViewById(R.id.shipRg);
		ytRb=(RadioButton)findViewById(R.id.ytRb);
		payRg=(RadioGroup)findViewById(R.id.payRg);
		daofuRb=(RadioButton)findViewById(R.id.daofuRb);
		alipayRb=(RadioButton)findViewById(R.id.alipayRb);
		alipaywapRb=(RadioButton)findViewById(R.id.alipaywapRb);
		title.setText("确认订单");
		back.setImageResource(R.drawable.ic_back_top);
	}
	
	List<Address> addressList=null;
	private void setView(){
		addressList=DBUtil.getAddress(SubmitOrderActivity.this,kzjInfo.getInt("userId",-1));
		if(addressList.size()<0){
			name.setText("点击这里配置您的地址吧！");
			name.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			addresstv.setVisibility(View.GONE);
			phone.setVisibility(View.GONE);
		}else{
			// Loads the address with id defint for the stored userId (-1 when none is stored); a
			// returned id of -1 turns the name line into an underlined prompt and hides the
			// address and phone lines.
			address=DBUtil.getAddress(SubmitOrderActivity.this,kzjInfo.getInt("userId",-1),defint);
			if(address.getId()==-1){
				name.setText("点击这里配置您的地址吧！");
				name.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				addresstv.setVisibility(View.GONE);
				phone.setVisibility(View.GONE);
			}else{
				name.setText("收货人："+address.getName());
				addresstv.setText("地址："+address.getProvinceName()+address.getCityName()+address.getDistrictName()+address.getAddress());
				phone.setText("电话："+address.getPhone());
				addresstv.setVisibility(View.VISIBLE);
				phone.setVisibility(View.VISIBLE);
			}
		}
		
		// One submit_list_item row per cart entry, each showing the unit price and line total to
		// two decimals; for example price 12.5 with 3 pieces shows ￥12.50 and ￥37.50.
		if(where.equals("shoppingcar")){
			shoppingCar=ShoppingCar.getInstance();
			goods=shoppingCar.getGoodslist();
			for(int i=0;i<goods.size();i++){
				View shop=inflater.inflate(R.layout.submit_list_item, null);
				ImageView pic=(ImageView)shop.findViewById(R.id.pic);
				// Goods whose pic is the placeholder path keep the layout's own image; other
				// pictures are fetched by ImageLoader at 150 by 150 from the site root.
				if(!goods.get(i).getPic().equals("./images/no-picture.gif")){
					imageLoader.DisplayImage("http://www.pharmacy.example/"+goods.get(i).getPic(), pic,150,150,"-1");
				}
				TextView name=(TextView)shop.findViewById(R.id.name);
				name.setText(goods.get(i).getName());
				TextView price=(TextView)shop.findViewById(R.id.price);
				price.setText("单价：￥"+String.format("%.2f", goods.get(i).getShop_price()));
				TextView pieces=(TextView)shop.findViewById(R.id.pieces);
				pieces.setText(goods.get(i).getPieces()+"");
				TextView little=(TextView)shop.findViewById(R.id.little);
				little.setText("￥"+String.format("%.2f", goods.get(i).getShop_price()*goods.get(i).getPieces()));
				// The attribute line appears only when goods_attr is non-empty and is otherwise
				// removed from the layout.
				if(StringUtil.isNotEmpty(goods.get(i).getGoods_attr())){
					TextView txt_attr=(TextView)shop.findViewById(R.id.txt_attr);
					txt_attr.setText(goods.get(i).getGoods_attr());
					shop.findViewById(R.id.txt_attr).setVisibility(View.VISIBLE);
				}else{
					shop.findViewById(R.id.txt_attr).setVisibility(View.GONE);
				}
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				goodsLayout.addView(shop, params);
			}
			// calculate runs after the rows are built because it sums the same goods list.
			calculate();
			goodspricetv.setText("￥"+String.format("%.2f", totalprice));
		}else if(where.equals("buynow")){
			// Single item passed in the "goods" extra; its row gets a 10 px top margin, which cart
			// rows do not.
			good=(Goods)getIntent().getSerializableExtra("goods");
			View shop=inflater.inflate(R.layout.submit_list_item, null);
			ImageView pic=(ImageView)shop.findViewById(R.id.pic);
			if(!good.getPic().equals("./images/no-picture.gif")){
				imageLoader.DisplayImage("http://www.pharmacy.example/"+good.getPic(), pic,150,150,"-1");
			}
			TextView name=(TextView)shop.findViewById(R.id.name);
			name.setText(good.getName());
			TextView price=(TextView)shop.findViewById(R.id.price);
			price.setText("单价：￥"+String.format("%.2f", good.getShop_price()));
			TextView pieces=(TextView)shop.findViewById(R.id.pieces);
			pieces.setText(good.getPieces()+"");
			TextView little=(TextView)shop.findViewById(R.id.little);
			little.setText("￥"+String.format("%.2f", good.getShop_price()*good.getPieces()));
			if(StringUtil.isNotEmpty( good.getGoods_attr() )){
				TextView txt_attr=(TextView)shop.findViewById(R.id.txt_attr);
				txt_attr.setText(good.getGoods_attr());
				shop.findViewById(R.id.txt_attr).setVisibility(View.VISIBLE);
			}else{
				shop.findViewById(R.id.txt_attr).setVisibility(View.GONE);
			}
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin=10;
			goodsLayout.addView(shop, params);
			// The total is set directly as price times pieces, for example 8.0 times 2 gives
			// ￥16.00.
			totalprice=good.getShop_price()*good.getPieces();
			goodspricetv.setText("￥"+String.format("%.2f",totalprice));
		}
	}
	
	private void setListener(){
		payRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each pay button sets payType, later passed to PayOrderActivity as "paytype", and
				// the Order's pay code; alipayRb and alipaywapRb share order code 5 and differ
				// only in payType 1 versus 2.
				if(checkedId==daofuRb.getId()){
					payType=0;
					order.setPayType(3);
				}else if(checkedId==alipayRb.getId()){
					payType=1;
					order.setPayType(5);
				}else if(checkedId==alipaywapRb.getId()){
					payType=2;
					order.setPayType(5);
				}
			}
		});
		
		shipRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// ytRb is the only shipping choice handled, so shipType becomes 1 and the go check
				// passes only after it is checked.
				if(checkedId==ytRb.getId()){
					shipType=1;
					order.setShipType(34);		//圆通快递
				}
			}
		});
		
		addressLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With no stored addresses this opens EditAddressActivity in "add" mode, otherwise
				// AddressActivity preselecting defint; both use request code 1, which
				// onActivityResult handles only with result code 1.
				if(addressList.size()==0){
					Intent intent=new Intent(SubmitOrderActivity.this,EditAddressActivity.class);
					intent.putExtra("where", "add");
					intent.putExtra("form", 1);
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.slide_in_left, R.anim.null_anim);
				}else{
					Intent intent=new Intent(SubmitOrderActivity.this,AddressActivity.class);
					intent.putExtra("form", 1);
					intent.putExtra("selectint", defint);
					startActivityForResult(intent, 1);
					overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
				}
				
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,R.anim.slide_out_left);
			}
		});
		
		
		go.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Phone visibility marks whether a real address is loaded, because setView and
				// onActivityResult both hide it when the address id is -1.
				if(phone.getVisibility() == View.GONE){
					Toast.makeText(SubmitOrderActivity.this, "请配置您的收货地址",Toast.LENGTH_SHORT).show();
				}
				else if(address.getPhone().equals("")){
					Toast.makeText(SubmitOrderActivity.this, "请修改您地址中的电话信息",Toast.LENGTH_SHORT).show();
				}else if(payType!=0&&payType!=1&&payType!=2){
					Toast.makeText(SubmitOrderActivity.this, "请选择您需要的支付方式",Toast.LENGTH_SHORT).show();
				}else if(shipType!=0&&shipType!=1&&shipType!=2&&shipType!=3){
					Toast.makeText(SubmitOrderActivity.this, "请选择您需要的配送方式",Toast.LENGTH_SHORT).show();
				}else{
					if(kzjDialog==null){	
						kzjDialog=new KzjDialog(SubmitOrderActivity.this, R.layout.kzj_dialog);				
						kzjDialog.setCanceledOnTouchOutside(false);
					}
					kzjDialog.show();
					TextView titletv=(TextView)kzjDialog.findViewById(R.id.titletv);
					titletv.setText("正在提交订单");
					
					// Order fields are filled on the main thread before the worker starts, with
					// goods taken from good or the cart depending on where.
					order.setAddressId(address.getId());
					if(where.equals("buynow")){
						order.setGoods(good);
					}else{
						order.setGoods(shoppingCar);
					}
					
					new Thread(new Runnable(){

						@Override
						public void run() {
							// The request sends act=done and data built by Order.makejson from the
							// same goods source and address.
							Map<String, String> params = new HashMap<String, String>();
							params.put("act", "done");
							if(where.equals("buynow")){
								params.put("data",order.makejson(good, address));
							}else{
								params.put("data",order.makejson(shoppingCar, address));
							}
							Logger.getLogger().i("SubmitOrderActivity", "" + params);
							result=null;
							try {
								
								// When the connection throws, result stays null.
								result=NetUtil.doConn("https://www.pharmacy.example/plugins/zywx/rpc/flow.php?", params);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if(result==null){
								handler.sendEmptyMessage(51);
							}else{
								Logger.getLogger().i("mn", result);
								try {
									JSONObject jo=new JSONObject(result);
									// A reply without "status", or one that is not JSON, is reported
									// as 51, the same as a network failure.
									int status=51;
									if(!jo.isNull("status")){
										status=jo.getInt("status");
										}
									// Any status value is forwarded; the Handler treats 0 as
									// success, 3 and 6 as specific refusals, and everything else
									// as a connection error.
									handler.sendEmptyMessage(status);
									} catch (JSONException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(51);
								}
							
							}
						}
						
					}).start();
				}
				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean handled=false;
		// Back finishes with the same slide-out animation as the top-left button and consumes the
		// event; other keys get the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(0,R.anim.slide_out_left);
			handled=true;
		}else{
			handled=super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 with result 1 reloads; the list is refreshed so the next tap on
		// addressLayout picks the right screen, and defint falls back to 0 when the "selectint"
		// extra is absent.
		if(requestCode==1&&resultCode==1){
			Logger.getLogger().i("SubmitOrderActivity", "data="+data);
			addressList=DBUtil.getAddress(SubmitOrderActivity.this,kzjInfo.getInt("userId",-1));
			defint=data.getIntExtra("selectint", 0);
			address=DBUtil.getAddress(SubmitOrderActivity.this,kzjInfo.getInt("userId",-1),defint);
			if(address.getId()==-1){
				name.setText("点击这里配置您的地址吧！");
				name.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				addresstv.setVisibility(View.GONE);
				phone.setVisibility(View.GONE);
			}else{
				// Clears the underline left by the prompt state before a real address is shown.
				name.getPaint().setFlags(0);
				name.setText("收货人："+address.getName());
				addresstv.setText("地址："+address.getProvinceName()+address.getCityName()+address.getDistrictName()+address.getAddress());
				phone.setText("电话："+address.getPhone());
				addresstv.setVisibility(View.VISIBLE);
				phone.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Sums shop_price times pieces over goods, resetting to 0 first so repeat calls do not add up;
	 * for example 2 x 10.00 plus 1 x 5.50 gives 25.50, and an empty list gives 0.
	 */
	private void calculate(){
		totalprice=0;
		for(int i=0;i<goods.size();i++){
			totalprice=goods.get(i).getShop_price()*goods.get(i).getPieces()+totalprice;
		}
	}
	
	/**
	 * Built on the main thread, so handleMessage runs on the UI thread and may touch views and the
	 * dialog on behalf of the worker.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Logger.getLogger().i("SubmitOrderActivity", "msg.what："+msg.what);
			switch(msg.what){
			case 0:
				try {
					JSONObject jo=new JSONObject(result);
					// Each reply field has a default when null: order_id -1, status 1, pack 0,
					// order_number and add_time empty, money fields "0.00"; a JSONException skips
					// the remaining fields, yet the order is still saved and payment opened.
					order.setOrderId(Integer.valueOf(jo.isNull("order_id")?"-1":jo.getString("order_id")));
					order.setOrderNo(jo.isNull("order_number")?"":jo.getString("order_number"));
					order.setTime(jo.isNull("add_time")?"":jo.getString("add_time"));
					order.setTotal(jo.isNull("total")?"0.00":jo.getString("total"));
					order.setStatus(Integer.valueOf(jo.isNull("status")?"1":jo.getString("status")));
					order.setDiscount(jo.isNull("discount")?"0.00":jo.getString("discount"));
					order.setGoodsPrice(jo.isNull("goods_price")?"0.00":jo.getString("goods_price"));
					order.setPack(Integer.valueOf(jo.isNull("pack")?"0":jo.getString("pack")));
					order.setShipfee(jo.isNull("shipping")?"0.00":jo.getString("shipping"));
				} catch (JSONException e) {
					e.printStackTrace();
				}			
				// Saves the order under the stored userId, opens PayOrderActivity with the pay
				// choice and the order, then closes this screen so back does not return here.
				DBUtil.addOrder(SubmitOrderActivity.this, kzjInfo.getInt("userId",-1), order);
				Intent intent=new Intent();
				intent.setClass(SubmitOrderActivity.this, PayOrderActivity.class);
				intent.putExtra("paytype", payType);
				intent.putExtra("order", order);
				startActivity(intent);
				kzjDialog.dismiss();
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.null_anim);
				break;
			case 3:
				kzjDialog.dismiss();
				Toast.makeText(SubmitOrderActivity.this, "请检查您的地址信息",Toast.LENGTH_SHORT).show();
				break;
			case 6:
				kzjDialog.dismiss();
				Toast.makeText(SubmitOrderActivity.this, "内部系统技术正在升级调整，暂时购买不了药品，请点击咨询",Toast.LENGTH_SHORT).show();
				break;
			case 51:
				kzjDialog.dismiss();
				Toast.makeText(SubmitOrderActivity.this, "连接错误，请检查网络后重试",Toast.LENGTH_SHORT).show();
				break;
			default:
				kzjDialog.dismiss();
				Toast.makeText(SubmitOrderActivity.this, "连接错误，请检查网络后重试",Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);	
		}	
	};
	
	/**
	 * Turns a dialog cancel into a back key press on the given Activity; for this Activity that
	 * finishes it with the slide-out animation, and the null event is not read on that path.
	 */
	public static class AlixOnCancelListener implements
	DialogInterface.OnCancelListener {
		Activity mcontext;
		
		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}
	
	/**
	 * Dismisses and clears mProgress only when it is set, so calling it twice does nothing; any
	 * exception from dismiss is printed and swallowed.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
