/*
 * Declares two no-argument callbacks, one for confirming and one for cancelling.
 */
package com.valrolor.android.com.IBase;

public interface IConfirmDialog {
	
	/**
	 * 点击“确定”后的回调方法
	 */
	void onConfirm();
	
	void onCancel();
}
