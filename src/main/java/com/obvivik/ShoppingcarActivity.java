/*
 * Shows the contents of the shared ShoppingCar singleton as a list with a running total, switching
 * between a filled layout and an empty layout. onCreate binds views in getView, fills them in
 * setView and then wires listeners in setListener. setView re-reads the cart's list every time it
 * runs, which is how a removal from the long-press dialog reaches the screen. The order button
 * sends the user to order submission when the stored login flag is set, or to the login screen
 * otherwise, and both carry a "where" value of "shoppingcar". The back button and the back key
 * both close the screen with a slide-out-left animation.
 */
package com.obvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvivik.adapter.ShoppinglistAdapter;
import com.obvivik.entity.Goods;
import com.obvivik.entity.ShoppingCar;
import com.obvivik.fragment.UserFragment;
import com.obvivik.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingcarActivity extends Activity {
	/**
	 * Replaced in setView by the cart's own list, so the adapter, calculate and the long-press
	 * handler all index that same list.
	 */
	private List<Goods> goods=new ArrayList<Goods>();
	private ShoppinglistAdapter shoppinglistAdapter;
	private ListView shoplist;
	/**
	 * Reset to zero and re-summed by calculate each time setView finds items.
	 */
	private float totalprice;
	private Button order,shop;
	private TextView totalpricetv;
	private final int requestCode=1;
	private ShoppingCar shoppingCar=null;
	private SharedPreferences.Editor editor;
	private SharedPreferences kzjInfo;
	private TextView title;
	private ImageButton back;
	private RelativeLayout have,none;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_activity);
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
	/**
	 * Must run before setView and setListener, because both dereference the fields assigned here;
	 * it also opens the "kzj_info" preferences whose "isLogin" flag the order button reads.
	 */
	private void getView(){
		kzjInfo=this.getSharedPreferences("kzj_info", MODE_PRIVATE);
		shoppingCar=ShoppingCar.getInstance();
		order=(Button)findViewById(R.id.order);
		shop=(Button)findViewById(R.id.shop);
		shoplist=(ListView)findViewById(R.id.shoplist);
		totalpricetv=(TextView)findViewById(R.id.totalprice);
		title=(TextView)findViewById(R.id.title);
		back=(ImageButton)findViewById(R.id.topleft);
		have=(RelativeLayout)findViewById(R.id.have);
		none=(RelativeLayout)findViewById(R.id.none);		
		title.setText("购物车");
		back.setImageResource(R.drawable.ic_back_top);
		((ImageButton)findViewById(R.id.home)).setVisibility(View.INVISIBLE);
				
		
	}
	/**
	 * With items, this hides the empty layout, recomputes the total and attaches a new adapter
	 * over the current list. With none, it only swaps the layouts, leaving the old adapter and
	 * total text inside the hidden layout.
	 */
	public void setView(){
		goods=shoppingCar.getGoodslist();
		if(goods.size()>0){
		none.setVisibility(View.GONE);
		have.setVisibility(View.VISIBLE);
		calculate();
		shoppinglistAdapter=new ShoppinglistAdapter(this,goods);
		shoplist.setAdapter(shoppinglistAdapter);
		// Rounds to two decimals, so a total of 12.5 shows as 12.50.
		totalpricetv.setText("合计金额：￥"+String.format("%.2f", totalprice));
		}else{
			have.setVisibility(View.GONE);
			none.setVisibility(View.VISIBLE);
			
		}
	}
	private void setListener(){
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ShoppingcarActivity.this.finish();
				ShoppingcarActivity.this.overridePendingTransition(0 ,R.anim.slide_out_left);  
			}
			
		});
		shop.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Raises the static UserFragment.jump flag before closing the same way the back
				// button does.
				UserFragment.jump=true;
				ShoppingcarActivity.this.finish();
				ShoppingcarActivity.this.overridePendingTransition(0 ,R.anim.slide_out_left);  
			}
			
		});
		order.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A missing key defaults to false, so a user who has never logged in is routed to
				// LoginActivity.
				if(kzjInfo.getBoolean("isLogin", false)){
					Map<String,String> attr=new HashMap<String, String>();
					attr.put("where", "shoppingcar");
					Util.changeActivity(ShoppingcarActivity.this,SubmitOrderActivity.class,attr);
					ShoppingcarActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.null_anim);  
				}else{
					Intent intent=new Intent();
					intent.setClass(ShoppingcarActivity.this,LoginActivity.class);
					intent.putExtra("where", "shoppingcar");
					ShoppingcarActivity.this.startActivity(intent);
					ShoppingcarActivity.this.overridePendingTransition(R.anim.slide_in_left,R.anim.null_anim);
				}
			}
			
		});
		shoplist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
		

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) { 
				new AlertDialog.Builder(ShoppingcarActivity.this) .setTitle("商品选项")
				.setItems(new String[] {"查看药品详情","移出购物车"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							Map<String,String> attr=new HashMap<String, String>();
							attr.put("where", "shoppingcar");
							attr.put("id", goods.get(position).getId());
							Util.changeActivity(ShoppingcarActivity.this,DetailActivity.class,attr);
							ShoppingcarActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.null_anim);
						}if(which==1){
							// Removes by list position through the cart, then setView rebuilds the
							// adapter and total, switching to the empty layout if that was the
							// last item.
							shoppingCar.removeGood(position);
							setView();
						}
				}}).show();
				// Returns false, so the long click is reported as not consumed.
				return false;
			}
			
		});
		
	}
	/**
	 * Sums shop price times pieces over the list; for two pieces at 9.90 and one at 5.00 it gives
	 * 24.80, accumulated in float.
	 */
	private void calculate(){
		totalprice=0f;
		for(int i=0;i<goods.size();i++){
			float shop_price=goods.get(i).getShop_price();
			totalprice+=shop_price*goods.get(i).getPieces();
			
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the back button and returns true so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.slide_out_left);
		return true;
		}
        return super.onKeyDown(keyCode, event);
	 }
}
