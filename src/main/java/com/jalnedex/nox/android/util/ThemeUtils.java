/*
 * Looks up resource ids by name at runtime, either through Resources.getIdentifier or by
 * reflection on the generated R classes.
 */
package com.jalnedex.nox.android.util;

import android.content.Context;

public class ThemeUtils {

	/** 设置里选定的主题包名(Settings)，没选时为本应用的包 */
	public static String getPackageName(Context context) {
		return Settings.getSetUpPackageName(context);
	}

	/** 在context(可为主题包的上下文)的资源里按名字找id，找不到为0 */
	public static int getResourceId(Context context, String name, String type) {
		// For example, ("icon", "drawable") searches context's package for drawable/icon.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/** 从context所在包的R类(R.type.name)读id，找不到为0 */
	public static int findResClassId(Context context, String type, String name) {
		try {
			// "R$" names the nested class, such as <package>.R$drawable. This needs the R class to
			// live under the context's package name.
			return Class.forName(context.getPackageName() + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
