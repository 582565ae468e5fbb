/*
 * Shows diseases grouped in an expandable list and opens a search for the one tapped. getView
 * reads illness.json through JsonUtil. Each entry of list becomes a Desease named by its title,
 * with one child per content name, and the adapter is created over that list. setView attaches the
 * adapter and setListener wires child clicks and the back button. A child click looks up the name
 * by groupPosition and childPosition in the same list the adapter shows and passes it to
 * ResultActivity.
 */
package com.obvivik;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvivik.adapter.DeseaselistAdapter;
import com.obvivik.entity.Desease;
import com.obvivik.util.JsonUtil;
import com.obvivik.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：疾病找药
 */
public class DeseaseActivity extends Activity {
	
	private TextView title;
	private ImageButton back;
	private ExpandableListView deseaselist;
	
	private DeseaselistAdapter deseaselistAdapter;
	/**
	 * Filled once in getView and shared by the adapter and the click handler, so both see the same
	 * order.
	 */
	private List<Desease> desease = new ArrayList<Desease>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.desease_activity);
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
	
	private void getView(){
		try {
			// If parsing fails partway, groups added before the failure stay and the rest are
			// skipped. Each Desease is added only after all of its children are read, so a
			// half-read group is dropped.
			JSONObject jo = JsonUtil.getJsonObject(this,"illness.json");
			JSONArray ja = jo.getJSONArray("list");
			for(int i=0;i<ja.length();i++){
				Desease de = new Desease();
				de.setName(ja.getJSONObject(i).getString("title"));
				for(int j=0;j<ja.getJSONObject(i).getJSONArray("content").length();j++){
					// addMinisort is called once for each content entry, in file order. That order
					// lines up with childPosition in the click handler.
					de.addMinisort(ja.getJSONObject(i).getJSONArray("content").getJSONObject(j).getString("name"));
				}
				desease.add(de);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		deseaselistAdapter = new DeseaselistAdapter(this, desease);
		deseaselist = (ExpandableListView)findViewById(R.id.deseaselist);
		title = (TextView)findViewById(R.id.title);
		back = (ImageButton)findViewById(R.id.topleft);
		ImageButton home = (ImageButton)findViewById(R.id.home);
		// INVISIBLE hides the home button but keeps its space in the title bar.
		home.setVisibility(View.INVISIBLE);
	}
	
	private void setView(){
		title.setText("疾病找药");
		back.setImageResource(R.drawable.ic_back_top);
		deseaselist.setAdapter(deseaselistAdapter);
	}

	private void setListener(){
		deseaselist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Map<String, String> attr = new HashMap<String, String>();
				// The clicked name is sent as both title and word, with where set to search.
				attr.put("title", desease.get(groupPosition).getMinisort().get(childPosition));
				attr.put("word", desease.get(groupPosition).getMinisort().get(childPosition));
				attr.put("where", "search");
				Util.changeActivity(DeseaseActivity.this, ResultActivity.class, attr);
				overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
				// Returning false reports the click as not consumed.
				return false;
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeseaseActivity.this.finish();
				DeseaseActivity.this.overridePendingTransition(0,R.anim.slide_out_left);
			}
		});
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean isHandle = false;
    	// The back key slides out to the left, like the title-bar back button, and other keys get
    	// the default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		finish();
    		overridePendingTransition(0,R.anim.slide_out_left);
            isHandle = true;
        }else{
        	isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;    
	}
}
