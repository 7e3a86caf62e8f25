/*
 * Builds a new loading dialog on each call and returns it unshown. Nothing is shared between
 * calls.
 */
package com.valrolor.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 加载对话框
 */
public class CustomeProgressDialog {

	/**
	 * Builds (not shows) a dialog of R.layout.progressdialog: the img image turns with
	 * loading_animation above msg. Only dismiss() closes it.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.progressdialog, null);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		// The animation is attached to the image here, before the dialog is shown.
		img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		((TextView) view.findViewById(R.id.msg)).setText(msg);
		// The theme comes from R.style.loading_dialog. A Dialog needs a Context that can host a
		// window, such as an Activity.
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// The back key and outside touches cannot cancel it.
		dialog.setCancelable(false);
		dialog.setContentView(view);
		return dialog;
	}
}
