/*
 * Verifies the result string returned by the pay service. checkSign takes the text inside
 * result={...}, treats everything before &sign_type= as the signed content, and takes the quoted
 * value after &sign= as the signature. It then verifies both with Rsa.doCheck against the key from
 * KzjJni.getd(). getValue and getQuoted parse by plain index search, not by a full parser.
 */
package com.obvivik.alipay;

import com.obvivik.jni.KzjJni;

/**
 * 对安全支付服务返回的结果验签。结果形如
 * resultStatus={9000};memo={...};result={...&sign_type="RSA"&sign="..."}
 */
public class ResultChecker {
	/**
	 * The three outcomes checkSign can return.
	 */
	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	private String mContent;

	public ResultChecker(String content) {
		this.mContent = content;
	}

	/**
	 * 结果中没有需要验证的内容且交易未成功时返回RESULT_INVALID_PARAM；
	 * 成功的交易必须带有能用支付宝公钥验证的签名
	 */
	public int checkSign() {
		String result = getValue(mContent, "result");
		int signTypeIndex = result == null ? -1 : result.indexOf("&sign_type=");
		// No signed content was found: a resultStatus of 9000 without a signature counts as a
		// failed check, and any other status as invalid input.
		if (signTypeIndex < 0) {
			return "9000".equals(getValue(mContent, "resultStatus")) ? RESULT_CHECK_SIGN_FAILED
					: RESULT_INVALID_PARAM;
		}
		// For result {a=1&sign_type="RSA"&sign="xyz"}, the signed content is a=1 and the signature
		// is xyz.
		String signContent = result.substring(0, signTypeIndex);
		String sign = getQuoted(result, "&sign=");
		if (sign == null) {
			return RESULT_CHECK_SIGN_FAILED;
		}
		return Rsa.doCheck(signContent, sign, new KzjJni().getd()) ? RESULT_CHECK_SIGN_SUCCEED
				: RESULT_CHECK_SIGN_FAILED;
	}

	// name={value} 中的value；result取到最后一个}
	private static String getValue(String src, String name) {
		String start = name + "={";
		int begin = src.indexOf(start);
		if (begin < 0) {
			return null;
		}
		begin += start.length();
		// For result, the last } of the whole string is used, so braces inside the signed content
		// do not end it early; other names stop at the next }.
		int end = name.equals("result") ? src.lastIndexOf("}") : src.indexOf("}", begin);
		if (end < begin) {
			return null;
		}
		return src.substring(begin, end);
	}

	// key"value" 中的value
	private static String getQuoted(String src, String key) {
		// The key must be followed directly by a double quote; the value runs up to the next
		// quote.
		int begin = src.indexOf(key + "\"");
		if (begin < 0) {
			return null;
		}
		begin += key.length() + 1;
		int end = src.indexOf("\"", begin);
		if (end < 0) {
			return null;
		}
		return src.substring(begin, end);
	}
}
