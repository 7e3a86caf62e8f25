/*
 * Exercises the goods search list: its first page and notices after login, next-page loading and
 * the timed refresh, the search screen's cascading area pickers and the filters it returns, view
 * binding and clicks, and the footer tabs with the back key. openList is the shared entry; it logs
 * in and waits until both the title count and the marquee have loaded, so later asserts do not
 * race those loads.
 */
package com.valrolor.android.com.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;

import com.jalnedex.nox.android.db.FinalDb;
import com.valrolor.android.ServerTest;
import com.valrolor.android.activity.ComWebViewPage;
import com.valrolor.android.activity.LoginActivity;
import com.valrolor.android.activity.MoreActivity;
import com.valrolor.android.activity.R;
import com.valrolor.android.activity.ZxListActivity;
import com.valrolor.android.com.entity.Citys;
import com.valrolor.android.com.util.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class GoodsSearchListActivityTest extends ServerTest {

	/** Opens the list as a logged-in user and waits for its first page and notices. */
	static GoodsSearchListActivity openList() throws Exception {
		login(NAME, PWD);
		GoodsSearchListActivity list = open(GoodsSearchListActivity.class, null);
		waitFor(() -> list.topTitle.getText().toString().equals("货源12条") && list.marquee_txt.length() > 0);
		return list;
	}

	@Test
	public void listPagesRefreshesAndTheSearchNarrowsIt() throws Exception {
		launch();
		// launch leaves 21 Citys rows in the local FinalDb that the area pickers read.
		assertEquals(21, FinalDb.create(RuntimeEnvironment.getApplication()).findAll(Citys.class, "").size());
		GoodsSearchListActivity list = openList();
		assertEquals("五一期间货源充足，欢迎发布 新用户注册即可免费发布货源 请核实对方资质后再交易 ", list.marquee_txt.getText().toString());
		String rows = texts(list.listView);
		assertTrue(rows, rows.startsWith("宁波-鄞州区\n → \n北京市-朝阳区\n05-06 11:00\n长期有货\n3吨、20立方米、6.8米 厢式\n王先生\n"));

		// A scroll that comes to rest loads the second page, 12 rows in all. Sixty seconds of
		// looper time then fires the refresh, which cuts the list back to the first 10.
		list.onScrollStateChanged(list.listView, OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.listView.getDataSource().size() == 12);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> list.listView.getDataSource().size() == 10);

		list.btn_ss.performClick();
		Intent toSearch = nextStarted(list, GoodsSearchActivity.class);
		GoodsSearchActivity search = open(GoodsSearchActivity.class, toSearch);
		// pick returns the names it was offered, joined by spaces, so each level shows only the
		// children of the level above.
		assertEquals("北京 浙江 江苏 广东", pick(search.StartProvinceBtn, "浙江"));
		assertEquals("杭州 宁波", pick(search.StartCityBtn, "杭州"));
		assertEquals("西湖区 滨江区", pick(search.StartAreaBtn, "西湖区"));
		pick(search.endProvinceBtn, "北京");
		// Choosing 北京 fills in the end city by itself, leaving only the area to pick.
		assertEquals("北京", search.endCityBtn.getText().toString());
		assertEquals("朝阳区 海淀区", pick(search.endAreaBtn, "朝阳区"));
		search.searchBtn.performClick();
		assertTrue(search.isFinishing());
		Intent filters = shadowOf(search).getResultIntent();
		// The filters come back as city-area extras, and receiveResult hands them to the list as
		// the search's answer.
		assertEquals("杭州-西湖区|北京市-朝阳区", filters.getStringExtra("startCityNames") + "|" + filters.getStringExtra("endCityNames"));
		shadowOf(list).receiveResult(toSearch, Activity.RESULT_OK, filters);
		waitFor(() -> list.topTitle.getText().toString().equals("货源1条"));
		assertEquals("HY0008", list.listView.getItem(0).get("hybh"));
		assertEquals(1, list.listView.getDataSource().size());
	}

	@Test
	public void setViewBindsTheFieldsAndHandsClicksToTheNamedMethods() throws Exception {
		GoodsSearchListActivity list = openList();
		// setView binds each field to the view of the same id.
		assertSame(list.findViewById(R.id.topTitle), list.topTitle);
		list.btn_fb.performClick();
		nextStarted(list, PublishActivity.class);
		list.listView.performItemClick(null, 0, 0);
		assertEquals("HY0002", nextStarted(list, ComWebViewPage.class).getStringExtra("sourceId"));
	}

	@Test
	public void footerTabsOpenTheirScreensOrLoginAndBackAsksToQuit() throws Exception {
		GoodsSearchListActivity list = openList();
		ViewGroup footer = list.findViewById(R.id.footerMenu);
		footer.getChildAt(1).performClick();
		nextStarted(list, ZxListActivity.class);
		// With isLogin false, the third tab opens LoginActivity instead of its own screen.
		Constants.isLogin = false;
		footer.getChildAt(2).performClick();
		nextStarted(list, LoginActivity.class);
		footer.getChildAt(3).performClick();
		nextStarted(list, MoreActivity.class);
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialogTexts(), dialogTexts().contains("确定要退出吗？"));
	}
}
