/*
 * Activity base that hosts a WebView and a loading strip, both looked up from the subclass's
 * layout by resource name. A subclass calls initUrlPage to load a remote address, sending the
 * shared HTTP client's headers and cookie, or initHtmlPage to show an HTML string. Both turn off
 * caching, enable JavaScript and install a client that sets flag on any load error. onKeyDown
 * reads that flag: Back steps through page history until an error has occurred, after which it
 * closes the activity. The url field is written before the cookie sync, which reads it.
 */
package com.jalnedex.nox.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.jalnedex.nox.android.http.FinalHttp;

public class BaseWebView extends BaseActivity {

	protected LinearLayout publicloading;
	protected WebView webView;
	protected String url;
	/**
	 * Set once any page load reports an error and never cleared here. From then on, Back closes
	 * the activity instead of going back in history.
	 */
	protected boolean flag = false;
	protected ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void showProg() {
		publicloading.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	 * @param url
	 *            ：加载的url
	 * @param isShowZoom
	 *            ：是否显示缩放按钮
	 */
	protected void initUrlPage(String url, boolean isShowZoom) {
		// Must come first, because syncCookie and both loadUrl calls read the url field.
		setUrl(url);

		try {
			publicloading = (LinearLayout) findView("id", "publicloading");
			webView = (WebView) findView("id", "webview"); // 获取WebView
															// 实例
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setBuiltInZoomControls(isShowZoom);
			webView.getSettings().setSupportZoom(isShowZoom);
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			webView.getSettings().setJavaScriptEnabled(true); // 设置支持Javascript
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			syncCookie();
			try {
				// Sends the shared client's headers with the request; if this call throws, the
				// same page is loaded again without extra headers.
				webView.loadUrl(getUrl(),FinalHttp.clientHeaderMap);
			} catch (Exception e) {
				webView.loadUrl(getUrl());
				e.printStackTrace();
			}
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); // 滚动条样式
			webView.setWebChromeClient(new WebChromeClient() {
				// Shows the strip again whenever progress arrives while it is hidden, so each new
				// navigation shows it, and hides it at 100. progress runs from 0 to 100 and is
				// scaled by 100 to the 0 to 10000 range that Activity.setProgress takes, e.g. 45
				// becomes 4500.
				public void onProgressChanged(WebView view, int progress) {
					if (publicloading.getVisibility() == View.GONE) {
						showProg();
					}
					// 在标题栏显示进度
					BaseWebView.this.setProgress(progress * 100);
					// 当加载完毕，关闭进度对话框
					if (progress == 100) {
						publicloading.setVisibility(View.GONE);
					}
				}
			});
			webView.setWebViewClient(new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					flag = true;
				}
			});
		} catch (Exception e) {
			// Any failure in the setup above, such as a missing view, ends here with a toast;
			// settings applied before the failure stay in effect.
			showToast(
					"在布局文件里找不到控件LinearLayout ID为publicloading或找不到WebView ID为webview,请认真检查是否缺少这两个控件!",
					true);
			e.printStackTrace();
		}

	}

	/**
	 * 加载html页面
	 * 
	 * @param html
	 *            html
	 * @param isShowZoom
	 *            ：是否显示缩放按钮
	 */
	protected void initHtmlPage(String html, boolean isShowZoom) {
		try {
			publicloading = (LinearLayout) findView("id", "publicloading");
			webView = (WebView) findView("id", "webview"); // 获取WebView
															// 实例
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setBuiltInZoomControls(isShowZoom);
			webView.getSettings().setSupportZoom(isShowZoom);
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			webView.getSettings().setJavaScriptEnabled(true); // 设置支持Javascript
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			if (html != null) {
				// 先转义%，再转义#，避免%23被二次转义
				String content = html.replaceAll("%", "%25");
				// Example: "5%#" becomes "5%25#" and then "5%25%23"; escaping # first would turn
				// it into "5%2523".
				content = content.replaceAll("#", "%23");
				// Only an exact run of seven <br> tags is removed; shorter runs are left in the
				// page.
				webView.loadData(content.replace(
						"<br><br><br><br><br><br><br>", ""), "text/html",
						"UTF-8");

			} else {
				// A null html still loads an empty document, so the view is cleared rather than
				// keeping old content.
				webView.loadData("", "text/html", "UTF-8");
			}

			webView.setWebViewClient(new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					flag = true;
				}
			});
		} catch (Exception e) {
			showToast(
					"在布局文件里找不到控件LinearLayout ID为publicloading或找不到WebView ID为webview,请认真检查是否缺少这两个控件!",
					true);
			e.printStackTrace();
		}
	}

	public String getUrl() {
		return url;
	}

	private void setUrl(String url) {
		this.url = url;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// Back is handled here only when the WebView has history; otherwise the default
				// handling runs. Returning true consumes the key in both branches.
				if (webView.canGoBack()) {
					if (flag) {
						if (publicloading != null) {
							publicloading.setVisibility(View.GONE);
						}
						finish();
					} else {
						if (webView != null) {
							webView.goBack();
						}
					}
					return true;
				}
			} catch (Exception e) {
				showToast("webView没有定义或在布局文件找不到id为webview的控件", true);
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void syncCookie() {
		// createInstance must run before getInstance can be used. The cookie from the shared
		// header map is set for the current url, and sync writes it out. Nothing is set when the
		// map is null.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		if (FinalHttp.clientHeaderMap != null) {
			String cookie = FinalHttp.clientHeaderMap.get("Cookie");
			cookieManager.setCookie(url, cookie);
			CookieSyncManager.getInstance().sync();
		}
	}

}
