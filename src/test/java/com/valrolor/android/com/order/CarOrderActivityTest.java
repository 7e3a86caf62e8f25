/*
 * Creates two orders through the server's API, then drives the shipper's order list: confirm the
 * pending order from its row, filter by status, open one, and filter by a start date. The list
 * shows the newer order, DD2, first, so row 0 is the one that is confirmed and opened. Each search
 * clicks the search button and counts the rows once the screen reports loading.
 */
package com.valrolor.android.com.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.jalnedex.nox.android.view.YListView;
import com.valrolor.android.ServerTest;
import com.valrolor.android.activity.R;

import org.junit.Test;

import java.net.URL;

public class CarOrderActivityTest extends ServerTest {

	/** J16: the shipper's orders; confirm a pending one from its row, filter by status and date, open one. */
	@Test
	public void shipperConfirmsFiltersAndOpensOrders() throws Exception {
		// Orders are numbered in creation order, so HY0001 becomes DD1 and HY0005 becomes DD2.
		order("HY0001");
		order("HY0005");
		login("13900000002", PWD);
		CarOrderActivity screen = open(CarOrderActivity.class, null);
		YListView rows = screen.findViewById(R.id.listView);
		waitFor(() -> rows.getDataSource().size() == 2);
		assertEquals("DD2", rows.getItem(0).get("ddbh"));

		// The adapter builds the row view so its button can be reached; the list is never laid
		// out.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(View.VISIBLE, row.findViewById(R.id.orderBtn).getVisibility());
		row.findViewById(R.id.orderBtn).performClick();
		confirm();
		waitFor(() -> dialogTexts().contains("订单确认成认成功!"));
		waitFor(() -> rows.getDataSource().size() == 2 && "已确认".equals(rows.getItem(0).get("ddzt")));

		// Status choice 1 leaves only the confirmed order, DD2, as the detail URL below shows.
		choose(screen.findViewById(R.id.ztSpinner), 1);
		search(screen, rows, 1);
		rows.performItemClick(null, 0, 0);
		CarOrderDetail detail = open(CarOrderDetail.class, nextStarted(screen, CarOrderDetail.class));
		assertEquals("货单详情\n", texts(detail.findViewById(R.id.topTitle)));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("viewOrderInfo?sourceId=DD2"));

		// A start date far in the future must match no orders.
		date(screen.findViewById(R.id.startBtn), 2099, 1, 1);
		search(screen, rows, 0);
	}

	private static void search(CarOrderActivity screen, YListView rows, int expected) throws Exception {
		screen.findViewById(R.id.searchBtn).performClick();
		// The screen's isLoading flag is awaited before the rows are counted.
		waitFor(() -> screen.isLoading);
		assertEquals(expected, rows.getDataSource().size());
	}

	/** The seeded company orders a goods source of user 2 with its car source, through the server's API. */
	private static void order(String hybh) throws Exception {
		// User 2 is the shipper and user 1 the car owner of car source CY0001; the raw JSON reply
		// must report success.
		assertTrue(read(new URL("http://www.freight.example/android/iwly/doCreateDDInfo?HZ_USERID=2&CZ_USERID=1&CYBH=CY0001&HYBH="
				+ hybh)).contains("\"success\":\"true\""));
	}
}
