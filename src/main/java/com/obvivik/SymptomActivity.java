/*
 * Shows a list of symptoms read from the symptom.json asset, with a side touch bar linked to the
 * list, and opens ResultActivity to search for the name of whichever symptom is tapped. onCreate
 * calls getView, setView and setListener in that order. getView parses the data, builds the
 * adapter and looks up the widgets. setView and setListener then use the fields getView assigned.
 * The top-left button and the hardware back key both finish the screen with the same slide-out
 * animation.
 */
package com.obvivik;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.adapter.SymptomAdapter;
import com.obvivik.entity.Symptom;
import com.obvivik.util.JsonUtil;
import com.obvivik.util.Util;
import com.obvivik.view.SideBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SymptomActivity extends Activity {
	
	/**
	 * Filled once in getView before the adapter is built; the item click handler reads the entry
	 * at the clicked position from this same list.
	 */
	private List<Symptom> symptom = new ArrayList<Symptom>();
	private ListView symptomlist;
	private SymptomAdapter symptomadapter;
	private ImageButton back;
	private TextView title;
	private SideBar sideBar;
	private TextView now;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.symptom_activity);     //设置当前的主界面
		
		getView();
		
		setView();
		
		setListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		 // Reports the screen to the Umeng analytics SDK; each onResume call here is matched by
		 // the MobclickAgent.onPause call below.
		 MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		 MobclickAgent.onPause(this);
	}
	
	private void getView() {
		JSONArray ja;
		try {
			// The asset's root object must hold a "list" array whose entries each carry first,
			// pinyin, name and id. A missing key throws JSONException, which ends the loop.
			// Entries parsed before it stay in the list, and the rest are dropped.
			ja = JsonUtil.getJsonObject(this, "symptom.json").getJSONArray("list");
			for(int i = 0;i<ja.length();i++){
				Symptom sym = new Symptom();
				sym.setFirst(ja.getJSONObject(i).getString("first"));
				sym.setPingyin(ja.getJSONObject(i).getString("pinyin"));
				sym.setName(ja.getJSONObject(i).getString("name"));
				sym.setId(ja.getJSONObject(i).getInt("id"));
				symptom.add(sym);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		symptomadapter = new SymptomAdapter(this, symptom);//构建症状适配器
		
		symptomlist = (ListView) findViewById(R.id.symptomlist);//获取症状列表
		
		sideBar = (SideBar)findViewById(R.id.sideBar);//设置右方触摸条
		 now = (TextView) findViewById(R.id.now);
		 
		 //设置顶部中间文字内容
		 title = (TextView)findViewById(R.id.title);
		
		
		//设置顶部导航栏左方的返回按钮
		back = (ImageButton)findViewById(R.id.topleft);
		
		//设置顶部导航栏右上角的主页按钮
		ImageButton homeBtn = (ImageButton)findViewById(R.id.home);
		// The home button stays in the layout but is hidden; INVISIBLE, unlike GONE, keeps its
		// space in the layout.
		homeBtn.setVisibility(View.INVISIBLE);
	}
	
	private void setView(){
		title.setText("症状找药");
		back.setImageResource(R.drawable.ic_back_top);// 设置图片
		symptomlist.setAdapter(symptomadapter);
		sideBar.setListView(symptomlist);
	}
	
	private void setListener(){
		back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				// 结束并退出当前的Activity
				SymptomActivity.this.finish();
		    	
		    	//转场动画
		    	SymptomActivity.this.overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
		
		this.symptomlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
    			//向搜索结果页面传递搜索内容
    			Map<String,String> attr=new HashMap<String,String>();
				// The trimmed name serves as both the result page title and the search word.
				// where=search marks a keyword search, as opposed to the "sort" source used by the
				// category grid.
				attr.put("title", symptom.get(position).getName().trim());//设置title
				attr.put("word", symptom.get(position).getName().trim());//设置搜索关键词
				attr.put("where", "search");//设置搜索来源
				
				Util.changeActivity(SymptomActivity.this,ResultActivity.class,attr);
				//转场动画
		    	SymptomActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
            }
        });
		
		sideBar.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Forwards the event to the side bar first, so the toast character read below
                // reflects this touch as SideBar computes it.
                sideBar.onTouchEvent(event);
                // Down and move show the bar's current character in the overlay label, and up
                // hides it. Other actions, such as cancel, leave the label as it is.
                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
                    char toast = sideBar.toast;
                    now.setText(Character.valueOf(toast).toString());
                    now.setVisibility(View.VISIBLE);
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    now.setVisibility(View.INVISIBLE);
                }

                return false;
            }
        });
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same exit animation as the top-left button, and returning
		// true skips the default back handling. Any other key falls through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// 结束并退出当前的Activity
	    	this.finish();					    	
	    	
	    	//转场动画
	    	SymptomActivity.this.overridePendingTransition(0, R.anim.slide_out_right);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
