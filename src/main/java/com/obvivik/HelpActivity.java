/*
 * Shows four guide images in a swipeable pager and, from the last page, records the installed
 * version and moves on to MainActivity. getView inflates one image view per drawable into
 * helpView. ViewPagerAdapter serves these same view objects by position. The page listener shows
 * the start button only on the last page. Its click stores the version name under "versionname" in
 * the kzj_info preferences, commits it, starts MainActivity and finishes this screen.
 */
package com.obvivik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends Activity{
	private ViewPager vp;
	private Button start;
	private SharedPreferences.Editor editor;
	private SharedPreferences kzjInfo;
	/**
	 * One prebuilt page per entry of helppic, indexed by pager position; the adapter reuses these
	 * objects rather than inflating new ones.
	 */
	private List<View> helpView = new ArrayList<View>();
	private int[] helppic = {
			R.drawable.guide1,
			R.drawable.guide2,
			R.drawable.guide3,
			R.drawable.guide4
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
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
		kzjInfo = this.getSharedPreferences("kzj_info", Context.MODE_PRIVATE);
		editor = kzjInfo.edit();
		vp = (ViewPager) findViewById(R.id.help_viewpager);
		start = (Button) findViewById(R.id.start_btn);
		LayoutInflater inflater = this.getLayoutInflater();
		for(int i=0;i<helppic.length;i++){
			// The cast that follows requires the root of help_item to be an ImageView.
			View view = inflater.inflate(R.layout.help_item, null);
			((ImageView)view).setImageResource(helppic[i]);
			helpView.add(view);
		}
		ViewPagerAdapter vpa = new ViewPagerAdapter();
		vp.setAdapter(vpa);		
	}
	class ViewPagerAdapter extends PagerAdapter{  
		  
    	public ViewPagerAdapter() {  
  
    	}  

    	@Override  
    	public void destroyItem(ViewGroup container, int position, Object object) {  
    		// Removes the same view object that instantiateItem added, so it can be attached again
    		// when the page returns.
    		container.removeView(helpView.get(position));  
    	}  

    	@Override  
    	public Object instantiateItem(ViewGroup container, int position) {  
    		container.addView(helpView.get(position), 0);  
    		// The page view itself is the key object, which is why isViewFromObject compares by
    		// identity.
    		return helpView.get(position);  
    	}  	
    	

    	@Override  
    	public int getCount() {  
    		return helpView.size();  
    	}  
  
    	@Override  
    	public boolean isViewFromObject(View arg0, Object arg1) {  
    		return arg0 == arg1;  
    	}  
    }  
	

	private void setView(){
		
	}
	private void setListener(){
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			public void onPageScrollStateChanged(int arg0) {				
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {				
			}

			// The start button shows only on the last page
			public void onPageSelected(int arg0) {
				// With four images the last index is 3, so the button shows only on the fourth
				// page.
				if(arg0==helppic.length-1){
					start.setVisibility(View.VISIBLE);
				}else{
					start.setVisibility(View.GONE);
				}
				
			}
			
		});
		start.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String versionname ="";
				try {
					// If the package lookup fails, the exception is swallowed and an empty version
					// name is stored.
					PackageInfo pi=HelpActivity.this.getPackageManager().getPackageInfo("com.obvivik", 0);
					versionname = pi.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					
				}				
				editor.putString("versionname", versionname);
				// commit writes synchronously, so the value is saved before MainActivity starts.
				editor.commit();
				Intent intent = new Intent(HelpActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	

}
