// Stand-in for the push SDK's PushManager: records the last startWork call.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	public static Context context;
	public static int loginType;
	public static String apiKey;

	public static void startWork(Context context, int loginType, String apiKey) {
		PushManager.context = context;
		PushManager.loginType = loginType;
		PushManager.apiKey = apiKey;
	}
}
