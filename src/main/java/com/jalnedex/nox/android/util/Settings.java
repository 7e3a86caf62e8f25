/*
 * Saves and reads the chosen theme package name in private shared preferences. setUpPackage writes
 * it with commit, which saves synchronously, so a later getSetUpPackageName call sees the new
 * value. When nothing is saved, the app's own package name is returned, matching SetupActivity's
 * default theme.
 */
package com.jalnedex.nox.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	
	public static void setUpPackage(Context context, String packageName) {
        SharedPreferences settings = context.getSharedPreferences(
                Constants.PREF_KEY_THEME_PACKAGE, Context.MODE_PRIVATE);
        settings.edit().putString(Constants.PREF_KEY_THEME_PACKAGE, packageName)
                .commit();
	}
	
	public static String getSetUpPackageName(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                Constants.PREF_KEY_THEME_PACKAGE, Context.MODE_PRIVATE);
        return settings.getString(Constants.PREF_KEY_THEME_PACKAGE,
                context.getPackageName());
	}
}
