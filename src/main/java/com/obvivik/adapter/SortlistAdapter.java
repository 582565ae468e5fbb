/*
 * Builds category rows with an image, a name and a line joining up to four sub-category names. The
 * image bytes come from JsonUtil.getInputStream for the category's image name and are decoded to a
 * bitmap. Each row is built once and then kept in views at its position for later calls.
 */
package com.obvivik.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvivik.R;
import com.obvivik.entity.Sort;
import com.obvivik.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SortlistAdapter extends BaseAdapter {
	
	private Context context;
	private List<Sort> sortlist;
	private List<View> views = new ArrayList<View>();
	
	public SortlistAdapter(Context context,List<Sort> sortlist)
	{
		this.context=context;
		this.sortlist=sortlist;
	}
	@Override
	public int getCount() {
		
		return sortlist.size();
	}

	@Override
	public Object getItem(int arg0) {
		
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View positionView = null;
		if(views.size()>position)
		{
			positionView = views.get(position);
		}
		
		if(positionView == null){
			positionView =  LayoutInflater.from(context).inflate(R.layout.sort_list_item, null);
			initViewData(positionView,position);
			// Null padding lets a row be stored at its own index even when earlier positions have
			// not been built yet.
			while(views.size()<=position)
			{
				views.add(null);
			}
			views.set(position,positionView);
		}
		return positionView;
	}
	private void initViewData(View positionView, int position) {
		
		ImageView sorticiv=(ImageView)positionView.findViewById(R.id.sorticiv);
		InputStream in = JsonUtil.getInputStream(context, sortlist.get(position).getImageName());
		sorticiv.setImageBitmap(BitmapFactory.decodeStream(in));
		// The stream is closed only after decoding; a close failure is printed and the row is
		// still filled.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		TextView sortname=(TextView)positionView.findViewById(R.id.sortname);
		sortname.setText(sortlist.get(position).getName());
		TextView sortdes=(TextView)positionView.findViewById(R.id.sortdes);
		if(sortlist.get(position).miniSort.size()>0)
		{
			StringBuffer des=new StringBuffer();
			// Stops at four names or the list size, whichever is less: sub-sorts A to F give
			// A/B/C/D.
			for(int i=0;i<(sortlist.get(position).miniSort.size()>4?4:sortlist.get(position).miniSort.size());i++)
			{
				des.append(sortlist.get(position).miniSort.get(i).getName());
				des.append("/");
			}
			// Drops the trailing slash; the size check above guarantees at least one name and
			// slash were appended.
			des.deleteCharAt(des.length()-1);
			sortdes.setText(des.toString());
		}
		else
		{
			sortdes.setText("");
		}
		
	}

}
