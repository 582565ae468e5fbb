/*
 * Shows a paged list of goods fetched either for a category id or for a search word, picks the
 * mode from the "where" intent extra, and lets the user sort by price, load further pages and open
 * an item's details. onCreate wires views and listeners, then getData starts a worker thread that
 * stores the raw response in result and posts a message code. The handler parses result on the
 * main thread and binds the adapter. getMore follows the same path after page is advanced, and its
 * handler cases append to goods instead of replacing it.
 */
package com.obvivik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.adapter.ResultlistAdapter;
import com.obvivik.entity.Goods;
import com.obvivik.util.JsonToEntity;
import com.obvivik.util.NetUtil;
import com.obvivik.util.NetworkCheckUtil;
import com.obvivik.util.Util;
import com.obvivik.view.KzjAnimationDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultActivity extends Activity{

	private ListView resultlist;
	private ImageButton home;
	private ImageButton topleft;
	private TextView title;
	private LinearLayout loadlayout;
	private TextView loadtv;
	private ProgressBar loadpb;
	/**
	 * Values of where. After a successful first load, category mode posts message code 2 (the
	 * value of SEARCH) and search mode posts 1; both handler cases do the same work.
	 */
	private final int SORT=1;
	private final int SEARCH=2;
	/**
	 * Backing list of the adapter: replaced on the first load, appended to by load-more, and
	 * reordered in place by the sort buttons.
	 */
	private List<Goods> goods=new ArrayList<Goods>();
	private List<Goods> commongoods=new ArrayList<Goods>();
	/**
	 * Raw response of the latest request, written on a worker thread and parsed by the handler;
	 * null marks a failed request.
	 */
	private String result;
	private ResultlistAdapter resultlistAdapter;
	
	private View footerView;			//加载更多布局
	private Button more;				//加载更多按钮
	private LinearLayout moreLayout;  	//加载更多内容布局
	private LinearLayout loading;		//加载中
	private int page=1;					//当前页次
	private int where=-1;				//判断该Activity是从哪个Activity进入的
	private String word;
	private RelativeLayout include1;
	private KzjAnimationDialog kzjDialog=null;			//排序对话框
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated views use
		// it; the Holo-based style applies from API 11 on.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			setTheme(R.style.AppHoloStyled);
		else
			setTheme(R.style.AppStyled);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_activity);
		getView();
		setView();
		setListener();
		// Without a network no request starts; the load layout stays visible with a tap-to-refresh
		// hint that its click listener handles.
		if(!NetworkCheckUtil.check(this)){
			loadpb.setVisibility(View.GONE);
			loadtv.setText("网络不给力哦，设置下您的网络吧，\n点我可以刷新！");
		}
		else
			getData();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen to the Umeng analytics agent; paired with the call in onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * The intent must carry a "where" extra. Any value other than "sort" or "search" leaves where
	 * at -1, so getData and getMore start no request. The footer is added here, before any adapter
	 * is set, and the list stays invisible until the first page arrives.
	 */
	private void getView(){
		if(getIntent().getStringExtra("where").equals("sort"))
			where=SORT;
		else if(getIntent().getStringExtra("where").equals("search")){
			where=SEARCH;
			this.word=getIntent().getStringExtra("word");
		}
		resultlist=(ListView)this.findViewById(R.id.resultlist);
		home=(ImageButton)this.findViewById(R.id.home);
		topleft=(ImageButton)this.findViewById(R.id.topleft);
		title=(TextView)this.findViewById(R.id.title);
		loadtv=(TextView)findViewById(R.id.loadtv);
		loadpb=(ProgressBar)findViewById(R.id.loadpb);
		footerView=getLayoutInflater().inflate(R.layout.footview, null);
		more=(Button)footerView.findViewById(R.id.btn_more);
		moreLayout=(LinearLayout) footerView.findViewById(R.id.more);
		loading=(LinearLayout) footerView.findViewById(R.id.loading);
		loadlayout=(LinearLayout)findViewById(R.id.loadlayout);
		resultlist.addFooterView(footerView);
		resultlist.setVisibility(View.INVISIBLE);
		include1=(RelativeLayout)findViewById(R.id.include1);
	}
	private void setView(){
		title.setText(getIntent().getStringExtra("title"));
		home.setImageResource(R.drawable.ic_sort_top);
		topleft.setImageResource(R.drawable.ic_back_top);
		topleft.setVisibility(View.VISIBLE);
		home.setVisibility(View.VISIBLE);
	}
	private void setListener(){
		loadlayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The label doubles as a busy flag: while it shows the loading text, taps are
				// ignored, so only one retry is scheduled. Message 3 re-checks the network after
				// one second.
				if(!loadtv.getText().toString().trim().equals("加载中...")){
					loadpb.setVisibility(View.VISIBLE);
					loadtv.setText("加载中...");
					handler.sendEmptyMessageDelayed(3, 1000);
				}
			}
		});//重新加载
		more.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(!NetworkCheckUtil.check(ResultActivity.this))
					Toast.makeText(ResultActivity.this, "网络不给力哦，设置下您的网络吧！", Toast.LENGTH_SHORT).show();
				else{
					// The button is swapped for the spinner and page is advanced before the
					// request; the worker thread rolls page back if the request fails.
					moreLayout.setVisibility(View.INVISIBLE);
					loading.setVisibility(View.VISIBLE);
					page++;
					getMore();
				}
			}
		});//加载更多
		topleft.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ResultActivity.this.finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});//返回
		home.setOnClickListener(new OnClickListener(){		//排序功能！
			@Override
			public void onClick(View arg0) {
				// A new dialog is built on each tap and sized from the screen dimensions and the
				// current height of include1.
				kzjDialog=new KzjAnimationDialog(ResultActivity.this);
				DisplayMetrics dm = new DisplayMetrics();  
			    dm=getResources().getDisplayMetrics();  
			    int screenWidth = dm.widthPixels;  
			    int screenHeight = dm.heightPixels;  
			    kzjDialog.showDialog(R.layout.kzj_sort ,screenWidth, screenHeight, include1.getHeight());
			    kzjDialog.findViewById(R.id.button1).setOnClickListener(
	    				new android.view.View.OnClickListener() {
	    					@Override
	    					public void onClick(View arg0) {
	    						// Sorts goods in place by shop price, highest first: prices 5, 12,
	    						// 8 become 12, 8, 5. Equal prices compare as 0 and keep their
	    						// order, since Collections.sort is stable. Message 4 then rebinds
	    						// the list.
	    						commongoods=goods;
	    						Collections.sort(goods, new Comparator<Goods>(){
									@Override
									public int compare(Goods arg0, Goods arg1) 
									{	
										if(arg0.getShop_price()>arg1.getShop_price())
											return -1;
										return arg0.getShop_price()<arg1.getShop_price() ? 1 : 0;
									}});
	    						handler.sendEmptyMessage(4);
	    						kzjDialog.dismiss();
	    					}});
			    kzjDialog.findViewById(R.id.button2).setOnClickListener(
    				new android.view.View.OnClickListener() {
    					@Override
    					public void onClick(View arg0) {
    						// Same as button1 but lowest first: prices 5, 12, 8 become 5, 8, 12.
    						commongoods=goods;
    						Collections.sort(goods, new Comparator<Goods>(){
								@Override
								public int compare(Goods arg0, Goods arg1) 
								{	
									if(arg0.getShop_price()>arg1.getShop_price())
										return 1;
									return arg0.getShop_price()<arg1.getShop_price() ? -1 : 0;
								}});
    						handler.sendEmptyMessage(4);
    						kzjDialog.dismiss();
    					}});
			}
		});
		resultlist.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The footer row, below the last goods, opens nothing.
				if(arg2>=goods.size())
					return;
				// Opens DetailActivity with the tapped item's id and "result" as its origin.
				Map<String,String> attr=new HashMap<String,String>();
				attr.put("where", "result");
				attr.put("id", goods.get(arg2).getId());
				Util.changeActivity(ResultActivity.this, DetailActivity.class, attr);
				overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
			}});
	}
	/**
	 * Runs the first-page request for the current mode on a new thread, since network calls cannot
	 * run on the main thread. The outcome reaches handler as a message code, with 51 meaning
	 * failure.
	 */
	private void getData(){
		switch(where){
		case SORT:
			new Thread(new Runnable(){
				@Override
				public void run() {
					final String url="http://www.shop.example/plugins/zywx/rpc/category.php?";
					Map<String,String> attr=new HashMap<String,String>();
					attr.put("act", "search");
					// Category mode sends the category id from the intent; search mode sends word
					// instead.
					attr.put("id", getIntent().getStringExtra("id"));
					attr.put("page", ""+page);
					try {
						result=NetUtil.doConn(url, attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// getData does not reset result, so a failed request reports 51 only while
					// result is still null, as it is before any successful load.
					if(result==null)
						handler.sendEmptyMessage(51);
					else
						handler.sendEmptyMessage(SEARCH);
				}}).start();
			break;
		case SEARCH:
			new Thread(new Runnable(){
				@Override
				public void run() {
					final String url="http://www.shop.example/plugins/zywx/rpc/category.php?";
					Map<String,String> attr=new HashMap<String,String>();
					attr.put("act", "search");
					attr.put("page", ""+page);
					attr.put("search", word);
					try {
						result=NetUtil.doConn(url,attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(result==null)
						handler.sendEmptyMessage(51);
					else
						handler.sendEmptyMessage(1);
				}}).start();
			break;
		default:
			;
		}
	}
	/**
	 * Fetches the page number that the more button has already incremented, with the same
	 * parameters as getData. result is cleared first so that a failed request cannot reuse the
	 * previous response.
	 */
	private void getMore(){
		switch(where){
		case SORT:
			new Thread(new Runnable(){
				@Override
				public void run() {
					final String url="http://www.shop.example/plugins/zywx/rpc/category.php?";
					Map<String,String> attr=new HashMap<String,String>();
					attr.put("act", "search");
					attr.put("id", getIntent().getStringExtra("id"));
					attr.put("page", ""+page);
					result=null;
					try {
						result=NetUtil.doConn(url, attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Rolls page back so the next tap asks for the same page: if page 2 fails,
					// page returns to 1 and the next tap requests 2 again.
					if(result==null){
						page--;
						handler.sendEmptyMessage(61);
					}
					else
						handler.sendEmptyMessage(22);
				}}).start();
			break;
		case SEARCH:
			new Thread(new Runnable(){
				@Override
				public void run() {
					final String url="http://www.shop.example/plugins/zywx/rpc/category.php?";
					Map<String,String> attr=new HashMap<String,String>();
					attr.put("act", "search");
					attr.put("page", ""+page);
					attr.put("search", word);
					result=null;
					try {
						result=NetUtil.doConn(url,attr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(result==null){
						page--;
						handler.sendEmptyMessage(61);
					}
					else
						handler.sendEmptyMessage(11);
				}}).start();
			break;
		default:
			;
		}
	}
	/**
	 * Runs on the main thread, the only place where views are changed. Codes 1 and 2 handle a
	 * first page, 11 and 22 an appended page, 3 a retry, 4 a re-sort, and 51 and 61 failures.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// A page of fewer than 10 items is taken as the last one, so the footer is hidden. An
			// empty first page shows a toast and finishes the activity.
			case 1:
				goods=JsonToEntity.Json2Goods2(result);
				if(goods.size()==0){
					Toast.makeText(ResultActivity.this, "该类药品暂无数据，可到主页查看更多药品信息！", Toast.LENGTH_SHORT).show();
					footerView.setVisibility(View.GONE);
					finish();
				}
				else if(goods.size()<10){
					footerView.setVisibility(View.GONE);
				}
				else
					footerView.setVisibility(View.VISIBLE);
				// A new adapter is bound to the freshly parsed list, then the loading layout is
				// swapped for the list.
				resultlistAdapter=new ResultlistAdapter(ResultActivity.this, goods);
				resultlist.setAdapter(resultlistAdapter);
				resultlistAdapter.notifyDataSetChanged();
				loadlayout.setVisibility(View.GONE);
				resultlist.setVisibility(View.VISIBLE);
				break;
			case 2:
				goods=JsonToEntity.Json2Goods2(result);
				if(goods.size()==0){
					Toast.makeText(ResultActivity.this, "该类药品暂无数据，可到主页查看更多药品信息！", Toast.LENGTH_SHORT).show();
					footerView.setVisibility(View.GONE);
					finish();
				}
				else if(goods.size()<10){
					footerView.setVisibility(View.GONE);
				}
				else
					footerView.setVisibility(View.VISIBLE);
				resultlistAdapter=new ResultlistAdapter(ResultActivity.this, goods);
				resultlist.setAdapter(resultlistAdapter);
				resultlistAdapter.notifyDataSetChanged();
				loadlayout.setVisibility(View.GONE);
				resultlist.setVisibility(View.VISIBLE);
				break;
			case 3:
				if(!NetworkCheckUtil.check(ResultActivity.this)){
					loadpb.setVisibility(View.GONE);
					loadtv.setText("网络不给力哦，设置下您的网络吧，\n点我可以刷新！");
				}
				else
					getData();
				break;
			case 4:
				// goods was sorted in place, so binding a new adapter redraws the list in the new
				// order.
				resultlistAdapter=new ResultlistAdapter(ResultActivity.this, goods);
				resultlist.setAdapter(resultlistAdapter);
				resultlistAdapter.notifyDataSetChanged();
				break;
			case 11:
				// Appends the new page to goods, the list the adapter already holds, so
				// notifyDataSetChanged is enough. A short page hides the footer for good;
				// otherwise the more button comes back.
				List<Goods> goods2=JsonToEntity.Json2Goods2(result);
				for(int i=0;i<goods2.size();i++)
					goods.add(goods2.get(i));
				if(goods2.size()<10)
					footerView.setVisibility(View.GONE);
				else{
					moreLayout.setVisibility(View.VISIBLE);
					loading.setVisibility(View.INVISIBLE);
				}
				resultlistAdapter.notifyDataSetChanged();
				break;
			case 22:
				List<Goods> goods3=JsonToEntity.Json2Goods2(result);
				for(int i=0;i<goods3.size();i++)
					goods.add(goods3.get(i));
				if(goods3.size()<10)
					footerView.setVisibility(View.GONE);
				else{
					moreLayout.setVisibility(View.VISIBLE);
					loading.setVisibility(View.INVISIBLE);
				}
				resultlistAdapter.notifyDataSetChanged();
				break;
			// First-page failure: the loading layout stays visible, and its click listener
			// schedules a retry.
			case 51:
				loadpb.setVisibility(View.GONE);
				loadtv.setText("呃，加载药品失败了，点我刷新一下吧！");
				break;
			case 61:
				// page was already rolled back on the worker thread, so only the button is
				// restored here.
				moreLayout.setVisibility(View.VISIBLE);
				loading.setVisibility(View.INVISIBLE);
				Toast.makeText(ResultActivity.this, "加载更多失败了，请重试！", Toast.LENGTH_SHORT).show();
				break;
			}
		}};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same slide-out animation as the top-left button.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
