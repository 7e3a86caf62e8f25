/*
 * Sends HTTP requests and reports each one through an AjaxCallBack. get, post and upload only
 * choose the URL, the body and the Content-Type. request then calls onStart on the main thread,
 * runs send on a new thread, and posts onSuccess or onFailure back through the main-thread
 * handler. send applies the headers shared in FinalHttp.clientHeaderMap and writes either a
 * url-encoded or a multipart body. keepCookie then stores any new session cookie in that map, so
 * later requests send it.
 */
package com.jalnedex.nox.android.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnedex.nox.android.http.entity.FormFile;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据访问基类：请求在后台线程经HttpURLConnection发出(UTF-8)，回调在主线程。
 * 失败(IOException或非2xx)时onFailure收到异常和Constants.FAIL_SERVER_MSG。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BaseDAL {

	// Separates the multipart parts, so it must never appear inside a field value or file's bytes.
	private static final String BOUNDARY = "----FormBoundary7MA4YWxkTrZu0gW";
	protected Context context;
	// Bound to the main looper, so every posted Runnable runs on the UI thread.
	private Handler handler = new Handler(Looper.getMainLooper());

	public BaseDAL(Context context) {
		this.context = context;
	}

	/** params拼成查询串，可为null */
	public void get(String url, AjaxCallBack callBack, Map<String, String> params) {
		String query = encode(params);
		// An empty or null params map leaves the URL unchanged. For example, {q="a b"} gives
		// url?q=a+b.
		request(query.equals("") ? url : url + "?" + query, callBack, null, null, null);
	}

	/** params作表单正文(application/x-www-form-urlencoded) */
	public void post(String url, AjaxCallBack callBack, Map<String, String> params) {
		request(url, callBack, params, null, "application/x-www-form-urlencoded; charset=UTF-8");
	}

	/** params和files一起作multipart/form-data正文 */
	public void upload(String url, AjaxCallBack callBack, Map<String, String> params, List<FormFile> files) {
		request(url, callBack, params, files, "multipart/form-data; boundary=" + BOUNDARY);
	}

	private void request(final String url, final AjaxCallBack callBack, final Map<String, String> params,
			final List<FormFile> files, final String contentType) {
		// On the main thread, onStart runs at once, before the request starts. Otherwise it is
		// posted ahead of the result, and the queue's order keeps it first.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callBack.onStart();
		} else {
			handler.post(new Runnable() {
				public void run() {
					callBack.onStart();
				}
			});
		}
		// Each request gets its own new thread. There is no pool and no way to cancel.
		new Thread(new Runnable() {
			public void run() {
				try {
					final String body = send(url, params, files, contentType);
					handler.post(new Runnable() {
						public void run() {
							callBack.onSuccess(body);
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						public void run() {
							callBack.onFailure(e, Constants.FAIL_SERVER_MSG);
						}
					});
				}
			}
		}).start();
	}

	/** contentType为null时发GET，否则POST */
	private String send(String url, Map<String, String> params, List<FormFile> files, String contentType)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Milliseconds: 10 s to connect and 30 s between reads.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Read fresh for every request, so a cookie stored by an earlier response is sent
			// here.
			Map<String, String> headers = FinalHttp.clientHeaderMap;
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					conn.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			// get passes a null contentType, so only post and upload reach this branch.
			if (contentType != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				if (files == null) {
					out.write(encode(params).getBytes("UTF-8"));
				} else {
					writeMultipart(out, params, files);
				}
				out.close();
			}
			// This call sends the request and reads the status line.
			int code = conn.getResponseCode();
			// Runs before the status check, so cookies set by error responses are kept too.
			keepCookie(conn);
			// For example, 404 or 500 becomes an IOException carrying the code and URL, which then
			// goes to onFailure.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// Always decoded as UTF-8, whatever charset the response declares.
			return bytes.toString("UTF-8");
		} finally {
			// In finally, so the connection is released on both success and failure.
			conn.disconnect();
		}
	}

	/** 服务器设了cookie时，把各个name=value存进FinalHttp.clientHeaderMap的"Cookie" */
	private void keepCookie(HttpURLConnection conn) {
		StringBuilder sb = new StringBuilder();
		// The status line appears under a null key. equalsIgnoreCase returns false for null, so it
		// is skipped.
		for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
				for (String cookie : h.getValue()) {
					if (sb.length() > 0) {
						sb.append("; ");
					}
					// Keeps only name=value. For example, "sid=abc; Path=/; HttpOnly" becomes
					// "sid=abc".
					sb.append(cookie.split(";", 2)[0]);
				}
			}
		}
		// A response without Set-Cookie leaves the stored header unchanged.
		if (sb.length() == 0) {
			return;
		}
		// A new map replaces the old one entirely, so cookies that this response does not set are
		// dropped.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", sb.toString());
		FinalHttp.clientHeaderMap = headers;
	}

	/** null值按空串发 */
	private String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			try {
				for (Map.Entry<String, String> p : params.entrySet()) {
					// Pairs follow the map's iteration order, joined by '&'.
					if (sb.length() > 0) {
						sb.append('&');
					}
					// Both key and value are form-encoded. For example, {q="a b&c"} gives
					// q=a+b%26c.
					sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sb.toString();
	}

	private void writeMultipart(OutputStream out, Map<String, String> params, List<FormFile> files)
			throws IOException {
		if (params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				// Each text part has a boundary line, a Content-Disposition header, a blank line,
				// the value, and then CRLF.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
						+ "\"\r\n\r\n" + (p.getValue() == null ? "" : p.getValue()) + "\r\n").getBytes("UTF-8"));
			}
		}
		// files must not be null here, and upload is the only path that reaches this method.
		for (FormFile file : files) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getFormName()
					+ "\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: " + file.getContentType()
					+ "\r\n\r\n").getBytes("UTF-8"));
			// The file bytes are written unchanged, without encoding.
			out.write(file.getData());
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The trailing "--" marks the final boundary, which ends the body.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
	}
}
