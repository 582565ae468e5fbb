/*
 * Fixed values for a WAP trade request: the gateway address, a total amount in yuan to the fen,
 * and a subject name.
 */
package com.obvivik.alipay.wap;

public class TradeConfig {

	/**
	 * 请求的URL，不可修改
	 */
	public static final String REQ_URL = "https://wappaygw.alipay.com/service/rest.htm";

	/**
	 * 总金额，以Yuan为单位，精确到分
	 */
	public static final String TOTAL_FEE = "0.01";

	/**
	 * 商品名称，例：超级比打机
	 */
	public static final String SUBJECT = "笔记本";
}
