/*
 * doPost collects the trade-create fields in a LinkedHashMap, signs their joined text with
 * Rsa.sign, and POSTs them with post. It then pulls request_token from the reply with getParam and
 * builds the payment page address from it. getSubject supplies the goods name, falling back to the
 * order number. A network failure, a non-200 answer or a missing token all surface as IOException;
 * because doPost does network I/O, Android requires it to run off the main thread.
 */
package com.obvivik.alipay.wap;

import com.obvivik.alipay.Rsa;
import com.obvivik.entity.Order;
import com.obvivik.jni.KzjJni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网页版支付：向支付宝网关创建交易，返回支付页面的地址。
 * 
 * Contract with the gateway at TradeConfig.REQ_URL: a POST of a UTF-8
 * application/x-www-form-urlencoded body with service=alipay.wap.trade.create.direct,
 * partner, seller, out_trade_no, subject, total_fee, call_back_url, notify_url,
 * sign_type=RSA and sign (RSA over "k=v&..." of the fields before sign_type, in
 * that order). The gateway answers 200 with a form-encoded body holding
 * request_token=TOKEN (or res_error=TEXT). The payment page is
 * REQ_URL?service=alipay.wap.auth.authAndExecute&request_token=TOKEN; when the
 * payment ends the page leads to call_back_url?out_trade_no=...&result=success|fail.
 */
public class Trade {
	/**
	 * Fixed return-page and notification addresses sent with every trade.
	 */
	static final String CALL_BACK_URL = "http://www.shop.example/phpForRSA/callback_url.php";
	static final String NOTIFY_URL = "http://www.shop.example/AliSecurity_new/notify_url.php";

	/**
	 * Supplies partner (geta), seller (getb) and the signing key (getc).
	 */
	private KzjJni kz = new KzjJni();

	public String doPost(Order order) throws IOException {
		// LinkedHashMap keeps insertion order, which fixes the order of both the signed text and
		// the form; a HashMap would change what gets signed.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("service", "alipay.wap.trade.create.direct");
		params.put("partner", kz.geta());
		params.put("seller", kz.getb());
		params.put("out_trade_no", order.getOrderNo());
		params.put("subject", getSubject(order));
		params.put("total_fee", order.getTotal());
		params.put("call_back_url", CALL_BACK_URL);
		params.put("notify_url", NOTIFY_URL);
		// The text to sign joins the raw values without URL encoding:
		// service=alipay.wap.trade.create.direct&partner=...&notify_url=..., ending before
		// sign_type.
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (content.length() > 0) {
				content.append("&");
			}
			content.append(e.getKey()).append("=").append(e.getValue());
		}
		String sign = Rsa.sign(content.toString(), kz.getc());
		params.put("sign_type", "RSA");
		// If signing failed, an empty sign is sent.
		params.put("sign", sign == null ? "" : sign);

		String body = post(TradeConfig.REQ_URL, params);
		String token = getParam(body, "request_token");
		// A reply such as res_error=... has no request_token, so it ends here with the whole body
		// in the message.
		if (StringUtil.isEmpty(token)) {
			throw new IOException("no request_token: " + body);
		}
		// The token is URL-encoded because it goes into a query string.
		return TradeConfig.REQ_URL + "?service=alipay.wap.auth.authAndExecute&request_token="
				+ URLEncoder.encode(token, "utf-8");
	}

	private String getSubject(Order order) {
		try {
			JSONObject jo = new JSONObject(order.getGoods());
			// Takes goods_name from the value under the goods JSON's first key;
			// {"12":{"goods_name":"X"}} gives X. An empty object, bad JSON or a missing name all
			// fall back to the order number.
			return jo.getJSONObject(jo.names().get(0).toString()).getString("goods_name");
		} catch (Exception e) {
			return order.getOrderNo();
		}
	}

	private String post(String url, Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (form.length() > 0) {
				form.append("&");
			}
			// Unlike the signed text, keys and values are URL-encoded here, and a null value is
			// sent as empty.
			form.append(URLEncoder.encode(e.getKey(), "utf-8")).append("=")
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "utf-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Connect and read each give up after 15 seconds.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(form.toString().getBytes("utf-8"));
			os.close();
			// The body of a non-200 answer is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("gateway answered " + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Reads until the end of the stream.
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			return new String(bos.toByteArray(), "utf-8");
		} finally {
			// disconnect runs on every path, including the exceptions above.
			conn.disconnect();
		}
	}

	private String getParam(String body, String name) throws IOException {
		// Splits on & and returns the first pair whose key matches exactly, URL-decoded;
		// request_token=ab%2Bc gives ab+c. Pairs with no = or an empty key are skipped, and null
		// is returned if none matches.
		for (String pair : body.trim().split("&")) {
			int i = pair.indexOf('=');
			if (i > 0 && pair.substring(0, i).equals(name)) {
				return URLDecoder.decode(pair.substring(i + 1), "utf-8");
			}
		}
		return null;
	}
}
