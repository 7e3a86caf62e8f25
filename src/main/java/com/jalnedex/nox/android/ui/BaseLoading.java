/*
 * Splash screen that loads a layout by name, then either checks the app version or waits a fixed
 * time before moving on. Both paths end in mHandler. A CHECK_APK_SUCCESS message passes the
 * returned JSON to CheckVersion together with the success page, and SEND_MSG starts the success
 * page and closes this one.
 */
package com.jalnedex.nox.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.jalnedex.nox.android.util.CheckVersion;
import com.jalnedex.nox.android.util.Constants;

public class BaseLoading extends BaseActivity {

	/**
	 * Resolved through the theme context; a subclass can reassign it before onCreate runs.
	 */
	protected String layoutFileName ="loading";
	private Class successToPage;
	private Class failToPage;
	private CheckVersion checkVersion;
	private boolean isShowMsg=false;
	private  String LOGMSG="闪屏输出日志";
	private int SEND_MSG = 12013;
	protected TextView loading_msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(getResourceId(layoutFileName,"layout"));
		} catch (Exception e) {
			showToast("在layout里找不到" + layoutFileName + ".xml文件",true);
			Log.v(LOGMSG, "在layout里找不到" + layoutFileName + ".xml文件");
			e.printStackTrace();
		}
	}

	protected void initPage(Class successToPage,Class failToPage,String downApkUrl,String versionUrl,boolean isShowMsg){
		this.successToPage=successToPage;
		this.failToPage=failToPage;
		this.isShowMsg=isShowMsg;
		checkVersion=new CheckVersion(this,downApkUrl,versionUrl);
		checkVersion.checkApk(mHandler);
		// loading_msg stays null when isShowMsg is false or the view is missing, which is why the
		// handler checks it.
		if(isShowMsg){
			try {
				loading_msg = (TextView)findView("id","loading_msg");
				loading_msg.setText("正在检测版本...");
			} catch (Exception e) {
				showToast("在loading布局文件找不到ID为:loading_msg的TextView  或把isShowMsg设为false",true);
				Log.v(LOGMSG, "在loading布局文件找不到ID为:loading_msg的TextView  或把isShowMsg设为false");
				e.printStackTrace();
			}
		}
	}
	
	protected void initPage(Class goToPage,final int sleep){
		this.successToPage=goToPage;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// sleep is in milliseconds, and the message goes to mHandler so the page
					// switch runs on its thread.
					Thread.sleep(sleep);
					mHandler.sendEmptyMessage(SEND_MSG);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==Constants.CHECK_APK_SUCCESS){
				checkVersion.processedVersion(msg.getData().getString("json"),successToPage);
				if(isShowMsg){
					if (loading_msg!=null) {
						loading_msg.setText("");
					}
				}
			}
			if (msg.what==SEND_MSG) {
				startActivity(new Intent(BaseLoading.this,successToPage));
				finish();
			}
		}
	};

}
