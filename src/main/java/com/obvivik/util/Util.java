/*
 * Loads the category tree once from the sort.json asset into a shared static list. Also starts
 * activities with string extras.
 */
package com.obvivik.util;

import android.content.Context;
import android.content.Intent;

import com.obvivik.entity.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * The categories of sort.json, each with its mini-sorts; filled once by getSortlist.
	 */
	public static List<Sort> sortList = new ArrayList<Sort>();

	public static void changeActivity(Context context, Class<?> cls) {
		changeActivity(context, cls, null);
	}

	/**
	 * Starts cls with every entry of attr as a string extra.
	 */
	public static void changeActivity(Context context, Class<?> cls, Map<String, String> attr) {
		Intent intent = new Intent(context, cls);
		// A null map starts the activity with no extras.
		if (attr != null) {
			for (Map.Entry<String, String> entry : attr.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}
		context.startActivity(intent);
	}

	public static void getSortlist(Context context) {
		// A non-empty list means the categories are already loaded. After a parse fault part way,
		// the categories read before it stay and later calls do not read the file again.
		if (sortList.size() > 0) {
			return;
		}
		try {
			JSONArray ja = JsonUtil.getJsonObject(context, "sort.json").getJSONArray("list");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				Sort sort = new Sort();
				sort.setId(jo.getString("id"));
				sort.setName(jo.getString("name"));
				sort.setImageName(jo.getString("image"));
				// Every category needs a minisort array. Mini-sorts get only an id and a name,
				// with no image.
				JSONArray mini = jo.getJSONArray("minisort");
				for (int j = 0; j < mini.length(); j++) {
					Sort minisort = new Sort();
					minisort.setId(mini.getJSONObject(j).getString("id"));
					minisort.setName(mini.getJSONObject(j).getString("name"));
					sort.miniSort.add(minisort);
				}
				// A category is added only after all its mini-sorts parse, so a fault inside one
				// leaves that category out.
				sortList.add(sort);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
