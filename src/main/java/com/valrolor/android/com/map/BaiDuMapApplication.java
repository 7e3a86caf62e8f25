/*
 * Application subclass holding one static map engine reference that every map screen shares, plus
 * a listener that only logs the engine's network and permission callbacks; nothing in this class
 * creates or initialises the engine itself.
 */
package com.valrolor.android.com.map;

import android.app.Application;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

/**
 * 应用: holds the map engine the map screens share.
 */
public class BaiDuMapApplication extends Application {

	/** Created and initialised by the first map screen that finds it null. */
	public static BMapManager mBMapManager = null;

	/**
	 * Logs the map engine's network and key-check errors.
	 */
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int error) {
			// Only logs the code; no retry follows and the user is not told.
			Log.w("BaiDuMapApplication", "地图网络出错: " + error);
		}

		@Override
		public void onGetPermissionState(int error) {
			// 0 means the key was accepted.
			if (error != 0) {
				Log.w("BaiDuMapApplication", "地图授权Key校验失败: " + error);
			}
		}
	}
}
