/*
 * Maps app records between SQLite tables and entity objects: alarms, delivery addresses, regions,
 * orders and a per-page goods cache. Most public methods set the shared adapter with
 * DbAdapter.getInstance, run one query, insert, update or delete, and close the adapter before
 * returning. Readers walk a Cursor and copy each named column into a new entity through its
 * setters. The two string-based import methods parse a JSON object of records, build all rows
 * first, and only then empty the table and bulk insert. getRegion and getRegionId take no Context
 * and work on whatever adapter the last caller left in the shared field.
 */
package com.obvivik.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obvivik.adapter.DbAdapter;
import com.obvivik.entity.Address;
import com.obvivik.entity.Alarm;
import com.obvivik.entity.Goods;
import com.obvivik.entity.Order;
import com.obvivik.entity.Region;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil {
	/**
	 * The one adapter reference shared by every method; each Context-taking method reassigns it on
	 * entry, so getRegion and getRegionId only work after such a method has set it.
	 */
	private static DbAdapter dbAdapter;
	/**
	 * Returns every row of the alarm table in cursor order, one Alarm per row; an empty table
	 * gives an empty list.
	 */
	public static List<Alarm> getAlarm(Context con) {
		dbAdapter = DbAdapter.getInstance(con);
		List<Alarm> data = new ArrayList<Alarm>();
		Cursor query = dbAdapter.query("alarm");
		while (query.moveToNext()) {
			Alarm alarm = new Alarm();
			alarm.setUserId(query.getInt(query.getColumnIndex("userId")));
			alarm.setBeginTime(query.getString(query.getColumnIndex("beginTime")));
			alarm.setContent(query.getString(query.getColumnIndex("content")));
			alarm.setEndTime(query.getString(query.getColumnIndex("endTime")));
			alarm.setMusic(query.getString(query.getColumnIndex("music")));
			alarm.setPhone(query.getString(query.getColumnIndex("phone")));
			alarm.setStatus(query.getInt(query.getColumnIndex("status")));
			alarm.setSend(query.getInt(query.getColumnIndex("send")));
			alarm.setShake(query.getInt(query.getColumnIndex("shake")));
			alarm.setTime(query.getString(query.getColumnIndex("time")));
			alarm.setTitle(query.getString(query.getColumnIndex("title")));
			alarm.setId(query.getInt(query.getColumnIndex("id")));
			data.add(alarm);
		}
		if (query != null) {
			query.close();
		}
		dbAdapter.close();
		return data;

	}

	/**
	 * Returns the enabled alarms (status=1) whose date range covers today and whose time column
	 * contains the current minute.
	 */
	public static List<Alarm> getWakeAlarm(Context con) {
		// Both strings come from one Date, so the day and the minute refer to the same instant.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
		String today = sdf.format(date);
		String nowTime = sdf2.format(date);

		dbAdapter = DbAdapter.getInstance(con);
		List<Alarm> data = new ArrayList<Alarm>();
		// beginTime and endTime are compared as text, which orders correctly because yyyy-MM-dd is
		// zero-padded. The LIKE test on time is a substring match, so a nowTime of 07:30 matches a
		// stored time such as 07:30,19:00.
		Cursor query = dbAdapter.query(
				"alarm",
				null,
				"status=1 and beginTime<='" + today + "' and endTime>='"
						+ today + "' and time like '%" + nowTime + "%'", null,
				null, null, null);
		while (query.moveToNext()) {
			Alarm alarm = new Alarm();
			alarm.setUserId(query.getInt(query.getColumnIndex("userId")));
			alarm.setBeginTime(query.getString(query.getColumnIndex("beginTime")));
			alarm.setContent(query.getString(query.getColumnIndex("content")));
			alarm.setEndTime(query.getString(query.getColumnIndex("endTime")));
			alarm.setMusic(query.getString(query.getColumnIndex("music")));
			alarm.setPhone(query.getString(query.getColumnIndex("phone")));
			alarm.setStatus(query.getInt(query.getColumnIndex("status")));
			alarm.setSend(query.getInt(query.getColumnIndex("send")));
			alarm.setShake(query.getInt(query.getColumnIndex("shake")));
			alarm.setTime(query.getString(query.getColumnIndex("time")));
			alarm.setTitle(query.getString(query.getColumnIndex("title")));
			alarm.setId(query.getInt(query.getColumnIndex("id")));
			data.add(alarm);
		}
		if (query != null) {
			query.close();
		}
		dbAdapter.close();
		return data;

	}

	/**
	 * Writes the new status to the row with the given id and returns true when at least one row
	 * changed; an unknown id gives false.
	 */
	public static boolean setAlarmStatus(Context con, int id, int status) {
		dbAdapter = DbAdapter.getInstance(con);
		ContentValues values = new ContentValues();
		values.put("status", status);
		int i = dbAdapter.update("alarm", values, "id =" + id);
		dbAdapter.close();
		return i == 0 ? false : true;
	}

	/**
	 * Removes the alarm with this id and returns true only when a row was actually deleted.
	 */
	public static boolean deleteAlarm(Context con, int id) {
		dbAdapter = DbAdapter.getInstance(con);
		int i = dbAdapter.delete("alarm", "id =" + id);
		dbAdapter.close();
		return i == 0 ? false : true;

	}

	/**
	 * Looks up a single alarm by id.
	 */
	public static Alarm getAlarm(Context con, int id) {
		dbAdapter = DbAdapter.getInstance(con);
		Cursor query = dbAdapter.query("alarm", null, "id=" + id, null, null,
				null, null);
		// When no row matches, the caller gets this freshly built Alarm with none of its fields
		// set here. If several rows matched, the loop would leave the values of the last one.
		Alarm alarm = new Alarm();
		while (query.moveToNext()) {
			alarm.setUserId(query.getInt(query.getColumnIndex("userId")));
			alarm.setBeginTime(query.getString(query.getColumnIndex("beginTime")));
			alarm.setContent(query.getString(query.getColumnIndex("content")));
			alarm.setEndTime(query.getString(query.getColumnIndex("endTime")));
			alarm.setMusic(query.getString(query.getColumnIndex("music")));
			alarm.setPhone(query.getString(query.getColumnIndex("phone")));
			alarm.setStatus(query.getInt(query.getColumnIndex("status")));
			alarm.setTime(query.getString(query.getColumnIndex("time")));
			alarm.setSend(query.getInt(query.getColumnIndex("send")));
			alarm.setShake(query.getInt(query.getColumnIndex("shake")));
			alarm.setTitle(query.getString(query.getColumnIndex("title")));
			alarm.setId(query.getInt(query.getColumnIndex("id")));
		}
		if (query != null) {
			query.close();
		}
		dbAdapter.close();
		return alarm;

	}

	/**
	 * Saves an alarm: an id of -1 inserts a new row, and any other id updates the row with that
	 * id.
	 */
	public static boolean addAlarm(Context con, Alarm alarm) {
		dbAdapter = DbAdapter.getInstance(con);
		ContentValues values = new ContentValues();
		values.put("userId", alarm.getUserId());
		values.put("beginTime", alarm.getBeginTime());
		values.put("content", alarm.getContent());
		values.put("endTime", alarm.getEndTime());
		values.put("music", alarm.getMusic());
		values.put("phone", alarm.getPhone());
		values.put("status", alarm.getStatus());
		values.put("time", alarm.getTime());
		values.put("title", alarm.getTitle());
		values.put("send", alarm.getSend());
		values.put("shake", alarm.getShake());
		// Returns true when the insert did not report -1 or the update changed at least one row. A
		// non-new alarm whose id is not in the table changes nothing and gives false.
		if (alarm.getId() == -1) {
			long insert = dbAdapter.insert("alarm", values);
			if (insert != -1) {
				dbAdapter.close();
				return true;
			}
		} else {
			values.put("id", alarm.getId());
			int update = dbAdapter.update("alarm", values, "id=" + alarm.getId());
			if (update != 0) {
				dbAdapter.close();
				return true;
			}
		}
		dbAdapter.close();
		return false;

	}
	
	/**
	 * Imports addresses from a JSON object whose values are address objects, under whatever key
	 * names they have, and stores them all under the given userId.
	 */
	public static void addAddress(Context con, String str, int userId){
		List<ContentValues> valList = new ArrayList<ContentValues>();
		dbAdapter = DbAdapter.getInstance(con);
		try {
			JSONObject jObj= new JSONObject(str);
			// The keys are read with names() so each record is fetched by its own key, whatever
			// those keys are.
			JSONArray name = jObj.names();
			
			for(int i=0;i<name.length();i++){
				JSONObject obj = jObj.getJSONObject(name.get(i).toString());
				ContentValues values = new ContentValues();
				// A field that is missing or JSON null is stored as an empty string rather than
				// left out of the row.
				values.put("id", obj.isNull("address_id") ? "" : obj.getString("address_id"));
				values.put("userId", userId);
				values.put("username", obj.isNull("username") ? "" : obj.getString("username"));
				values.put("phone", obj.isNull("tel") ? "" : obj.getString("tel"));
				values.put("address", obj.isNull("address") ? "" : obj.getString("address"));
				values.put("provinceName", obj.isNull("province") ? "" : obj.getString("province"));
				values.put("cityName", obj.isNull("city") ? "" : obj.getString("city"));
				values.put("districtName", obj.isNull("district") ? "" : obj.getString("district"));
				
				// Region names are turned into ids by a name lookup at layer 1 for province, 2 for
				// city and 3 for district. A name with no match stores -1.
				values.put("provinceId", getRegionId(obj.isNull("province") ? "" : obj.getString("province"), 1));
				values.put("cityId", getRegionId(obj.isNull("city") ? "" : obj.getString("city"), 2));
				values.put("districtId", getRegionId(obj.isNull("district") ? "" : obj.getString("district"), 3));
				valList.add(values);
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// The stored addresses stay as they were.
			dbAdapter.close();
			return;
		}
		// The null where clause removes every user's addresses, not just this userId's.
		dbAdapter.delete("address", null);
		dbAdapter.insert("address", valList, "id");
		dbAdapter.close();
	}

	/**
	 * Writes one Address. isNew inserts the row with its own id, and otherwise the update only
	 * touches the row matching both id and userId.
	 */
	public static void addAddress(Context con, Address address, boolean isNew) {
		dbAdapter = DbAdapter.getInstance(con);
		ContentValues values = new ContentValues();
		values.put("userId", address.getUserId());
		values.put("username", address.getName());
		values.put("phone", address.getPhone());
		values.put("address", address.getAddress());
		values.put("provinceId", address.getProvinceId());
		values.put("cityId", address.getCityId());
		values.put("districtId", address.getDistrictId());

		values.put("provinceName", address.getProvinceName());
		values.put("cityName", address.getCityName());
		values.put("districtName", address.getDistrictName());
		values.put("id", address.getId());

		if (isNew) {
			dbAdapter.insert("address", values);
		} else {
			// Requiring userId as well as id means an update cannot change a row stored under
			// another user.
			dbAdapter.update("address", values, "id=" + address.getId()
					+ " and userId=" + address.getUserId());
		}
		dbAdapter.close();

	}

	/**
	 * Returns all of a user's addresses, newest id first; a user with none gets an empty list.
	 */
	public static List<Address> getAddress(Context con, int userId) {
		dbAdapter = DbAdapter.getInstance(con);
		List<Address> data = new ArrayList<Address>();
		Cursor query = dbAdapter.query("address", null, "userId=" + userId,
				null, null, null, "id desc");
		while (query.moveToNext()) {
			Address address = new Address();
			address.setUserId(query.getInt(query.getColumnIndex("userId")));
			address.setId(query.getInt(query.getColumnIndex("id")));
			address.setName(query.getString(query.getColumnIndex("username")));
			address.setPhone(query.getString(query.getColumnIndex("phone")));
			address.setAddress(query.getString(query.getColumnIndex("address")));
			address.setProvinceId(query.getInt(query.getColumnIndex("provinceId")));
			address.setCityId(query.getInt(query.getColumnIndex("cityId")));
			address.setDistrictId(query.getInt(query.getColumnIndex("districtId")));

			address.setProvinceName(query.getString(query
					.getColumnIndex("provinceName")));
			address.setCityName(query.getString(query.getColumnIndex("cityName")));
			address.setDistrictName(query
					.getString(query.getColumnIndex("districtName")));
			data.add(address);
		}
		if (query != null) {
			query.close();
		}
		dbAdapter.close();
		return data;

	}

	/**
	 * Fetches one address for a user. An addressId of -1 means "any": the query is ordered by id
	 * desc, so the row with the highest id is the one returned.
	 */
	public static Address getAddress(Context con, int userId, int addressId) {
		dbAdapter = DbAdapter.getInstance(con);
		Cursor query;
		if (addressId == -1) {
			query = dbAdapter.query("address", null, "userId=" + userId, null,
					null, null, "id desc");
		} else {
			query = dbAdapter.query("address", null, "userId=" + userId
					+ " and id=" + addressId, null, null, null, null);

		}

		Address address = new Address();
		// Only the first row is read. When nothing matches, the result carries id -1, which
		// callers can test to detect "not found".
		if (query.getCount() != 0) {
			query.moveToFirst();
			address.setUserId(query.getInt(query.getColumnIndex("userId")));
			address.setId(query.getInt(query.getColumnIndex("id")));
			address.setName(query.getString(query.getColumnIndex("username")));
			address.setPhone(query.getString(query.getColumnIndex("phone")));
			address.setAddress(query.getString(query.getColumnIndex("address")));
			address.setProvinceId(query.getInt(query.getColumnIndex("provinceId")));
			address.setCityId(query.getInt(query.getColumnIndex("cityId")));
			address.setDistrictId(query.getInt(query.getColumnIndex("districtId")));
			address.setProvinceName(query.getString(query
					.getColumnIndex("provinceName")));
			address.setCityName(query.getString(query.getColumnIndex("cityName")));
			address.setDistrictName(query
					.getString(query.getColumnIndex("districtName")));
		} else {
			address.setId(-1);
		}
		query.close();
		dbAdapter.close();
		return address;

	}

	/**
	 * Deletes an address only if it belongs to this user; returns true when a row was removed.
	 */
	public static boolean deleteAddress(Context con, int userId, int addressId) {
		dbAdapter = DbAdapter.getInstance(con);
		int i = dbAdapter.delete("address", "id=" + addressId + " and userId="
				+ userId);
		dbAdapter.close();
		return i == 0 ? false : true;

	}

	/**
	 * Lists the regions whose parentId equals the argument, such as the cities of one province. It
	 * uses the shared adapter as set by an earlier call and closes it afterwards.
	 */
	public static List<Region> getRegion(int parentId) {
		List<Region> data = new ArrayList<Region>();
		Cursor query = dbAdapter.query("region", null, "parentId=" + parentId,
				null, null, null, null);
		while (query.moveToNext()) {
			Region region = new Region();
			region.setParentId(query.getInt(query.getColumnIndex("parentId")));
			region.setId(query.getInt(query.getColumnIndex("id")));
			region.setName(query.getString(query.getColumnIndex("name")));
			data.add(region);
		}
		if (query != null) {
			query.close();
		}
		dbAdapter.close();
		return data;
	}

	/**
	 * Returns the id of the first region whose name contains regionName at the given layer, or -1
	 * when none does.
	 */
	public static int getRegionId(String regionName, int layer) {
		Cursor query = dbAdapter.query("region", null, "name like '%"
				+ escapeSql(regionName) + "%' and layer = " + layer, null, null, null,
				null);
		// The cursor is closed on both the found and the not-found paths.
		if (query.moveToNext()) {
			int id = query.getInt(query.getColumnIndex("id"));
			query.close();
			return id;
		} else {
			if (query != null) {
				query.close();
			}
			dbAdapter.close();
			return -1;
		}
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// For example, it's becomes it''s, which SQLite reads back as the original text. A null
		// value stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Stores an order built in the app for the given user.
	 */
	public static void addOrder(Context con, int userId, Order order) {
		ContentValues values = new ContentValues();
		values.put("id", order.getOrderId());
		values.put("addressId", order.getAddressId());
		values.put("goods", order.getGoods());
		values.put("payType", order.getPayType());
		values.put("shipType", order.getShipType());
		values.put("orderNo", order.getOrderNo());
		values.put("time", order.getTime());
		values.put("userId", userId);
		values.put("total", order.getTotal());
		values.put("status", order.getStatus());
		values.put("discount", order.getDiscount());
		values.put("goodsPrice", order.getGoodsPrice());
		values.put("pack", order.getPack());
		values.put("shipFee", order.getShipfee());
		// A locally created order always starts with payStatus and shippingStatus set to "0",
		// whatever the Order object holds.
		values.put("payStatus", "0");
		values.put("shippingStatus", "0");
		// The adapter is only obtained here, after the row is built, because nothing before this
		// line touches the database.
		dbAdapter = DbAdapter.getInstance(con);
		dbAdapter.insert("ordermsg", values);
		dbAdapter.close();
	}
	
	/**
	 * Imports orders from a JSON object of order records, mapping each JSON field name onto its
	 * column and storing all rows under this userId.
	 */
	public static void addOrder(Context con,String str, int userId){
		List<ContentValues> valList = new ArrayList<ContentValues>();
		dbAdapter = DbAdapter.getInstance(con);
		try{
			JSONObject jObj= new JSONObject(str);
			JSONArray name = jObj.names();
			
			for(int i=0;i<name.length();i++){
				JSONObject obj = jObj.getJSONObject(name.get(i).toString());
				ContentValues values = new ContentValues();
				// As with addresses, a missing or null field is stored as an empty string.
				values.put("id", obj.isNull("order_id") ? "" : obj.getString("order_id"));
				values.put("orderNo", obj.isNull("order_sn") ? "" : obj.getString("order_sn"));
				values.put("time", obj.isNull("order_time") ? "" : obj.getString("order_time"));
				values.put("userId", userId);
				values.put("goods", obj.isNull("goods") ? "" : obj.getString("goods"));
				values.put("total", obj.isNull("total_fee") ? "" : obj.getString("total_fee"));
				values.put("status", obj.isNull("order_status") ? "" : obj.getString("order_status"));
				values.put("shippingStatus", obj.isNull("shipping_status") ? "" : obj.getString("shipping_status"));
				values.put("payStatus", obj.isNull("pay_status") ? "" : obj.getString("pay_status"));
				values.put("shipFee", obj.isNull("shipping_fee") ? "" : obj.getString("shipping_fee"));
				values.put("addressId", obj.isNull("address_id") ? "" : obj.getString("address_id"));
				values.put("shipType", obj.isNull("shipping_id") ? "" : obj.getString("shipping_id"));
				values.put("payType", obj.isNull("pay_id") ? "" : obj.getString("pay_id"));
				valList.add(values);
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// The stored orders stay as they were.
			dbAdapter.close();
			return;
		}
		// Replaces the whole order table, for all users, with what was parsed.
		dbAdapter.delete("ordermsg", null);
		dbAdapter.insert("ordermsg", valList, "id");
		dbAdapter.close();
	}

	/**
	 * Returns a user's orders with the given payStatus and a payType of 5, newest id first.
	 */
	public static List<Order> getOrder(Context con, int userId, int status) {
		dbAdapter = DbAdapter.getInstance(con);
		List<Order> data = new ArrayList<Order>();

		// payStatus is compared as a number here, while addOrder and updateOrder write it as a
		// string. This relies on the column's affinity to make values such as "0" and "2" compare
		// equal to 0 and 2.
		Cursor query = dbAdapter.query("ordermsg", null, "userId=" + userId
				+ " and payStatus=" + status + " and payType=5", null, null,
				null, "id desc");
		while (query.moveToNext()) {
			Order order = new Order();
			order.setUserId(query.getInt(query.getColumnIndex("userId")));
			order.setAddressId(query.getInt(query.getColumnIndex("addressId")));
			order.setGoods(query.getString(query.getColumnIndex("goods")));
			order.setOrderId(query.getInt(query.getColumnIndex("id")));
			order.setOrderNo(query.getString(query.getColumnIndex("orderNo")));
			order.setPayStatus(query.getInt(query.getColumnIndex("payStatus")));
			order.setShippingStatus(query.getInt(query
					.getColumnIndex("shippingStatus")));
			order.setTotal(query.getString(query.getColumnIndex("total")));
			order.setTime(query.getString(query.getColumnIndex("time")));
			order.setPayType(query.getInt(query.getColumnIndex("payType")));
			order.setShipType(query.getInt(query.getColumnIndex("shipType")));
			order.setStatus(query.getInt(query.getColumnIndex("status")));
			order.setShipfee(query.getString(query.getColumnIndex("shipFee")));
			data.add(order);
		}
		if (query != null)
			query.close();
		dbAdapter.close();
		return data;

	}

	/**
	 * Returns all of a user's orders with payType 3, newest id first, with no filter on payStatus.
	 */
	public static List<Order> getOrder(Context con, int userId) {
		dbAdapter = DbAdapter.getInstance(con);
		List<Order> data = new ArrayList<Order>();
		Cursor query = dbAdapter.query("ordermsg", null, "userId=" + userId
				+ " and payType=3", null, null, null, "id desc");

		while (query.moveToNext()) {
			Order order = new Order();
			order.setUserId(query.getInt(query.getColumnIndex("userId")));
			order.setAddressId(query.getInt(query.getColumnIndex("addressId")));
			order.setGoods(query.getString(query.getColumnIndex("goods")));
			order.setOrderId(query.getInt(query.getColumnIndex("id")));
			order.setOrderNo(query.getString(query.getColumnIndex("orderNo")));
			order.setPayStatus(query.getInt(query.getColumnIndex("payStatus")));
			order.setShippingStatus(query.getInt(query
					.getColumnIndex("shippingStatus")));
			order.setTotal(query.getString(query.getColumnIndex("total")));
			order.setTime(query.getString(query.getColumnIndex("time")));
			order.setPayType(query.getInt(query.getColumnIndex("payType")));
			order.setShipType(query.getInt(query.getColumnIndex("shipType")));
			order.setStatus(query.getInt(query.getColumnIndex("status")));
			order.setShipfee(query.getString(query.getColumnIndex("shipFee")));
			data.add(order);
		}
		if (query != null)
			query.close();
		dbAdapter.close();
		return data;
	}

	/**
	 * Sets payStatus to "2" on every order row whose orderNo equals the argument. An unmatched
	 * orderNo changes nothing and reports nothing back.
	 */
	public static void updateOrder(Context con, String orderNo) {
		dbAdapter = DbAdapter.getInstance(con);
		ContentValues values = new ContentValues();
		values.put("payStatus", "2");
		// orderNo is escaped because it is placed inside a quoted SQL literal.
		dbAdapter.update("ordermsg", values, "orderNo = '" + escapeSql(orderNo) + "'");
		dbAdapter.close();

	}
	
	
	
	
	/**
	 * Deletes every row of the named table. Any exception is printed, not thrown, and the adapter
	 * is closed in finally either way.
	 */
	public static void clearTable(Context con,String tableName){
		try{
			dbAdapter = DbAdapter.getInstance(con);
			dbAdapter.delete(tableName, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			dbAdapter.close();
		}
	}
	
	
	/**
	 * Replaces the cached goods for one page: it first removes the rows tagged with this pager,
	 * then bulk inserts the new list with the same tag.
	 */
	public static void catchGoods(Context con,List<Goods> goods,int pager){
		
		try{
			dbAdapter = DbAdapter.getInstance(con);
			// Deleting before inserting keeps each page from gathering duplicates on repeated
			// calls. An empty list simply leaves the page empty.
			dbAdapter.delete("goodscatch", "pager="+pager);
			List<ContentValues> valList = new ArrayList<ContentValues>();
			for(int i=0;i<goods.size();i++){
				ContentValues values = new ContentValues();
				values.put("goodId", goods.get(i).getId());
				values.put("name", goods.get(i).getName());
				values.put("factory", goods.get(i).getFactory());
				values.put("price", goods.get(i).getShop_price());
				values.put("picurl", goods.get(i).getPic());
				values.put("pager", pager);			
				valList.add(values);
			}
			
			dbAdapter.insert("goodscatch", valList);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(dbAdapter!=null){
				dbAdapter.close();
			}
		}
	}
	/**
	 * Reads back the goods cached for one page, in cursor order; a page never cached gives an
	 * empty list.
	 */
	public static List<Goods> getcatch(Context con,int pager){
		dbAdapter = DbAdapter.getInstance(con);
		List<Goods> data = new ArrayList<Goods>();
		Cursor query = dbAdapter.query("goodscatch", null, "pager="+pager, null, null, null, null);
		while (query.moveToNext()) {
			Goods goods = new Goods();
			goods.setId(query.getString(query.getColumnIndex("goodId")));
			goods.setName(query.getString(query.getColumnIndex("name")));
			goods.setFactory(query.getString(query.getColumnIndex("factory")));
			// The price is read as text and parsed with Float.parseFloat, so every cached row
			// needs a numeric price string, or the parse throws.
			goods.setShop_price(Float.parseFloat(query.getString(query.getColumnIndex("price"))));
			goods.setPic(query.getString(query.getColumnIndex("picurl")));
			data.add(goods);
		}
		if(query!=null){
			query.close();
		}
		dbAdapter.close();
		return data;
	}
}
