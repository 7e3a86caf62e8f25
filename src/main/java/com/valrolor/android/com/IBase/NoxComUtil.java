/*
 * Lazily created singleton with no state of its own, offering a shared confirm dialog.
 */
package com.valrolor.android.com.IBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 公共界面工具
 */
public class NoxComUtil {

	private static NoxComUtil instance;

	public static NoxComUtil getInstance() {
		// Created on the first call, and the same instance is returned afterwards.
		if (instance == null) {
			instance = new NoxComUtil();
		}
		return instance;
	}

	/**
	 * 确认对话框: 确定 calls onConfirm, 取消 calls onCancel.
	 */
	public void showConfirmDialog(Activity activity, String title, String msg, final IConfirmDialog confirmDialog) {
		// Shown at once. Dismissing it with the back key calls neither onConfirm nor onCancel.
		// confirmDialog must not be null.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog.onConfirm();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog.onCancel();
					}
				}).show();
	}
}
