/*
 * Asks a server for the latest version and either starts the update flow or moves on to another
 * activity. checkApk fetches the version text on a background thread and hands it to the caller's
 * Handler as a Message, and the caller then passes that text to processedVersion. processedVersion
 * parses it with DataConvert and compares the server's "CODE" with the installed version name as
 * floats. When no newer version is found, or parsing fails, it calls goToPage.
 */
package com.jalnedex.nox.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.AutoUpdate;

import java.util.Map;

public class CheckVersion {

	private Activity mContext;

	private HttpDownloader loader = null;

	private AutoUpdate autoupdate;
	private String versionUrl;

	public CheckVersion(Activity activity, String apkUrl, String versionUrl) {
		mContext = activity;
		this.versionUrl = versionUrl;
		loader = new HttpDownloader();

		autoupdate = new AutoUpdate(mContext, apkUrl);

	}

	public void checkApk(final Handler mHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String strResult = "";
				try {
					// Short pause before the request; with no network, strResult stays "" and is
					// still sent under CHECK_APK_SUCCESS.
					Thread.sleep(200);
					if (autoupdate.isNetworkAvailable(mContext)) {
						strResult = loader.download(versionUrl);
					}

					Message msg = new Message();
					msg.what = Constants.CHECK_APK_SUCCESS;
					// The body travels under the "json" key of the message's data bundle.
					Bundle bundle = msg.getData();
					bundle.putString("json", strResult);
					msg.setData(bundle);

					mHandler.sendMessage(msg);
				} catch (Exception e) {
					// Only exceptions reach here; a download that fails inside HttpDownloader
					// still arrives as success text that ends in "error".
					mHandler.sendEmptyMessage(Constants.CHECK_APK_FAIL);
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void processedVersion(String result, Class<?> clazz) {
		// compare the server's version with the installed one
		if (!result.equals(null) || !result.equals("")) {
			try {
				Map<String, String> map = DataConvert.toMap(result);
				boolean success = map.get("success").equals(Constants.SUCCESS);
				if (success) {
					// Both values are parsed as floats, so server "1.2" against installed "1.1"
					// gives 1.2 > 1.1 and starts the update; a non-numeric value throws and leads
					// to goToPage.
					float newCode = Float.parseFloat(map.get("CODE"));
					float code = Float.parseFloat(autoupdate.versionName);
					if (newCode > code) {
						autoupdate.setMsg(map.get("MSG"));
						autoupdate.check();
						// A global flag that other code can read to learn that an update was
						// found.
						Constants.FIND_NEW_VERSION = true;
					} else {
						goToPage(clazz);
					}
				} else {
					goToPage(clazz);
				}
			} catch (Exception e) {
				Log.i("\u68c0\u6d4b\u8bd5\u7248\u672c", "\u68c0\u6d4b\u8bd5\u7248\u672c\u51fa\u9519!" + e.getMessage());
				e.printStackTrace();
				goToPage(clazz);
			}
		}
	}

	private void goToPage(Class<?> clazz) {
		if (clazz != null) {
			final Intent main = new Intent(mContext, clazz);
			// REORDER_TO_FRONT brings an existing instance of the target to the front instead of
			// creating a new one, and finish removes this screen; a null class does nothing and
			// leaves this screen open.
			main.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mContext.startActivity(main);
			mContext.finish();
		}
	}
}
