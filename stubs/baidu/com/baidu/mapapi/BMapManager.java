// Stand-in for the map SDK's BMapManager: keeps the key and listener given to init.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public String key;
	public MKGeneralListener listener;

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		this.key = key;
		this.listener = listener;
		return true;
	}
}
