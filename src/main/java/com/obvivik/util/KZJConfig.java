package com.obvivik.util;

public class KZJConfig {
	/**
	 * Broadcast by DownloadService when the update download ends (downloadTag 1) or fails (0).
	 */
	public static final String KZJAction_Update = "com.obvivik.action.UPDATE";
}
