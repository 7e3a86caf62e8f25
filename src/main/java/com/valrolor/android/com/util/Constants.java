/*
 * App-wide statics: a mutable login flag shared by all screens, and the push key.
 */
package com.valrolor.android.com.util;

public class Constants {

	/** 是否已登录: set on login and registration, cleared on logout. */
	public static boolean isLogin = false;

	/** 推送的API Key. */
	public static final String PUSH_API_KEY = "YOUR_PUSH_API_KEY";
}
