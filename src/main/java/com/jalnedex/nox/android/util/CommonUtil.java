/*
 * Groups UI helpers bound to the Activity given at construction, plus static bitmap helpers that
 * need no Activity. The only state an instance keeps beyond the Activity is the footer view it
 * inflated most recently.
 */
package com.jalnedex.nox.android.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class CommonUtil {

	private Activity activity;
	/** addFootBar最近一次加载的列表底栏，调用方用它removeFooterView */
	public View loadingLayout;

	public CommonUtil(Activity activity) {
		this.activity = activity;
	}

	//是否有可用的网络
	public boolean checkNetWork() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network, which counts as offline.
		return info != null && info.isConnected();
	}

	public void showToast(String msg, boolean isLong) {
		Toast.makeText(activity, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** 加载一个新的列表底栏(如"正在加载")，记在loadingLayout里并返回 */
	public View addFootBar(int layoutId) {
		// Each call inflates a new view and replaces the earlier reference. With a null parent,
		// the root's layout params are ignored.
		loadingLayout = LayoutInflater.from(activity).inflate(layoutId, null);
		return loadingLayout;
	}

	/** 弹出日期选择，选定后按yyyy-MM-dd写进按钮 */
	public void getTime(final Button button) {
		// The picker opens on today's date.
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months start at 0, so 2013, 4, 6 becomes "2013-05-06".
				button.setText(String.format("%d-%02d-%02d", year, month + 1, day));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** 调用方自己dismiss返回的对话框 */
	public ProgressDialog showProgressDialog(String msg) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(msg);
		dialog.show();
		return dialog;
	}

	/** 按宽高缩小读取图片，图片不小于reqWidth x reqHeight的那一边不再缩 */
	public static Bitmap getSmallBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass reads only the dimensions and returns no bitmap.
		BitmapFactory.decodeFile(path, options);
		// reqWidth and reqHeight must be positive, or this divides by zero. Example: a 4000x3000
		// image at 800x600 gives min(5, 5)=5, which the decoder rounds down to 4. An image smaller
		// than the request gives 0, which max raises to 1.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / reqWidth, options.outHeight / reqHeight));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 下载网络图片，失败返回null；不要在主线程调用 */
	public static Bitmap getURLBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Throws for HTTP error statuses, and the catch below turns that into null.
			InputStream in = conn.getInputStream();
			// Also returns null when the bytes are not a decodable image.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 压成JPEG(质量100)的字节 */
	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so transparent pixels do not survive. Quality 100 gives the
		// largest output.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}
}
