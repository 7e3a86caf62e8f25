/*
 * Keeps a static list of live activities so that finishProgram can close all of them in one call.
 */
package com.jalnedex.nox.android.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记着打开着的Activity(BaseActivity创建时加入，销毁时移除)，退出程序时全部关闭。
 */
public class ActivityStackControl {

	private static List<Activity> activities = new ArrayList<Activity>();

	public static void add(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Removing an activity that is not in the list does nothing.
	 */
	public static void remove(Activity activity) {
		activities.remove(activity);
	}

	public static void finishProgram() {
		// Iterates over a copy, so a remove() during the loop cannot disturb the iteration.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
