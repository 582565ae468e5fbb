/*
 * Holds one fixed HTTPS address as a public string constant.
 */
package com.obvivik.alipay;

public class Constant {
	public static final String server_url = "https://msp.alipay.com/x.htm";

}
