/*
 * Base callback whose only built-in behaviour is the optional progress dialog. T is the type that
 * onSuccess receives.
 */
package com.jalnedex.nox.android.http.http;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * BaseDAL的请求回调，三个方法都在主线程调用；onSuccess收到的是返回的正文(String)。
 * isShowProgress为true时，onStart弹出等待框，onSuccess/onFailure关闭它，
 * 所以子类覆盖时要调super。
 */
public class AjaxCallBack<T> {

	private Context context;
	private boolean isShowProgress;
	private ProgressDialog progressDialog;

	public AjaxCallBack(Context context, boolean isShowProgress) {
		this.context = context;
		this.isShowProgress = isShowProgress;
	}

	public void onStart() {
		if (isShowProgress) {
			progressDialog = ProgressDialog.show(context, null, "正在加载,请稍后...");
		}
	}

	public void onSuccess(T t) {
		dismiss();
	}

	public void onFailure(Throwable t, String strMsg) {
		dismiss();
	}

	private void dismiss() {
		// Null when isShowProgress is false or onStart never ran, so this does nothing in those
		// cases.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
