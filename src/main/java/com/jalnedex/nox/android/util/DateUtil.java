/*
 * Reformats server timestamps for display. Both formatters are created on each call, so nothing is
 * shared between threads.
 */
package com.jalnedex.nox.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

	/**
	 * 列表里显示的时间：服务器的"yyyy-MM-dd HH:mm[:ss]"变成"MM-dd HH:mm"，
	 * 如"2013-05-06 08:30:00"为"05-06 08:30"；认不出的文本(如"null")原样返回。
	 */
	public static String getDate(String time) {
		try {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
					.format(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(time));
		} catch (ParseException e) {
			return time;
		}
	}
}
