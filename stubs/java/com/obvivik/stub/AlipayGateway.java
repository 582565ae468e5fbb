// Stand-in for Alipay's web payment gateway (https://wappaygw.alipay.com/service/rest.htm), a
// billing service, served by ShopServer. It creates a trade for each request and shows a payment
// page that leads to the merchant's call-back URL; nobody pays there, so the call-back says "fail",
// unless a test's own call (ShopServer.setAlipayPaid) makes it answer paid.
package com.obvivik.stub;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class AlipayGateway {
	static final String HOST = "wappaygw.alipay.com";
	private static final String PATH = "/service/rest.htm";

	private final Map<String, Map<String, String>> trades = new HashMap<String, Map<String, String>>();
	private boolean paid;

	synchronized void setPaid(boolean paid) {
		this.paid = paid;
	}

	/**
	 * The answer to a request for path with params: a form-encoded request_token (or res_error)
	 * for trade.create.direct, the payment page for auth.authAndExecute, or null.
	 */
	synchronized String answer(String path, Map<String, String> params) throws UnsupportedEncodingException {
		if (!path.equals(PATH)) {
			return null;
		}
		String service = value(params, "service");
		if (service.equals("alipay.wap.trade.create.direct")) {
			for (String name : new String[] { "out_trade_no", "total_fee", "call_back_url" }) {
				if (value(params, name).length() == 0) {
					return "res_error=" + URLEncoder.encode("missing " + name, "utf-8");
				}
			}
			String token = "T" + (trades.size() + 1) + Long.toHexString(System.nanoTime());
			trades.put(token, new HashMap<String, String>(params));
			return "request_token=" + token;
		} else if (service.equals("alipay.wap.auth.authAndExecute")) {
			Map<String, String> trade = trades.get(value(params, "request_token"));
			if (trade == null) {
				return "<html><body>交易不存在</body></html>";
			}
			String back = trade.get("call_back_url") + "?out_trade_no=" + URLEncoder.encode(trade.get("out_trade_no"), "utf-8")
					+ "&result=" + (paid ? "success" : "fail");
			return "<html><head><meta http-equiv=\"refresh\" content=\"3;url=" + back + "\"></head><body>"
					+ value(trade, "subject") + " ￥" + trade.get("total_fee") + "<br>" + (paid ? "支付成功" : "未支付")
					+ "<br><a href=\"" + back + "\">返回商户</a></body></html>";
		}
		return "res_error=" + URLEncoder.encode("unknown service", "utf-8");
	}

	private static String value(Map<String, String> params, String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}
}
