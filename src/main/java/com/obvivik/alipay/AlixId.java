/*
 * Integer request codes, each formed as the shared base plus a fixed offset.
 */
package com.obvivik.alipay;

public final class AlixId {
	public static final int BASE_ID = 0;
	public static final int RQF_PAY = BASE_ID + 1;
	public static final int RQF_INSTALL_CHECK = BASE_ID + 2;
}
