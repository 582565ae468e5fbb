// Stand-in for the shop server's rpc scripts (/plugins/zywx/rpc/*.php) and their database: goods,
// categories, regions, users with their addresses and orders, comments, feedback and the newest
// app version, loaded from stubs/data/shop and kept in memory.
package com.obvivik.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Shop {
	private static final int PAGE_SIZE = 10;
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9_.\\-]+@([A-Za-z0-9\\-]+\\.)+[A-Za-z]{2,6}$");
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	private final JSONObject catalogue;
	private final List<JSONObject> goods = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> categories = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> regions = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private int lastUser, lastAddress, lastOrder;
	private String newestVersion;
	private byte[] newestPackage;

	Shop() throws IOException, JSONException {
		catalogue = new JSONObject(resource("catalogue.json"));
		JSONArray ja = catalogue.getJSONArray("goods");
		for (int i = 0; i < ja.length(); i++) {
			goods.add(ja.getJSONObject(i));
		}
		ja = catalogue.getJSONArray("categories");
		for (int i = 0; i < ja.length(); i++) {
			categories.put(ja.getJSONObject(i).getString("id"), ja.getJSONObject(i));
		}
		ja = catalogue.getJSONArray("regions");
		for (int i = 0; i < ja.length(); i++) {
			regions.put(ja.getJSONObject(i).getString("id"), ja.getJSONObject(i));
		}
		newestVersion = catalogue.getString("version");
		ja = new JSONObject(resource("users.json")).getJSONArray("users");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject user = ja.getJSONObject(i);
			users.add(user);
			lastUser = Math.max(lastUser, user.getInt("user_id"));
			JSONArray addresses = user.getJSONArray("addresses");
			for (int j = 0; j < addresses.length(); j++) {
				lastAddress = Math.max(lastAddress, addresses.getJSONObject(j).getInt("address_id"));
			}
			JSONArray orders = user.getJSONArray("orders");
			for (int j = 0; j < orders.length(); j++) {
				JSONObject order = orders.getJSONObject(j);
				lastOrder = Math.max(lastOrder, order.getInt("order_id"));
				price(order, order.getJSONArray("goods"));
			}
		}
	}

	static InputStream open(String name) {
		return Shop.class.getResourceAsStream("/shop/" + name);
	}

	private static String resource(String name) throws IOException {
		InputStream in = open(name);
		if (in == null) {
			throw new IOException("stub data shop/" + name + " is not on the classpath");
		}
		return new String(ShopServer.readAll(in), "UTF-8");
	}

	synchronized void setNewestVersion(String version, byte[] apk) {
		newestVersion = version;
		newestPackage = apk;
	}

	/**
	 * The package of the newest version under its download name, or null.
	 */
	synchronized byte[] download(String name) {
		return name.equals(packageName()) ? newestPackage : null;
	}

	private String packageName() {
		return "app-" + newestVersion + ".apk";
	}

	/**
	 * The JSON answer of script (e.g. "user.php") to params, or null for an unknown script or act.
	 */
	synchronized String answer(String script, Map<String, String> params) throws JSONException {
		String act = value(params, "act");
		if (script.equals("user.php")) {
			if (act.equals("login")) {
				return login(params);
			} else if (act.equals("act_register")) {
				return register(params);
			} else if (act.equals("act_edit_address")) {
				return editAddress(params);
			} else if (act.equals("drop_consignee")) {
				return dropAddress(params);
			} else if (act.equals("act_add_message")) {
				return addMessage(params);
			}
		} else if (script.equals("goods_list.php") && act.equals("homeShow")) {
			return homeShow(params);
		} else if (script.equals("category.php") && act.equals("search")) {
			return search(params);
		} else if (script.equals("goods.php") && act.equals("goodsDetail")) {
			return detail(params);
		} else if (script.equals("comment.php") && act.equals("add_comment")) {
			return addComment(params);
		} else if (script.equals("flow.php") && act.equals("done")) {
			return done(params);
		} else if (script.equals("upgrade.php") && act.equals("widget_upgrade")) {
			return upgrade(params);
		}
		return null;
	}

	private String login(Map<String, String> p) throws JSONException {
		JSONObject user = userByName(value(p, "username"));
		if (user == null || !user.getString("password").equals(value(p, "pwd"))) {
			return status(1).toString();
		}
		JSONObject answer = status(0);
		answer.put("user_id", user.getString("user_id"));
		answer.put("username", user.getString("username"));
		JSONArray addresses = user.getJSONArray("addresses");
		JSONObject addressList = new JSONObject();
		for (int i = 0; i < addresses.length(); i++) {
			JSONObject a = addresses.getJSONObject(i);
			JSONObject row = new JSONObject();
			row.put("address_id", a.getString("address_id"));
			row.put("username", a.getString("consignee"));
			row.put("tel", a.getString("tel"));
			row.put("address", a.getString("address"));
			row.put("province", regionName(a.getString("province")));
			row.put("city", regionName(a.getString("city")));
			row.put("district", regionName(a.getString("district")));
			addressList.put(a.getString("address_id"), row);
		}
		answer.put("address_list", addressList.length() == 0 ? new JSONArray() : addressList);
		JSONArray orders = user.getJSONArray("orders");
		JSONObject orderList = new JSONObject();
		for (int i = 0; i < orders.length(); i++) {
			JSONObject o = orders.getJSONObject(i);
			JSONObject row = new JSONObject();
			row.put("order_id", o.getString("order_id"));
			row.put("order_sn", o.getString("order_sn"));
			row.put("order_time", o.getString("add_time"));
			JSONObject lines = new JSONObject();
			JSONArray ja = o.getJSONArray("goods");
			for (int j = 0; j < ja.length(); j++) {
				lines.put(ja.getJSONObject(j).getString("goods_id"), ja.getJSONObject(j));
			}
			row.put("goods", lines);
			row.put("total_fee", o.getString("total_fee"));
			row.put("order_status", o.getString("order_status"));
			row.put("shipping_status", o.getString("shipping_status"));
			row.put("pay_status", o.getString("pay_status"));
			row.put("shipping_fee", o.getString("shipping_fee"));
			row.put("address_id", o.getString("address_id"));
			row.put("shipping_id", o.getString("shipping_id"));
			row.put("pay_id", o.getString("pay_id"));
			orderList.put(o.getString("order_id"), row);
		}
		answer.put("orderlist", orderList.length() == 0 ? new JSONArray() : orderList);
		return answer.toString();
	}

	/**
	 * 1 agreement not accepted, 5 user name not an e-mail address, 2 address already used, 3
	 * password not 6 to 18 characters, 4 phone not a mobile number.
	 */
	private String register(Map<String, String> p) throws JSONException {
		String name = value(p, "username").trim();
		String pwd = value(p, "pwd");
		String phone = value(p, "extend_field5").trim();
		if (!value(p, "agreement").equals("1")) {
			return status(1).toString();
		} else if (!EMAIL.matcher(name).matches()) {
			return status(5).toString();
		} else if (userByName(name) != null) {
			return status(2).toString();
		} else if (pwd.length() < 6 || pwd.length() > 18) {
			return status(3).toString();
		} else if (!MOBILE.matcher(phone).matches()) {
			return status(4).toString();
		}
		JSONObject user = new JSONObject();
		user.put("user_id", String.valueOf(++lastUser));
		user.put("username", name);
		user.put("password", pwd);
		user.put("phone", phone);
		user.put("addresses", new JSONArray());
		user.put("orders", new JSONArray());
		users.add(user);
		return status(0).put("user_id", user.getString("user_id")).toString();
	}

	/**
	 * Adds an address, or with address_id changes that one. 2 bad phone, 3 no address, 4 no
	 * consignee, 5 region incomplete or not the user's address.
	 */
	private String editAddress(Map<String, String> p) throws JSONException {
		JSONObject user = userById(value(p, "user_id"));
		String tel = value(p, "tel").trim();
		String address = value(p, "address").trim();
		String consignee = value(p, "consignee").trim();
		if (!MOBILE.matcher(tel).matches()) {
			return status(2).toString();
		} else if (address.length() == 0) {
			return status(3).toString();
		} else if (consignee.length() == 0) {
			return status(4).toString();
		}
		String province = value(p, "province"), city = value(p, "city"), district = value(p, "district");
		if (district.equals("-1")) {
			district = "0";
		}
		if (user == null || !isRegion(province, "1") || !isRegion(city, province)
				|| !(district.equals("0") || isRegion(district, city))) {
			return status(5).toString();
		}
		JSONObject a;
		if (value(p, "address_id").length() > 0) {
			a = address(user, value(p, "address_id"));
			if (a == null) {
				return status(5).toString();
			}
		} else {
			a = new JSONObject();
			a.put("address_id", String.valueOf(++lastAddress));
			user.getJSONArray("addresses").put(a);
		}
		a.put("consignee", consignee);
		a.put("tel", tel);
		a.put("province", province);
		a.put("city", city);
		a.put("district", district);
		a.put("address", address);
		return status(0).put("address_id", a.getString("address_id")).toString();
	}

	private String dropAddress(Map<String, String> p) throws JSONException {
		JSONObject user = userById(value(p, "user_id"));
		if (user == null || address(user, value(p, "address_id")) == null) {
			return status(5).toString();
		}
		JSONArray addresses = user.getJSONArray("addresses");
		JSONArray kept = new JSONArray();
		for (int i = 0; i < addresses.length(); i++) {
			if (!addresses.getJSONObject(i).getString("address_id").equals(value(p, "address_id"))) {
				kept.put(addresses.getJSONObject(i));
			}
		}
		user.put("addresses", kept);
		return status(0).toString();
	}

	private String addMessage(Map<String, String> p) throws JSONException {
		if (value(p, "msg").trim().length() == 0 || value(p, "title").trim().length() == 0) {
			return status(1).toString();
		}
		JSONObject message = new JSONObject();
		message.put("user_id", value(p, "user_id"));
		message.put("title", value(p, "title").trim());
		message.put("msg", value(p, "msg").trim());
		message.put("type", value(p, "type"));
		message.put("add_time", now());
		messages.add(message);
		return status(0).put("msg_id", String.valueOf(messages.size())).toString();
	}

	/**
	 * The best sellers first (orderVal 1, or the newest goods first otherwise), one page.
	 */
	private String homeShow(Map<String, String> p) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>(goods);
		final boolean bySales = value(p, "orderVal").equals("1");
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = bySales ? b.optInt("sales") - a.optInt("sales") : 0;
				return c != 0 ? c : b.optInt("goods_id") - a.optInt("goods_id");
			}
		});
		int size = number(value(p, "page_size"), PAGE_SIZE);
		JSONArray answer = new JSONArray();
		for (JSONObject g : page(list, number(value(p, "page"), 1), size > 0 ? size : PAGE_SIZE)) {
			answer.put(listRow(g));
		}
		return answer.toString();
	}

	/**
	 * Goods whose name, brief or use holds the word "search", or else the goods of category "id"
	 * and of its subcategories; one page.
	 */
	private String search(Map<String, String> p) throws JSONException {
		String word = value(p, "search").trim().toLowerCase();
		String id = value(p, "id");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject g : goods) {
			if (word.length() > 0) {
				if ((g.getString("goods_name") + "\n" + g.getString("goods_brief") + "\n"
						+ g.getString("indication")).toLowerCase().contains(word)) {
					found.add(g);
				}
			} else if (id.length() > 0) {
				String cat = g.getString("cat_id");
				JSONObject c = categories.get(cat);
				if (cat.equals(id) || (c != null && c.getString("parent").equals(id))) {
					found.add(g);
				}
			}
		}
		int page = number(value(p, "page"), 1);
		JSONArray list = new JSONArray();
		for (JSONObject g : page(found, page, PAGE_SIZE)) {
			list.put(listRow(g));
		}
		JSONObject answer = new JSONObject();
		answer.put("count", found.size());
		answer.put("page", page);
		answer.put("list", list);
		return answer.toString();
	}

	/**
	 * The goods by goods_id, or by goods_sn (a scanned bar code); "[]" when there is none.
	 */
	private String detail(Map<String, String> p) throws JSONException {
		JSONObject g = value(p, "goods_id").length() > 0 ? goods(value(p, "goods_id")) : null;
		if (g == null && value(p, "goods_sn").length() > 0) {
			for (JSONObject one : goods) {
				if (one.getString("goods_sn").equals(value(p, "goods_sn").trim())) {
					g = one;
				}
			}
		}
		if (g == null) {
			return "[]";
		}
		JSONObject answer = listRow(g);
		String[] keys = { "goods_img", "prescription", "dose", "approval", "sort", "component", "indication",
				"dosageusage", "untowardeffect", "contraindication", "announcements" };
		for (String key : keys) {
			answer.put(key, g.getString(key));
		}
		answer.put("glasses_degree", g.has("glasses_degree") ? g.getJSONObject("glasses_degree").toString() : "");
		JSONArray comments = g.optJSONArray("comments");
		JSONArray list = new JSONArray();
		for (int i = comments == null ? -1 : comments.length() - 1; i >= 0; i--) {
			JSONObject c = comments.getJSONObject(i);
			JSONObject user = userById(c.getString("user_id"));
			JSONObject row = new JSONObject();
			row.put("title", (user == null ? "游客" : maskedName(user.getString("username"))) + "  "
					+ c.getString("add_time").substring(0, 10));
			row.put("content", c.getString("content"));
			list.put(row);
		}
		answer.put("comment", list);
		return answer.toString();
	}

	/**
	 * Stores the comment with its goods: 0, or 1 for an unknown user or goods or an empty text.
	 */
	private String addComment(Map<String, String> p) throws JSONException {
		JSONObject g = goods(value(p, "goods_id"));
		String content = value(p, "content").trim();
		if (userById(value(p, "user_id")) == null || g == null || content.length() == 0) {
			return status(1).toString();
		}
		if (!g.has("comments")) {
			g.put("comments", new JSONArray());
		}
		JSONObject comment = new JSONObject();
		comment.put("user_id", value(p, "user_id"));
		comment.put("content", content);
		comment.put("add_time", now());
		g.getJSONArray("comments").put(comment);
		return status(0).toString();
	}

	/**
	 * Places the order in "data" (the JSON of Order.makejson): 3 when the consignee is not one of
	 * the user's addresses, 6 when a goods, degree, shipping or payment is unknown. Prices come
	 * from the catalogue, not from the order.
	 */
	private String done(Map<String, String> p) throws JSONException {
		JSONObject data;
		try {
			data = new JSONObject(value(p, "data"));
		} catch (JSONException e) {
			return null;
		}
		JSONObject user = userById(data.optString("user_id"));
		JSONObject consignee = data.optJSONObject("consignee");
		if (user == null || consignee == null || address(user, consignee.optString("address_id")) == null) {
			return status(3).toString();
		}
		JSONObject items = data.optJSONObject("goods");
		String shipping = data.optString("shipping"), payment = data.optString("payment");
		boolean paymentKnown = false;
		JSONArray payments = catalogue.getJSONArray("payment");
		for (int i = 0; i < payments.length(); i++) {
			paymentKnown |= payments.getString(i).equals(payment);
		}
		if (items == null || items.length() == 0 || !catalogue.getJSONObject("shipping").has(shipping) || !paymentKnown) {
			return status(6).toString();
		}
		JSONArray lines = new JSONArray();
		JSONArray names = items.names();
		for (int i = 0; i < names.length(); i++) {
			JSONObject item = items.getJSONObject(names.getString(i));
			JSONObject g = goods(item.optString("goods_id"));
			int number = item.optInt("goods_number");
			String attrId = item.isNull("goods_attr_id") ? "" : item.optString("goods_attr_id");
			if (g == null || number < 1 || (g.has("glasses_degree") && degree(g, attrId) == null)) {
				return status(6).toString();
			}
			JSONObject line = new JSONObject();
			line.put("goods_id", g.getString("goods_id"));
			line.put("goods_number", number);
			if (g.has("glasses_degree")) {
				line.put("goods_attr_id", attrId);
			}
			lines.put(line);
		}
		JSONObject order = new JSONObject();
		order.put("order_id", String.valueOf(++lastOrder));
		order.put("order_sn", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
				+ String.format("%02d", lastOrder % 100));
		order.put("add_time", now());
		order.put("address_id", consignee.getString("address_id"));
		order.put("shipping_id", shipping);
		order.put("pay_id", payment);
		order.put("order_status", "0");
		order.put("shipping_status", "0");
		order.put("pay_status", "0");
		price(order, lines);
		order.put("goods", lines);
		user.getJSONArray("orders").put(order);
		for (int i = 0; i < lines.length(); i++) {
			JSONObject g = goods(lines.getJSONObject(i).getString("goods_id"));
			g.put("sales", g.optInt("sales") + lines.getJSONObject(i).getInt("goods_number"));
		}
		JSONObject answer = status(0);
		answer.put("order_id", order.getString("order_id"));
		answer.put("order_number", order.getString("order_sn"));
		answer.put("add_time", order.getString("add_time"));
		answer.put("total", order.getString("total_fee"));
		answer.put("discount", order.getString("discount"));
		answer.put("goods_price", order.getString("goods_amount"));
		answer.put("pack", "0");
		answer.put("shipping", order.getString("shipping_fee"));
		return answer.toString();
	}

	/**
	 * Fills each line's name, price, picture and degree from the catalogue and the order's sums:
	 * the goods, the shipping fee (none from free_shipping_from on), no discount, and the total.
	 */
	private void price(JSONObject order, JSONArray lines) throws JSONException {
		BigDecimal amount = BigDecimal.ZERO;
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			JSONObject g = goods(line.getString("goods_id"));
			line.put("goods_name", g.getString("goods_name"));
			line.put("goods_price", g.getString("shop_price"));
			line.put("goods_img", g.getString("goods_thumb"));
			JSONObject degree = degree(g, line.optString("goods_attr_id"));
			line.put("goods_attr", degree == null ? "" : g.getJSONObject("glasses_degree").getString("name") + ":"
					+ degree.getString("label"));
			amount = amount.add(new BigDecimal(g.getString("shop_price")).multiply(new BigDecimal(line.getInt("goods_number"))));
		}
		BigDecimal fee = amount.compareTo(new BigDecimal(catalogue.getString("free_shipping_from"))) >= 0 ? BigDecimal.ZERO
				: new BigDecimal(catalogue.getJSONObject("shipping").getString(order.getString("shipping_id")));
		BigDecimal discount = BigDecimal.ZERO;
		order.put("goods_amount", money(amount));
		order.put("shipping_fee", money(fee));
		order.put("discount", money(discount));
		order.put("total_fee", money(amount.add(fee).subtract(discount)));
	}

	/**
	 * 0 with the download address when the stub holds a newer version than "version", else 1.
	 */
	private String upgrade(Map<String, String> p) throws JSONException {
		if (compareVersions(newestVersion, value(p, "version")) <= 0) {
			return status(1).put("version", newestVersion).toString();
		}
		JSONObject answer = status(0);
		answer.put("version", newestVersion);
		answer.put("load", "http://www.shop.example/download/" + packageName());
		return answer.toString();
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = number(i < x.length ? x[i] : "0", 0) - number(i < y.length ? y[i] : "0", 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private JSONObject listRow(JSONObject g) throws JSONException {
		JSONObject row = new JSONObject();
		String[] keys = { "goods_id", "goods_sn", "goods_name", "goods_brief", "factory", "shop_price", "market_price",
				"goods_thumb" };
		for (String key : keys) {
			row.put(key, g.getString(key));
		}
		row.put("promote_end_date", g.optString("promote_end_date"));
		return row;
	}

	private static List<JSONObject> page(List<JSONObject> list, int page, int size) {
		int from = Math.max(page - 1, 0) * size;
		return from >= list.size() ? new ArrayList<JSONObject>() : list.subList(from, Math.min(from + size, list.size()));
	}

	private JSONObject goods(String id) throws JSONException {
		return find(goods, "goods_id", id);
	}

	private static JSONObject find(List<JSONObject> rows, String key, String value) throws JSONException {
		for (JSONObject row : rows) {
			if (row.getString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	private static JSONObject degree(JSONObject g, String attrId) throws JSONException {
		JSONObject degrees = g.optJSONObject("glasses_degree");
		JSONArray values = degrees == null ? new JSONArray() : degrees.getJSONArray("values");
		for (int i = 0; i < values.length(); i++) {
			if (values.getJSONObject(i).getString("id").equals(attrId)) {
				return values.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject userByName(String name) throws JSONException {
		for (JSONObject user : users) {
			if (user.getString("username").equalsIgnoreCase(name.trim())) {
				return user;
			}
		}
		return null;
	}

	private JSONObject userById(String id) throws JSONException {
		return find(users, "user_id", id);
	}

	private static JSONObject address(JSONObject user, String id) throws JSONException {
		JSONArray addresses = user.getJSONArray("addresses");
		for (int i = 0; i < addresses.length(); i++) {
			if (addresses.getJSONObject(i).getString("address_id").equals(id)) {
				return addresses.getJSONObject(i);
			}
		}
		return null;
	}

	private boolean isRegion(String id, String parent) throws JSONException {
		JSONObject r = regions.get(id);
		return r != null && r.getString("parent").equals(parent);
	}

	private String regionName(String id) throws JSONException {
		JSONObject r = regions.get(id);
		return r == null ? "" : r.getString("name");
	}

	private static String maskedName(String name) {
		int at = name.indexOf('@');
		String local = at < 0 ? name : name.substring(0, at);
		return (local.length() > 3 ? local.substring(0, 3) : local.substring(0, 1)) + "***"
				+ (at < 0 ? "" : name.substring(at));
	}

	private static JSONObject status(int status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	private static String value(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key);
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
