/*
 * Checks, through the screens, how a user manages their own goods posts against the test server:
 * delete by long press, close, then republish. Each step confirms an alert dialog and waits for
 * the list or the server rows to change, so the steps must run in this order. Results from the
 * detail page are handed back by hand, because the list screen reloads only when it receives them.
 */
package com.valrolor.android.com.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.jalnedex.nox.android.view.YListView;
import com.valrolor.android.ServerTest;
import com.valrolor.android.activity.ComWebViewPage;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.goods.GoodsSearchListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShipInfoActivityTest extends ServerTest {

	/** J11: the 我的信息 tab lists the user's posts; long press deletes, 成交 marks the row, 重发 reloads it as 发布中. */
	@Test
	public void myInfoTabDeletesClosesAndRepublishesOwnPosts() throws Exception {
		// The goods list started after login has a view with id 2 that opens the user's own posts.
		GoodsSearchListActivity goods = open(GoodsSearchListActivity.class, nextStarted(login("13900000002", PWD), GoodsSearchListActivity.class));
		goods.findViewById(2).performClick();
		ShipInfoActivity my = open(ShipInfoActivity.class, nextStarted(goods, ShipInfoActivity.class));
		YListView rows = my.findViewById(R.id.listView);
		// Counted on the server before anything is deleted; the later counts are taken relative to
		// it.
		long mine = server.rows("goods").stream().filter(g -> g.get("userid").equals("2")).count();
		waitFor(() -> rows.getDataSource().size() == mine);

		// The hybh is kept so the server can be checked afterwards for a leftover row.
		String first = "" + rows.getItem(0).get("hybh");
		// The listener is called directly with a null view; only the position matters to it.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows.getDataSource().size() == mine - 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.rows("goods").stream().filter(g -> g.get("hybh").equals(first)).count());

		// After the delete, row 0 is another post that is still open, so its close button is
		// visible.
		ComWebViewPage detail = openRow(my, rows);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.cjBtn).getVisibility());
		detail.findViewById(R.id.cjBtn).performClick();
		returnResult(my, detail);
		assertEquals("已成交", rows.getItem(0).get("hyzt"));

		detail = openRow(my, rows);
		// A closed post hides the close button; republishing reloads the list, whose length stays
		// the same and whose row 0 is back in the published state.
		assertEquals(View.GONE, detail.findViewById(R.id.cjBtn).getVisibility());
		detail.findViewById(R.id.cfBtn).performClick();
		returnResult(my, detail);
		waitFor(() -> rows.getDataSource().size() == mine - 1 && "发布中".equals(rows.getItem(0).get("hyzt")));
	}

	private static ComWebViewPage openRow(ShipInfoActivity my, YListView rows) throws Exception {
		// Clicks the first row, then opens the detail activity that the click started.
		rows.performItemClick(null, 0, 0);
		return open(ComWebViewPage.class, nextStarted(my, ComWebViewPage.class));
	}

	/** Confirms the dialog, waits for the detail to finish and hands its result back, as the system does. */
	private static void returnResult(ShipInfoActivity my, ComWebViewPage detail) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(detail::isFinishing);
		// The detail's own result code and intent are passed to my through its shadow; the first
		// argument only names the target class.
		shadowOf(my).receiveResult(new Intent(my, ComWebViewPage.class), shadowOf(detail).getResultCode(),
				shadowOf(detail).getResultIntent());
	}
}
