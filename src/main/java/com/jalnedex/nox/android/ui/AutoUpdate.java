/*
 * Shows an update dialog and, once the user confirms, downloads the file at the given URL on a
 * background thread into the app's data directory, then hands it to the system viewer or
 * installer. check() opens the dialog only when a network is connected, and the confirm button
 * starts downloadTheFile, which derives the file name and spawns doDownloadTheFile. The worker
 * reports back through mHandler with codes 0 (started), 1 (progress), 3 (done), 2 (cancelled) and
 * -1 (failed). The handler then updates the dialog, opens the file, or finishes the activity.
 */
package com.jalnedex.nox.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnedex.nox.android.util.ThemeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AutoUpdate {

	private ProgressDialog dialog;
	public Activity activity = null; 
	public int versionCode = 0;
	public String versionName = "";
	private ProgressBar mProgress;
	private final static String TAG = "AutoUpdate";
	private HttpURLConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	private File myTempFile;
	private int progress;
	private TextView pMsg;
	private Dialog mDownloadDialog;
	private String currentTempFilePath = "";
	private String fileEx = "";
	private String fileNa = "";
	private String strURL = "";
	/**
	 * Set by the cancel button on the UI thread and polled by the download loop, which stops at
	 * the next chunk and then reports code 2.
	 */
	private boolean cancelUpdate = false;
	private String Msg = "";
	private int DownedFileLength = 0;// 已经下载文件长度
	/**
	 * Filled from the response's content length, so it is -1 when the server sends none, and the
	 * handler then shows 0%.
	 */
	private int FileLength = 0;// 总共下载文件的长度

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * this object; the dialog and activity calls below rely on that being the UI thread, while the
	 * worker thread only posts codes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case 1:
				// Integer percentage: 512000 of 1024000 bytes gives 51200000 / 1024000 = 50, and a
				// non-positive total shows 0.
				int percent = FileLength > 0 ? DownedFileLength * 100 / FileLength : 0;
				mProgress.setProgress(percent);
				pMsg.setText(Html.fromHtml("已下载 <font color='red'>" + percent
						+ "%</font>," + "(" + DownedFileLength + "b" + "/"
						+ FileLength + "b)请稍等..."));
				break;
			case 3:
				if (mDownloadDialog != null) {
					mDownloadDialog.dismiss();
				}
				// myTempFile was assigned by the worker before it sent code 3.
				openFile(myTempFile);
				break;
			case 2:
				if (mDownloadDialog != null) {
					mDownloadDialog.dismiss();
				}
				activity.finish();
				break;
			case -1:
				if (mDownloadDialog != null) {
					mDownloadDialog.dismiss();
				}
				Toast.makeText(activity, "下载失败,请稍后再试", Toast.LENGTH_LONG).show();
				// Removes whatever part of the file was written before the failure.
				delFile();
				activity.finish();
				break;
			case 0:
				pMsg.setText("正在为您下载最新版本,开始已下载 " + DownedFileLength + "%请稍等...");
				break;
			default:
				break;
			}
		};
	};

	public String getMsg() {
		return Msg;
	}

	public void setMsg(String msg) {
		this.Msg = msg;
	}

	/**
	 * 请使用此构造函数，downApkUrl为下载apk地址
	 * 
	 * @param activity
	 * @param downApkUrl
	 */
	public AutoUpdate(Activity activity, String downApkUrl) {
		this.activity = activity;
		strURL = downApkUrl;
		// Reads versionCode and versionName at construction; if the lookup fails they keep 0 and
		// the empty string.
		getCurrentVersion();
	}

	public void check() {
		if (isNetworkAvailable(activity)) {
			showDownloadDialog();
		}
	}

	/**
	 * Returns true only when an active network reports connected; any exception, such as a missing
	 * system service, yields false.
	 */
	public boolean isNetworkAvailable(Context ctx) {
		boolean isAvailable = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				isAvailable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAvailable;
	}

	// 显示下载信息
	private void showDownloadDialog() {
		// Style, layout and view ids are resolved by name through ThemeUtils, so a missing
		// resource throws into the catch, which shows a toast instead of the dialog because show()
		// is the last step.
		try {
			mDownloadDialog = new Dialog(activity,ThemeUtils.getResourceId(activity, "dialog",
							"style"));
			// Back cannot dismiss it, so the user leaves only through the cancel button, which
			// also finishes the activity.
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.setContentView(ThemeUtils.getResourceId(activity, "down_dialog",
					"layout"));
			final TextView ptitle =  (TextView)mDownloadDialog.findViewById(ThemeUtils.findResClassId(
					activity, "id", "pTitle"));
			ptitle.setText("版本更新");

			pMsg =(TextView)mDownloadDialog.findViewById(ThemeUtils.findResClassId(activity, "id",
					"pMsg"));
			pMsg.setText(Html.fromHtml(getMsg()));

			mProgress =(ProgressBar)mDownloadDialog.findViewById(ThemeUtils.findResClassId(activity,
					"id", "update_progress"));
			final Button confirm_btn =(Button)mDownloadDialog.findViewById(ThemeUtils.findResClassId(
					activity, "id", "confirm_btn"));
			confirm_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mProgress.setVisibility(View.VISIBLE);
					confirm_btn.setVisibility(View.GONE);
					ptitle.setText("正在下载");
					pMsg.setText("正在为您下载最新版本,已下载 " + progress + "%请稍等...");
					downloadTheFile(strURL);
				}
			});
			Button cancel_btn = (Button) mDownloadDialog.findViewById(ThemeUtils.findResClassId(
					activity, "id", "cancel_btn"));
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 设置取消状态
					mDownloadDialog.dismiss();
					// If a download is running, this flag makes the worker stop and send code 2.
					cancelUpdate = true;
					mProgress.setVisibility(View.GONE);
					activity.finish();
				}
			});
			mDownloadDialog.show();
		} catch (Exception e) {
			Toast.makeText(activity, "找不到down_dialog.xml文件或缺少相关要素，详情请让阅读帮助文档!",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	public void showWaitDialog() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage("正在下载请稍后....");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	public void getCurrentVersion() {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	// 从下载地址取文件名和扩展名，在新线程中下载
	private void downloadTheFile(final String strPath) {
		// 最后一个"/"之后没有"."时(如servlet地址)，整段为文件名，扩展名为空
		int slash = strURL.lastIndexOf("/");
		int dot = strURL.lastIndexOf(".");
		if (dot <= slash) {
			dot = strURL.length();
		}
		fileEx = dot < strURL.length() ? strURL.substring(dot + 1).toLowerCase() : "";
		fileNa = strURL.substring(slash + 1, dot);
		try {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						doDownloadTheFile(strPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			th.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int doDownloadTheFile(String strPath) throws Exception {
		int error = -1;
		if (!URLUtil.isNetworkUrl(strPath)) {
			Log.i(TAG, "getDataSource() It's a wrong URL!");
		} else {
			try {
				URL url = new URL(strPath);
				// The connection and both streams are fields so the catch block can close
				// whichever were opened.
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(30000);
				inputStream = connection.getInputStream();
				FileLength = connection.getContentLength();

				// 存在本应用的数据目录(getFilesDir的上一级)
				myTempFile = new File(activity.getFilesDir().getParentFile(), fileNa + "."
						+ fileEx);
				// Kept as a path so delFile can remove the file after a failure.
				currentTempFilePath = myTempFile.getAbsolutePath();
				outputStream = new FileOutputStream(myTempFile);
				mHandler.sendEmptyMessage(0);
				byte buffer[] = new byte[2048];
				int temp;
				// The read happens before the cancel test, so after cancellation one more chunk
				// may be read but is never written.
				while (((temp = inputStream.read(buffer)) != -1)
						&& (!cancelUpdate)) {
					outputStream.write(buffer, 0, temp);
					DownedFileLength += temp;
					// Each chunk of up to 2048 bytes posts one progress message.
					mHandler.sendEmptyMessage(1);
				}
				outputStream.flush();
				if (cancelUpdate == true) {
					connection.disconnect();
					inputStream.close();
					outputStream.close();
					mHandler.sendEmptyMessage(2);
					return 0;
				} else {
					connection.disconnect();
					inputStream.close();
					outputStream.close();
					// Mode 644 makes the file in the private data directory readable by another
					// app, such as the installer opened by code 3.
					String command = "chmod 644 " + currentTempFilePath;
					Log.i("zyl", "command = " + command);
					Runtime runtime = Runtime.getRuntime();
					// waitFor makes the permission change finish before the handler opens the
					// file.
					runtime.exec(command).waitFor();
					mHandler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				// Streams are closed before disconnecting, and close errors are ignored so the
				// failure code is still sent.
				try {
					if (outputStream != null) outputStream.close();
					if (inputStream != null) inputStream.close();
				} catch (Exception ignored) {
				}
				if (connection != null) connection.disconnect();
				mHandler.sendEmptyMessage(error);
				e.printStackTrace();
			}
		}
		return error;
	}

	// 在下载完毕后自动打开安装界面
	private void openFile(File f) {
		Intent intent = new Intent();
		// Lets the viewer start in its own task, since this activity finishes right after.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		activity.startActivity(intent);
		activity.finish();
	}

	// 删除下载的临时文件
	public void delFile() {
		Log.i(TAG, "The TempFile(" + currentTempFilePath + ") was deleted.");
		File myFile = new File(currentTempFilePath);
		if (myFile.exists()) {
			myFile.delete();
		}
	}

	// 从文件名中找出文件类型，等下打开文件用到
	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		// Takes the text after the last dot, or the whole name when there is none, so nox.apk
		// gives apk and song.MP3 gives mp3.
		String end = fName
				.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		if (end.equals("apk")) {
		} else {
			type += "/*";
		}
		return type;
	}
}
