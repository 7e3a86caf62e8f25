/*
 * Shared constants: Handler message codes for the version check, status texts, the "true"/"false"
 * strings compared with the server's "success" field, Android resource type names, and preference
 * keys.
 */
package com.jalnedex.nox.android.util;

public class Constants {

	/**
	 * These message codes are sent by CheckVersion.checkApk, and the receiving Handler tells the
	 * two outcomes apart by them.
	 */
	public static final int CHECK_APK_SUCCESS = 101;
	public static final int CHECK_APK_FAIL = 102;
	public static final String SUCCESS_MSG = "数据加载成功";
	public static final String FAIL_EMPTY_MSG = "没有加载数据";
	public static final String FAIL_KEYS_MSG = "认证失败";
	public static final String FAIL_INNER_MSG = "数据解析失败";
	public static final String FAIL_SERVER_MSG = "服务器未响应";

	public static final String SUCCESS = "true";
	public static final String FAIL = "false";

	public static final String STYLE = "style";

	/**
	 * Mutable: CheckVersion sets it to true when the server reports a higher version.
	 */
	public static boolean FIND_NEW_VERSION = false;

	public static final String R_STRING = "string";
	public static final String DRAWABLE = "drawable";
	public static final String R_COLOR = "color";
	public static final String LAYOUT = "layout";
	public static final String R_ID = "id";
	public static final String R_DRAWABLE = "drawable";
	public static final String R_STYLE = "style";
	public static final String R_ATTR = "attr";
	public static final String R_MENU = "menu";
	public static final String R_LAYOUT = "layout";

	/**
	 * Settings uses this both as the preferences file name and as the key inside it.
	 */
	public static final String PREF_KEY_THEME_PACKAGE = "PREF_KEY_THEME_PACKAGE";
	public static final String REMEMBER_PASSWORD = "USER_REMEMBER_PASSWORD";

}
