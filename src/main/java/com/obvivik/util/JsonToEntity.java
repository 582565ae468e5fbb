package com.obvivik.util;

import com.obvivik.entity.Goods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the shop server's answers into goods. A reply that does not parse gives the goods read
 * before the fault (an empty list at worst).
 */
public class JsonToEntity {

	/**
	 * goods_list.php homeShow: a JSON array of goods.
	 */
	public static List<Goods> Json2Goods(String str) {
		List<Goods> list = new ArrayList<Goods>();
		try {
			JSONArray ja = new JSONArray(str);
			for (int i = 0; i < ja.length(); i++) {
				list.add(listGoods(ja.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * category.php search: an object with count, page and the page's goods in "list".
	 */
	public static List<Goods> Json2Goods2(String str) {
		List<Goods> list = new ArrayList<Goods>();
		try {
			JSONObject jo = new JSONObject(str);
			JSONArray ja = jo.getJSONArray("list");
			for (int i = 0; i < ja.length(); i++) {
				list.add(listGoods(ja.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * goods.php goodsDetail: one goods with its description, comments and degree list.
	 */
	public static Goods Json2Good(String str) {
		Goods goods = new Goods();
		try {
			JSONObject jo = new JSONObject(str);
			goods = listGoods(jo);
			goods.setBigpic(jo.optString("goods_img"));
			goods.setPrescription(jo.optString("prescription", "0"));
			goods.setDose(jo.optString("dose"));
			goods.setApproval(jo.optString("approval"));
			goods.setSort(jo.optString("sort"));
			goods.setComponent(jo.optString("component"));
			goods.setIndication(jo.optString("indication"));
			goods.setDosageusage(jo.optString("dosageusage"));
			goods.setUntowardeffect(jo.optString("untowardeffect"));
			goods.setContraindication(jo.optString("contraindication"));
			goods.setAnnouncements(jo.optString("announcements"));
			goods.setComment(jo.isNull("comment") ? "[]" : jo.getString("comment"));
			goods.setGlassesDegree(jo.isNull("glasses_degree") ? "" : jo.getString("glasses_degree"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return goods;
	}

	private static Goods listGoods(JSONObject jo) throws JSONException {
		Goods goods = new Goods();
		goods.setId(jo.getString("goods_id"));
		goods.setSn(jo.optString("goods_sn"));
		goods.setName(jo.getString("goods_name"));
		goods.setNickname(jo.optString("goods_brief"));
		goods.setFactory(jo.optString("factory"));
		goods.setShop_price(Float.parseFloat(jo.optString("shop_price", "0")));
		goods.setMarket_price(Float.parseFloat(jo.optString("market_price", "0")));
		goods.setPic(jo.optString("goods_thumb", "./images/no-picture.gif"));
		goods.setTime(jo.optString("promote_end_date"));
		return goods;
	}
}
