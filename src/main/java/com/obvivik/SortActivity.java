/*
 * Lists the categories held in the static Util.sortList and opens MinisortActivity for the tapped
 * row. onCreate runs getView, which binds views and builds the adapter, then setView, which sets
 * the title and back icon and attaches the adapter, then setListener. The back button and the back
 * key both finish with a slide-out-right animation.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.adapter.SortlistAdapter;
import com.obvivik.util.Util;
import com.umeng.analytics.MobclickAgent;

public class SortActivity extends Activity {
	private TextView titletv;
	private ImageButton back;
	private SortlistAdapter sortlistAdapter;
	private ListView sortlv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sort_activity);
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
	private void getView(){
		titletv=(TextView)findViewById(R.id.title);
		back=(ImageButton)findViewById(R.id.topleft);
		((ImageButton)findViewById(R.id.home)).setVisibility(View.INVISIBLE);
		// The adapter wraps the static Util.sortList directly, so a row position is that list's
		// index.
		sortlistAdapter=new SortlistAdapter(SortActivity.this, Util.sortList);
		sortlv=(ListView)findViewById(R.id.sortlist);
	}
	private void setView(){
		titletv.setText("分类找药");
		back.setImageResource(R.drawable.ic_back_top);
		sortlv.setAdapter(sortlistAdapter);
	}
	private void setListener(){
		back.setOnClickListener(new View.OnClickListener(){
			

			@Override
			public void onClick(View v) {
				SortActivity.this.finish();
				SortActivity.this.overridePendingTransition(0,R.anim.slide_out_right);
			}
			
		});
		sortlv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i=new Intent();
				// Only the row index travels, under the "position" extra; no item data is put in
				// the intent.
				i.putExtra("position", position);
				i.setClass(SortActivity.this, MinisortActivity.class);
				SortActivity.this.startActivity(i);
			}
			
		});
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key after closing, so the default handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
