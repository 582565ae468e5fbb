/*
 * Holds one fixed file name as a public string constant.
 */
package com.obvivik.alipay;

public class PartnerConfig {
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin.apk";
}
