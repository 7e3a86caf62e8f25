/*
 * Covers the follows list: which follows it shows for the user's role, how a row lays out, opening
 * a followed source's detail page, unfollowing after a confirm dialog, and loading the next page
 * on scroll. Follows go straight into the server's follow table, with cyhylb 1 for car sources and
 * 0 for goods.
 */
package com.valrolor.android.com.keep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.jalnedex.nox.android.view.YListView;
import com.valrolor.android.ServerTest;
import com.valrolor.android.activity.ComWebViewPage;
import com.valrolor.android.activity.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeepListActivityTest extends ServerTest {

	/** J15: the company's car-source follows, newest first (not its goods follow); a row opens its source's detail,
	 * shown as followed; 删除 asks, then unfollows and reloads. */
	@Test
	public void listsFollowsAndUnfollowsAfterConfirm() throws Exception {
		login(NAME, PWD);
		List<Map<String, String>> cars = server.rows("carsrc");
		// GZ1 and GZ2 follow car sources and GZ3 follows goods, which this company's list leaves
		// out.
		String[][] follows = { { "GZ1", cars.get(1).get("cybh"), "1" }, { "GZ2", cars.get(2).get("cybh"), "1" },
				{ "GZ3", server.rows("goods").get(0).get("hybh"), "0" } };
		for (String[] f : follows)
			server.rows("follow").add(new HashMap<>(Map.of("gzbh", f[0], "userid", "1", "cyhybh", f[1], "cyhylb", f[2])));
		KeepListActivity keep = open(KeepListActivity.class, null);
		YListView rows = keep.findViewById(R.id.listView);
		waitFor(() -> rows.getDataSource().size() == 2);
		Map<String, String> newest = cars.get(2);
		View row = rows.getAdapter().getView(0, null, rows);
		// Row 0 is the car of GZ2, the last one added, so the newest follow is shown first.
		assertTrue(texts(row), texts(row).startsWith(newest.get("cycfd") + "->" + newest.get("cyddd") + "\n删除\n" + newest.get("cphm") + "\n"));
		String[] contacts = { "李女士 13900000003", "王先生 13900000002" };
		for (int i = 0; i < 2; i++) {
			rows.performItemClick(null, i, i);
			Intent detail = nextStarted(keep, ComWebViewPage.class);
			Map<String, String> car = cars.get(2 - i);
			// The detail page is fetched from the url extra and must show the route, the plate and
			// the contact of that row's car.
			String page = read(new URL(detail.getStringExtra("url")));
			assertTrue(page, page.contains(car.get("cycfd") + " → " + car.get("cyddd")) && page.contains(car.get("cphm")) && page.contains(contacts[i]));
			Button follow = open(ComWebViewPage.class, detail).findViewById(R.id.editBtn);
			// The detail screen's follow button reports that the source is already followed.
			waitFor(() -> follow.getText().toString().equals("已添加关注"));
		}
		// An unknown sourceId returns a page reporting that the car source does not exist.
		assertTrue(read(new URL("http://app.example/android/cyxx/viewCyClxxInfo?sourceId=GZ9")).contains("车源不存在"));

		// row is the view of position 0, so the delete removes GZ2, leaving GZ1 in the list and
		// two rows in the follow table.
		row.findViewById(R.id.deleteBtn).performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("您确定要删除此条信息吗?"));
		confirm();
		waitFor(() -> rows.getDataSource().size() == 1);
		assertEquals("取消关注成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("GZ1", rows.getItem(0).get("GZBH"));
		assertEquals(2, server.rows("follow").size());
	}

	/** J15 for a role-1 user: goods follows, each field in its own view; a scroll of the list that comes to rest
	 * loads the next page. */
	@Test
	public void goodsFollowsShowTheirFieldsAndAScrollLoadsTheNextPage() throws Exception {
		// A roleId of 1 switches the list to goods follows, and logging in afterwards picks up the
		// change.
		server.rows("user").get(0).put("roleId", "1");
		login(NAME, PWD);
		List<Map<String, String>> goods = server.rows("goods");
		for (int i = 0; i < 11; i++)
			server.rows("follow").add(new HashMap<>(Map.of("gzbh", "GZ" + i, "userid", "1", "cyhybh", goods.get(i).get("hybh"), "cyhylb", "0")));
		KeepListActivity keep = open(KeepListActivity.class, null);
		YListView rows = keep.findViewById(R.id.listView);
		// Eleven follows fill one 10-row page; the last one added, for goods 10, comes first.
		waitFor(() -> rows.getDataSource().size() == 10);
		Map<String, String> g = goods.get(10);
		// The empty lines are views of the row layout that this goods row leaves without text.
		assertEquals(g.get("hycfd") + "->" + g.get("hyddd") + "\n删除\n\n" + g.get("hymc") + "\n" + g.get("hyzl") + "吨\n\n"
				+ g.get("hylxr") + "\n" + g.get("fhzzsj") + "\n", texts(rows.getAdapter().getView(0, null, rows)));
		scrolled(rows);
		waitFor(() -> rows.getDataSource().size() == 11);
		// The scroll's page holds only GZ0, the first follow added.
		assertEquals("GZ0", rows.getItem(10).get("GZBH"));
	}
}
