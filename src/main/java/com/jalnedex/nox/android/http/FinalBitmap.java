/*
 * Downloads each image on its own thread and sets it on the ImageView from the main thread through
 * the handler. The view's tag holds the URL of its latest request, and that tag decides which
 * result is shown.
 */
package com.jalnedex.nox.android.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.jalnedex.nox.android.util.CommonUtil;

/**
 * 在后台线程下载网络图片，解码后回到主线程显示。
 */
public class FinalBitmap {

	private Handler handler = new Handler(Looper.getMainLooper());

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	public void display(ImageView imageView, String url) {
		display(imageView, url, null, null);
	}

	/**
	 * 下载期间显示loadingBitmap，失败时显示failBitmap(为null时不换)。
	 * 控件被重用给了别的url(列表行复用)时，旧的结果不再显示。
	 */
	public void display(final ImageView imageView, final String url, Bitmap loadingBitmap,
			final Bitmap failBitmap) {
		// Set before the thread starts, so a later display call on the same view overwrites the
		// tag and makes this result stale.
		imageView.setTag(url);
		if (loadingBitmap != null) {
			imageView.setImageBitmap(loadingBitmap);
		}
		new Thread(new Runnable() {
			public void run() {
				// CommonUtil.getURLBitmap blocks and returns null on any failure, which leads to
				// the failBitmap branch.
				final Bitmap bitmap = CommonUtil.getURLBitmap(url);
				handler.post(new Runnable() {
					public void run() {
						// A stale result is dropped, so it never replaces the image for the view's
						// newer URL.
						if (!url.equals(imageView.getTag())) {
							return;
						}
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else if (failBitmap != null) {
							imageView.setImageBitmap(failBitmap);
						}
					}
				});
			}
		}).start();
	}
}
