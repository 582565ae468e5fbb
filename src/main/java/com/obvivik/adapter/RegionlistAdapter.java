/*
 * Supplies list rows that each show one region's name. A row is inflated and filled the first time
 * its position is asked for, then kept in views and handed back on later calls; convertView is
 * never used.
 */
package com.obvivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvivik.R;
import com.obvivik.entity.Region;

import java.util.ArrayList;
import java.util.List;

public class RegionlistAdapter extends BaseAdapter {
	
	private Context context;
	private List<Region> regionlist;
	/**
	 * Indexed by position; slots for rows not built yet hold null.
	 */
	private List<View> views = new ArrayList<View>();
	
	public RegionlistAdapter(Context context,List<Region> regionlist)
	{
		this.context=context;
		this.regionlist=regionlist;
	}
	@Override
	public int getCount() {
		
		return regionlist.size();
	}

	@Override
	public Object getItem(int arg0) {
		
		// Returns the position itself, not the Region.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View positionView = null;
		// Views holds each built row at its position.
		if(views.size()>position)
		{
			positionView = views.get(position);
		}
		
		if(positionView == null){
			positionView =  LayoutInflater.from(context).inflate(R.layout.region_list_item, null);
			initViewData(positionView,position);
			// Pads with nulls so set works when positions arrive out of order: with size 2 and
			// position 4, three nulls are added, then index 4 gets the row.
			while(views.size()<=position)
			{
				views.add(null);
			}
			views.set(position,positionView);
		}
		return positionView;
	}
	private void initViewData(View positionView, int position) {
		
		TextView regionname=(TextView)positionView.findViewById(R.id.regionname);
		regionname.setText(regionlist.get(position).getName());
		
	}

}
