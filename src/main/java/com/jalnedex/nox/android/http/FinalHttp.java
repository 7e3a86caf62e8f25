/*
 * Only holds the static request-header map that every request reads and updates.
 */
package com.jalnedex.nox.android.http;

import java.util.Map;

public class FinalHttp {

	/**
	 * 请求头，只有"Cookie"：服务器最近一次设的会话cookie(name=value; ...)。
	 * BaseDAL收到Set-Cookie时换成新的，之前为null；BaseWebView带着它加载页面。
	 */
	public static Map<String, String> clientHeaderMap;
}
