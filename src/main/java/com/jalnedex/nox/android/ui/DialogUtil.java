/*
 * Shows small modal dialogs on top of an Activity, resolving the dialog style, layouts and view
 * ids by name through ThemeUtils at run time. Most methods follow the same steps: create a Dialog
 * with the style named dialog, set the confirm_dialog layout, fill the title and message views,
 * wire a confirm and a cancel button, then show it. The cancel button only dismisses. The methods
 * differ in what confirm does: exit the whole process, finish the Activity, send a Handler
 * message, place a phone call or open wireless settings. Any exception while building a dialog is
 * caught and reported as a long toast and a log line instead of being thrown.
 */
package com.jalnedex.nox.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Process;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnedex.nox.android.util.ActivityStackControl;
import com.jalnedex.nox.android.util.ThemeUtils;

public class DialogUtil {

	/**
	 * The Activity every dialog is attached to. It is also the one that button handlers finish or
	 * use to start intents.
	 */
	private Activity context;
	/**
	 * Shared error text for the methods built on confirm_dialog; showMsg uses its own text because
	 * it needs a different layout and button.
	 */
	private String showErrorMsg = "请检查Style是否有dialog样式,布局文件是否有confirm_dialog.xml,是否有两个TextView ID分别为pTitle,pMsg，是否有两个Button ID为别为:confirm_btn,cancel_btn";

	public DialogUtil(Activity context) {
		this.context = context;
	}

	/**
	 * Same quit flow as showQuitDialogFromXML, but the content view is a QuitDialog built in code,
	 * so only the style has to exist in resources. The QuitDialog's public fields supply the
	 * title, message and both buttons.
	 */
	public void showQuitDialogFromConfig(String title, String msg) {
		try {
			View view = new QuitDialog(context);
			final Dialog builder = new Dialog(context,ThemeUtils.getResourceId(context, "dialog", "style"));
			builder.setContentView(view);
			TextView ptitle = ((QuitDialog) view).title;
			TextView pMsg = ((QuitDialog) view).content;
			ptitle.setText(title);
			pMsg.setText(msg);
			final Button confirm_btn = ((QuitDialog) view).ok;
			final Button cancel_btn = ((QuitDialog) view).cancel;
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled first so a second tap cannot start the exit sequence again while it
					// runs.
					confirm_btn.setEnabled(false);
					sysExit();
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
			// A touch outside the dialog does not close it; only the buttons (or Back) do. Only
			// some methods in this class make this call.
			builder.setCanceledOnTouchOutside(false);
			builder.show();
		} catch (Exception e) {
			Toast.makeText(context,showErrorMsg,Toast.LENGTH_LONG).show();
			Log.v("自定义弹框：", showErrorMsg);
			e.printStackTrace();
		}

	}

	public void showQuitDialogFromXML(String title, String msg) {
		try {
			final Dialog builder = new Dialog(context,ThemeUtils.getResourceId(context, "dialog", "style"));
			builder.setContentView(ThemeUtils.getResourceId(context,
					"confirm_dialog", "layout"));
			// Views are looked up on the Dialog after setContentView; before that call,
			// findViewById has no content to search.
			TextView ptitle = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pTitle"));
			TextView pMsg = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pMsg"));
			ptitle.setText(title);
			pMsg.setText(msg);
			final Button confirm_btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "confirm_btn"));
			final Button cancel_btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "cancel_btn"));
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					confirm_btn.setEnabled(false);
					sysExit();
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
			builder.setCanceledOnTouchOutside(false);
			builder.show();
		} catch (Exception e) {
			Toast.makeText(context,showErrorMsg,Toast.LENGTH_LONG).show();
			Log.v("自定义弹框：", showErrorMsg);
			e.printStackTrace();
		}

	}
	
	/**
	 * Like the quit dialog, but confirm only finishes the Activity. The message is parsed as HTML,
	 * so markup such as <br> or <b> is rendered rather than shown as text.
	 */
	public void showBackDialog(String title, String Msg) {
		try {
			final Dialog builder = new Dialog(context,ThemeUtils.getResourceId(context, "dialog", "style"));
			builder.setContentView(ThemeUtils.getResourceId(context,
					"confirm_dialog", "layout"));
			TextView ptitle = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pTitle"));
			TextView pMsg = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pMsg"));
			ptitle.setText(title);
			pMsg.setText(Html.fromHtml(Msg));
			final Button confirm_btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "confirm_btn"));
			final Button cancel_btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "cancel_btn"));
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					context.finish();			
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			Toast.makeText(context,showErrorMsg,Toast.LENGTH_LONG).show();
			Log.v("自定义弹框：", showErrorMsg);
			e.printStackTrace();
		}

	}

	public void showPlainQuitDialog(String title, String msg) {
		try {
			// Uses the default dialog theme rather than the named style. The layout is inflated
			// into a new RelativeLayout, and that layout becomes the content view.
			final Dialog builder = new Dialog(context);
			RelativeLayout mainLayout = new RelativeLayout(context);
			View.inflate(context, ThemeUtils.getResourceId(context, "confirm_dialog", "layout"), mainLayout);
			builder.setContentView(mainLayout);
			TextView ptitle = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pTitle"));
			TextView pMsg = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pMsg"));
			ptitle.setText(title);
			pMsg.setText(Html.fromHtml(msg));
			final Button confirm_btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "confirm_btn"));
			final Button cancel_btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "cancel_btn"));
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					context.finish();
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			Toast.makeText(context,showErrorMsg,Toast.LENGTH_LONG).show();
			Log.v("自定义弹框：", showErrorMsg);
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param title
	 *            ：标题
	 * @param Msg
	 *            ：消息内容
	 * @param mHandler
	 *            ：传入的handler
	 * @param resultMsg
	 *            ：需要发送的消息Msg
	 */
	public void showConfirmDialog(String title, String Msg,
			final android.os.Handler mHandler, final int resultMsg) {
		// Confirm sends resultMsg as an empty message to mHandler and closes the dialog, leaving
		// the caller to decide what that message does. With a null handler, confirm shows a toast
		// and the dialog stays open.
		try {
			final Dialog builder = new Dialog(context,ThemeUtils.getResourceId(context, "dialog", "style"));
			builder.setContentView(ThemeUtils.getResourceId(context,
					"confirm_dialog", "layout"));
			TextView ptitle = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pTitle"));
			TextView pMsg = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pMsg"));
			ptitle.setText(title);
			pMsg.setText(Html.fromHtml(Msg));
			final Button confirm_btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "confirm_btn"));
			final Button cancel_btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "cancel_btn"));
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(resultMsg);
						builder.dismiss();
					} else {
						Toast.makeText(context, "Handler 没有实例化!",Toast.LENGTH_LONG).show();
					}
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			Toast.makeText(context,showErrorMsg,Toast.LENGTH_LONG).show();
			Log.v("自定义弹框：", showErrorMsg);
			e.printStackTrace();
		}

	}

	/**
	 * telNo is appended to tel: unchanged, e.g. 12345 becomes tel:12345.
	 */
	public void showCallDialog(String title, String msg, final String telNo) {
		try {
			final Dialog builder = new Dialog(context,ThemeUtils.getResourceId(context, "dialog", "style"));
			builder.setContentView(ThemeUtils.getResourceId(context,
					"confirm_dialog", "layout"));
			TextView ptitle = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pTitle"));
			TextView pMsg = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pMsg"));
			ptitle.setText(title);
			pMsg.setText(msg);
			final Button confirm_btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "confirm_btn"));
			final Button cancel_btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "cancel_btn"));
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty number shows a toast instead of dialing; the dialog is dismissed in
					// both cases.
					if (!telNo.equals("")) {
						// ACTION_CALL dials at once without showing the dialer, which requires the
						// app to hold the call permission.
						Intent callTel = new Intent("android.intent.action.CALL",Uri.parse("tel:"+ telNo));
						context.startActivity(callTel);
					} else {
						Toast.makeText(context, "无效的电话号码", Toast.LENGTH_SHORT).show();
					}
					builder.dismiss();
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
			builder.setCanceledOnTouchOutside(false);
			builder.show();
		} catch (Exception e) {
			Toast.makeText(context,showErrorMsg,Toast.LENGTH_LONG).show();
			Log.v("自定义弹框：", showErrorMsg);
			e.printStackTrace();
		}

	}

	/** 退出当前进程 */
	public void sysExit() {
		/* 返回Activity的桌面 */
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		// The home screen is brought forward first, then finishProgram runs, then the process is
		// ended. NEW_TASK lets the launcher start in its own task.
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(startMain);
		/* 关闭系统进程 */
		ActivityStackControl.finishProgram();
		System.exit(0);
		Process.killProcess(Process.myPid());
	}

	/**
	 * Single-button message box that uses the layout named dialog with a pBtn button instead of
	 * confirm_dialog; the button only dismisses.
	 */
	public void showMsg(String title, String msg) {
		try {
			final Dialog builder = new Dialog(context,ThemeUtils.getResourceId(context, "dialog", "style"));
			builder.setContentView(ThemeUtils.getResourceId(context, "dialog",
					"layout"));
			TextView ptitle = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pTitle"));
			TextView pMsg = (TextView) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pMsg"));
			ptitle.setText(title);
			pMsg.setText(msg);
			Button btn = (Button) builder.findViewById(ThemeUtils
					.findResClassId(context, "id", "pBtn"));
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			Toast.makeText(context,"请检查Style是否有dialog样式,布局文件是否有dialog.xml,是否有两个TextView ID分别为pTitle,pMsg，是否有Button ID为:pBtn",Toast.LENGTH_LONG).show();
			Log.v("自定义弹框：", "请检查Style是否有dialog样式,布局文件是否有confirm_dialog.xml,是否有两个TextView ID分别为pTitle,pMsg，是否有Button ID为:pBtn");
			e.printStackTrace();
		}

	}
	
	/**
	 * Takes no text: the title and message are fixed and ask whether to open network settings.
	 * Confirm opens the wireless settings screen and closes the dialog.
	 */
	public void showSettingNetworkDialog() {
		try {
			final Dialog builder = new Dialog(context,ThemeUtils.getResourceId(context, "dialog", "style"));
			builder.setContentView(ThemeUtils.getResourceId(context, "confirm_dialog","layout"));
			TextView ptitle = (TextView) builder.findViewById(ThemeUtils.findResClassId(context, "id", "pTitle"));
			TextView pMsg = (TextView) builder.findViewById(ThemeUtils.findResClassId(context, "id", "pMsg"));
			ptitle.setText("没有可用的网络!");
			pMsg.setText("是否对网络进行设置?");
			final Button confirm_btn = (Button) builder.findViewById(ThemeUtils.findResClassId(context, "id", "confirm_btn"));
			final Button cancel_btn = (Button) builder.findViewById(ThemeUtils.findResClassId(context, "id", "cancel_btn"));
			confirm_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));  
					builder.dismiss();
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			Toast.makeText(context,showErrorMsg,Toast.LENGTH_LONG).show();
			Log.v("自定义弹框：", showErrorMsg);
			e.printStackTrace();
		}

	}
}
