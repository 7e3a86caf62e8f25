/*
 * Drives the goods-detail web page end to end against the test server. It opens the page from the
 * goods list, follows the source, calls through the page's JavaScript bridge, and orders with a
 * chosen car source. Requests answer asynchronously, so each step waits on the UI. The car-source
 * table is emptied and then restored midway, and the ordering steps depend on that restore.
 */
package com.valrolor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.jalnedex.nox.android.view.YListView;
import com.valrolor.android.ServerTest;
import com.valrolor.android.com.goods.GoodsSearchListActivity;
import com.valrolor.android.com.order.CarOrderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class ComWebViewPageTest extends ServerTest {

	/** J6: a goods row opens its detail; 关注 follows it for good; 下单 needs a picked car source, then orders. */
	@Test
	public void goodsDetailFollowsAndOrdersWithAPickedCarSource() throws Exception {
		GoodsSearchListActivity list = open(GoodsSearchListActivity.class, nextStarted(login(NAME, PWD), GoodsSearchListActivity.class));
		YListView rows = list.findViewById(R.id.listView);
		waitFor(() -> rows.getDataSource().size() > 0);
		rows.performItemClick(null, 0, 0);
		// This source id is the one that both the page URL and the stored order must carry.
		Intent intent = nextStarted(list, ComWebViewPage.class);
		String hybh = intent.getStringExtra("sourceId");
		ComWebViewPage page = open(ComWebViewPage.class, intent);
		assertEquals("货源详情\n", texts(page.findViewById(R.id.topTitle)));
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("viewHyxxInfo?sourceId=" + hybh));

		Button follow = page.findViewById(R.id.editBtn);
		follow.performClick();
		waitFor(() -> follow.getText().toString().equals("已添加关注"));
		// A fresh page instance must show the followed label with the button disabled, which
		// proves the follow was stored on the server rather than kept in the first page.
		Button reopened = open(ComWebViewPage.class, intent).findViewById(R.id.editBtn);
		waitFor(() -> reopened.getText().toString().equals("已添加关注") && !reopened.isEnabled());

		// the page's dial link calls the bridge on the WebView's own thread; the call dialog opens
		Object bridge = shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("android");
		Method doCall = bridge.getClass().getMethod("doCall", String.class);
		assertTrue(doCall.isAnnotationPresent(JavascriptInterface.class));
		doCall.setAccessible(true);
		// The bridge method runs on a separate thread, as a page script would call it, and get()
		// blocks until it returns, so the dialog check below sees its effect.
		FutureTask<Object> call = new FutureTask<>(() -> doCall.invoke(bridge, "13900000002"));
		new Thread(call).start();
		call.get();
		waitFor(() -> dialogTexts().contains("您是否确定拔打13900000002"));
		ShadowDialog.getLatestDialog().dismiss();

		// with no car source of one's own the list settles empty, its loading footer gone
		List<Map<String, String>> carsrc = new ArrayList<>(server.rows("carsrc"));
		server.rows("carsrc").clear();
		page.findViewById(R.id.orderBtn).performClick();
		YListView none = ShadowDialog.getLatestDialog().findViewById(R.id.itemListview);
		// Right after the click the dialog list still shows its loading footer; the footer goes
		// away only once the empty answer arrives.
		assertEquals(1, none.getFooterViewsCount());
		waitFor(() -> none.getFooterViewsCount() == 0);
		ShadowDialog.getLatestDialog().dismiss();
		server.rows("carsrc").addAll(carsrc);

		page.findViewById(R.id.orderBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		YListView cars = dialog.findViewById(R.id.itemListview);
		waitFor(() -> cars.getDataSource().size() == 1);
		// Confirming before any row is picked must be refused with a toast, and no order is
		// created.
		dialog.findViewById(R.id.confirm_btn).performClick();
		assertEquals("请先选择车源然后再提交!", ShadowToast.getTextOfLatestToast());
		cars.performItemClick(null, 0, 0);
		assertTrue(dialogTexts(), dialogTexts().contains("你选择了车牌号:浙A12345"));
		dialog.findViewById(R.id.confirm_btn).performClick();
		nextStarted(page, CarOrderActivity.class);
		Map<String, String> order = server.rows("orders").get(0);
		String owner = intent.getStringExtra("czUserId");
		// The stored order joins the source id, the first car source CY0001, the owner id passed
		// in the intent, user 1 as the car side and the pending status.
		assertEquals(hybh + " CY0001 " + owner + " 1 待确认", order.get("hybh") + " " + order.get("cybh") + " "
				+ order.get("hz_userid") + " " + order.get("cz_userid") + " " + order.get("ddzt"));
	}
}
