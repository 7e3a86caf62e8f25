/*
 * Tests the freight-line list and the city picker it uses. The list test seeds eight extra lines,
 * pages through them, filters by a start city chosen in SelectCityActivity, resets, and opens a
 * line's detail. The picker test walks down from the country level and back up, then checks the
 * name handed back on confirm.
 */
package com.valrolor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnedex.nox.android.view.YListView;
import com.valrolor.android.ServerTest;
import com.valrolor.android.com.ZxView;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class ZxListActivityTest extends ServerTest {

	/** Taps the grid entry with this name. */
	static void pick(SelectCityActivity city, String name) {
		pickIn(city.findViewById(R.id.yGridView), name);
	}

	/**
	 * Renders the picker as its heading, a colon and each grid entry's cityName, for example "浙江:
	 * 杭州 宁波".
	 */
	static String names(SelectCityActivity city) {
		GridView grid = city.findViewById(R.id.yGridView);
		StringBuilder out = new StringBuilder(texts(city.findViewById(R.id.selectCityName)).trim() + ":");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) out.append(' ').append(((Map<?, ?>) grid.getAdapter().getItem(i)).get("cityName"));
		return out.toString();
	}

	/** J12: lines with the counts in the title, the next page on a scroll stop, a picked start city, reset, a row's detail. */
	@Test
	public void linesListPagesFiltersResetsAndOpenTheirDetail() throws Exception {
		launch();
		login(NAME, PWD);
		// Eight lines, ZX105 to ZX1012, bring the total to twelve, so the first page of ten leaves
		// two for the next page.
		for (int i = 5; i <= 12; i++) {
			Map<String, String> line = new HashMap<>();
			// The other fields the screens read are set to empty strings so that no seeded line
			// carries a null.
			for (String k : new String[] { "zxddd1", "zxddd2", "zxphone", "zxphone1", "remark", "zxpic" }) line.put(k, "");
			line.putAll(Map.of("zxbh", "ZX10" + i, "zxname", "线路" + i, "zxcfd", "江苏-苏州", "zxddd", "北京-北京市", "zxdjnum", "0"));
			server.rows("line").add(line);
		}
		ZxListActivity zx = open(ZxListActivity.class, null);
		YListView rows = zx.findViewById(R.id.listView);
		TextView title = zx.findViewById(R.id.topTitle);
		waitFor(() -> rows.getDataSource().size() == 10);
		assertEquals("专线(全国12条/本次10条)", title.getText().toString());
		// The scroll listener is called directly with the idle state, and that is what requests
		// the next page.
		zx.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> rows.getDataSource().size() == 12);

		zx.findViewById(R.id.cfd).performClick();
		Intent request = nextStarted(zx, SelectCityActivity.class);
		SelectCityActivity city = open(SelectCityActivity.class, request);
		pick(city, "浙江");
		pick(city, "杭州");
		city.findViewById(R.id.okBtn).performClick();
		// The picker's result intent is fed back to the list as if the picker had returned it.
		shadowOf(zx).receiveResult(request, Activity.RESULT_OK, shadowOf(city).getResultIntent());
		zx.findViewById(R.id.searchBtn).performClick();
		waitFor(() -> title.getText().toString().equals("专线(全国12条/本次2条)"));
		assertEquals("杭州至南京专线\n浙江-杭州\n → \n江苏-南京\n每日发车，次日到达\n0571-87770001\n浏览35次\n",
				texts(rows.getAdapter().getView(0, null, rows)));
		// The edit button clears the chosen city here, so searching again brings back the full
		// first page.
		zx.findViewById(R.id.editBtn).performClick();
		zx.findViewById(R.id.searchBtn).performClick();
		waitFor(() -> title.getText().toString().equals("专线(全国12条/本次10条)"));

		rows.performItemClick(null, 0, 0);
		ZxView view = open(ZxView.class, nextStarted(zx, ZxView.class));
		ImageView pic = view.findViewById(R.id.pic);
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable);
		assertEquals(8, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		// The detail shows 36 views where the list showed 35, so opening the detail is counted by
		// the server.
		assertEquals("返回\n专线详情\n杭州至南京专线\n浙江-杭州 → 江苏-南京 → 江苏-苏州\n0571-87770001\n13900000011\n浏览 36 次\n每日发车，次日到达\n",
				texts(view.getWindow().getDecorView()));
		view.findViewById(R.id.tel1).performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("您确定打13900000011吗?"));
	}

	/** SelectCityActivity walks 全国, province, city and district; back goes up a level; 确认 hands the shown name back. */
	@Test
	public void selectCityWalksTheLevelsAndBackGoesUp() throws Exception {
		launch();
		SelectCityActivity city = open(SelectCityActivity.class, null);
		assertEquals("全国: 北京 浙江 江苏 广东", names(city));
		pick(city, "浙江");
		assertEquals("浙江: 杭州 宁波", names(city));
		pick(city, "杭州");
		assertEquals("杭州: 西湖区 滨江区", names(city));
		pick(city, "西湖区");
		// Picking a district stays at the district level: the grid still lists the city's
		// districts, now headed by the last pick.
		pick(city, "滨江区");
		assertEquals("滨江区: 西湖区 滨江区", names(city));
		// Each back press climbs one level, ending at the country list.
		View back = city.findViewById(R.id.backBtn);
		back.performClick();
		assertEquals("杭州: 西湖区 滨江区", names(city));
		back.performClick();
		assertEquals("浙江: 杭州 宁波", names(city));
		back.performClick();
		assertEquals("全国: 北京 浙江 江苏 广东", names(city));
		pick(city, "江苏");
		city.findViewById(R.id.okBtn).performClick();
		assertEquals("江苏", shadowOf(city).getResultIntent().getStringExtra("name"));
	}
}
