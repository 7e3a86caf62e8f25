/*
 * Exercises the vehicle and car-source screens against the test server, each test starting logged
 * in as the seeded company. The tests publish, list, edit and delete records through the UI, then
 * read the server's rows and join chosen columns with fields to check what was stored. Helpers
 * query listCyxxforAndroid directly to test its filters. The two adapters are tested on a bare
 * activity.
 */
package com.valrolor.android.com.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import com.jalnedex.nox.android.json.DataConvert;
import com.valrolor.android.ServerTest;
import com.valrolor.android.activity.ComWebViewPage;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.adapter.SligeAdvertiseAdapter;
import com.valrolor.android.com.goods.GoodsSearchListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CarScreensTest extends ServerTest {

	/** Launch fills the area table the city pickers read; then log in as the seeded company. */
	@Before
	public void loggedIn() throws Exception {
		launchAndLogin();
	}

	/**
	 * Joins each key's value followed by '|', so a missing key shows as null; for example, keys
	 * cphm and czzl with values 浙A1 and 15 give "浙A1|15|".
	 */
	static String fields(Map<String, String> row, String... keys) {
		StringBuilder out = new StringBuilder();
		for (String k : keys) out.append(row.get(k)).append('|');
		return out.toString();
	}

	@Test
	public void vehicleIsPublishedListedAndEdited() throws Exception {
		server.rows("vehicle").removeIf(c -> "1".equals(c.get("userid"))); // the company starts without vehicles
		CarManageList list = open(CarManageList.class, null);
		waitFor(() -> list.isLoading);
		// With no vehicles the add button is visible; once one exists it is hidden, as checked
		// further down.
		assertEquals(View.VISIBLE, list.editBtn.getVisibility());
		list.editBtn.performClick();
		CarManagePublish pub = open(CarManagePublish.class, nextStarted(list, CarManagePublish.class));
		pub.publishBtn.performClick();
		// Publishing is refused field by field: with nothing filled the length is reported, and
		// once city, plate and length are given the weight is reported.
		assertTrue(dialogTexts(), dialogTexts().contains("车辆长度不能为空请重新输入!"));
		pick(pub.StartProvinceBtn, "浙江");
		pick(pub.StartCityBtn, "杭州");
		pick(pub.StartAreaBtn, "西湖区");
		pub.carNo.setText("浙A88888");
		// Spinner position 11 is the length that the stored row records as 9.6.
		choose(pub.carLongSpinner, 11);
		pub.publishBtn.performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("车辆重量不能为空请重新输入!"));
		pub.carWeight.setText("15");
		pub.carWidth.setText("2.4");
		// The brand list comes from the server, so the brand spinner can only be set once ppxhList
		// is filled.
		waitFor(() -> pub.ppxhList != null);
		choose(pub.carTypeSpinner, 1);
		choose(pub.carWeightSpinner, 1);
		choose(pub.ppxhSpinner, 2);
		Media.install();
		// The camera result is read from this fixed file in the screen's photo directory, so the
		// file is written before the capture intent returns.
		Files.write(new File(pub.fileUtil.getSDPATH(), "zswl_take_photo.jpg").toPath(), jpeg(40, 30));
		pub.takePhoto.performClick();
		Intent camera = shadowOf(pub).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// An empty result intent is enough: the photo is taken from the file, and one entry
		// appears in the photo grid.
		shadowOf(pub).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(1, pub.yGridView.getDataSource().size());
		pub.publishBtn.performClick();
		nextStarted(pub, GoodsSearchListActivity.class);
		Map<String, String> car = server.rows("vehicle").get(server.rows("vehicle").size() - 1);
		// The stored row joins province, city and district with hyphens, and its photo path is
		// named after the new vehicle's clbh.
		assertEquals("1|浙江-杭州-西湖区|浙A88888|9.6|2.4|15|2|12|23|张经理|files/" + car.get("clbh") + "_listPhoto0.jpg|",
				fields(car, "userid", "clgsd", "cphm", "clcd", "clkd", "czzl", "cllx", "clzk", "clpp", "cllxr", "clzp1"));

		CarManageList again = open(CarManageList.class, null);
		waitFor(() -> again.listView.getDataSource().size() == 1);
		assertTrue(texts(again.listView), texts(again.listView).contains("浙江-杭州-西湖区\n浙A88888\n\n15吨\n9.6米\n"));
		assertEquals(View.GONE, again.editBtn.getVisibility());
		server.stored.put("second.jpg", jpeg(20, 10)); // more stored photos: the edit screen shows each once, in order
		server.stored.put("third.jpg", jpeg(30, 10));
		// clzp1 holds several photo paths separated by semicolons.
		car.put("clzp1", car.get("clzp1") + ";files/second.jpg;files/third.jpg");
		again.listView.performItemClick(null, 0, 0);
		CarManageEdit edit = open(CarManageEdit.class, nextStarted(again, CarManageEdit.class));
		waitFor(() -> edit.arrayPics != null);
		Thread.sleep(300); // photos arrive before the screen handles them
		waitFor(() -> edit.ppxhList != null && edit.yGridView.getDataSource().size() == 3);
		// A short advance of the main looper lets posted spinner selections apply before they are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("浙A88888 9.6 1 2", edit.carNo.getText() + " " + edit.carLong + " " + edit.carTypeSpinner.getSelectedItemPosition()
				+ " " + edit.ppxhSpinner.getSelectedItemPosition());
		assertEquals("40 20 30", width(edit, 0) + " " + width(edit, 1) + " " + width(edit, 2));
		pick(edit.StartProvinceBtn, "江苏");
		pick(edit.StartCityBtn, "南京");
		pick(edit.StartAreaBtn, "鼓楼区");
		edit.carWeight.setText("20");
		edit.publishBtn.performClick();
		waitFor(() -> dialogTexts().contains("车辆信息编辑成功!"));
		// The pattern runs from "files/" to the next '|', so the whole photo list, semicolons
		// included, collapses to 1; the check only proves it still starts with a stored path.
		assertEquals("浙A88888|江苏-南京-鼓楼区|20|2|1|", fields(car, "cphm", "clgsd", "czzl", "cllx", "clzp1").replaceAll("files/[^|]*", "1"));
		edit.editBtn.performClick(); // 重置 keeps the plate, which this screen cannot edit, so the car can still be saved
		assertEquals("浙A88888", edit.carNo.getText().toString());
		edit.carWeight.setText("18");
		edit.publishBtn.performClick();
		// The second save can only be seen in the server row, so the test waits for czzl to change
		// to 18.
		waitFor(() -> "18".equals(car.get("czzl")));
	}

	/**
	 * Width of the bitmap in one slot of the edit screen's photo grid; the distinct widths 40, 20
	 * and 30 reveal the order.
	 */
	static int width(CarManageEdit edit, int photo) {
		return ((Bitmap) edit.yGridView.getItem(photo).get("pic")).getWidth();
	}

	@Test
	public void aFailedPageOfVehiclesIsAskedForAgain() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Closing the socket at the end of the try block frees the port, so the proxy setting
		// points where nothing listens and the first page request cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		CarManageList list = open(CarManageList.class, null);
		waitFor(() -> list.isLoading);
		// The real port is restored before scrolling, so the retry of the failed page reaches the
		// server.
		System.setProperty("http.proxyPort", port);
		scrolled(list.listView);
		waitFor(() -> list.isLoading && list.listView.getDataSource().size() == 1);
		assertTrue(texts(list.listView), texts(list.listView).contains("浙A12345"));
	}

	@Test
	public void carSourceIsPublishedListedEditedAndDeleted() throws Exception {
		// A bare vehicle of user 1 with the known clbh CL0031 gives the car spinner a row the test
		// can pick.
		server.rows("vehicle").add(new LinkedHashMap<>(Map.of("clbh", "CL0031", "userid", "1", "cphm", "浙A77777")));
		CarPublishActivity pub = open(CarPublishActivity.class, null);
		waitFor(() -> pub.list != null);
		pub.publishBtn.performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("出发城市不能为空,请重新选择!"));
		pick(pub.StartProvinceBtn, "浙江");
		pick(pub.StartCityBtn, "杭州");
		pick(pub.StartAreaBtn, "滨江区");
		pick(pub.endProvinceBtn, "北京");
		pick(pub.endAreaBtn, "朝阳区");
		// The position of CL0031 is found by scanning the loaded list, because the server decides
		// the order.
		for (int i = 0; i < pub.list.size(); i++)
			if ("CL0031".equals(pub.list.get(i).get("clbh"))) choose(pub.carListSpinner, i);
		pub.publishBtn.performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("发车时间不能为空!请重新选择"));
		date(pub.startTime, 2030, 1, 2);
		date(pub.endTime, 2030, 1, 3);
		// The bd radio button is what the stored row later records as 本地车, and the edit screen
		// must check it again.
		pub.findViewById(R.id.bd).performClick();
		pub.remark.setText("求货");
		pub.publishBtn.performClick();
		waitFor(() -> dialogTexts().contains("车源信息添加成功!"));
		confirm();
		CarSourceManageList manage = open(CarSourceManageList.class, nextStarted(pub, CarSourceManageList.class));
		waitFor(() -> manage.isLoading);
		LocalDate today = LocalDate.now();
		// The search starts from today's date, and the source just published must pass that
		// filter.
		date(manage.startBtn, today.getYear(), today.getMonthValue(), today.getDayOfMonth());
		manage.searchBtn.performClick();
		waitFor(() -> manage.isLoading && manage.listView.getDataSource().size() == 1);
		assertTrue(texts(manage.listView), texts(manage.listView).startsWith("浙江-杭州-滨江区->北京-北京市-朝阳区\n删除\n浙A77777\n本地车\n即时车源\n"));

		manage.listView.performItemClick(null, 0, 0);
		CarSourceEditActivity edit = open(CarSourceEditActivity.class, nextStarted(manage, CarSourceEditActivity.class));
		// The car list loads again once the source is read; the screen settles on the stored car.
		waitFor(() -> edit.remark.length() > 0 && edit.carListSpinner.getSelectedItem() instanceof Map
				&& "CL0031".equals(((Map<?, ?>) edit.carListSpinner.getSelectedItem()).get("clbh")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("滨江区 朝阳区 2030-01-02 CL0031", edit.StartAreaBtn.getText() + " " + edit.endAreaBtn.getText() + " "
				+ edit.startTime.getText() + " " + edit.carId);
		assertEquals(R.id.bd, edit.CarRadioGroup.getCheckedRadioButtonId());
		edit.remark.setText("求货，价格面议");
		edit.publishBtn.performClick();
		waitFor(() -> "车源信息修改成功!".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> source = server.rows("carsrc").get(server.rows("carsrc").size() - 1);
		assertEquals("1|CL0031|浙A77777|本地车|即时车源|浙江-杭州-滨江区|北京-北京市-朝阳区|2030-01-02|2030-01-03|求货，价格面议|发布中|",
				fields(source, "userid", "clbh", "cphm", "xslx", "cylx", "cycfd", "cyddd", "fcsj", "ddsj", "cysm", "cyzt"));

		// Delete is clicked on a row view freshly built from the manage list's adapter, then
		// confirmed in the dialog.
		manage.listView.getAdapter().getView(0, null, manage.listView).findViewById(R.id.deleteBtn).performClick();
		confirm();
		waitFor(() -> "信息删除成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.rows("carsrc").contains(source));

		server.rows("vehicle").removeIf(c -> "1".equals(c.get("userid"))); // the car list is then the row {"success":"false"}
		// The edit screen is opened straight on the seeded source CY0001; with an empty car list
		// it must still load that source's remark.
		CarSourceEditActivity bare = open(CarSourceEditActivity.class, new Intent().putExtra("sourceId", "CY0001"));
		waitFor(() -> bare.remark.length() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("每周三班", bare.remark.getText().toString());
	}

	@Test
	public void carSearchNarrowsTheListAndARowOpensItsDetail() throws Exception {
		for (int i = 0; i < 10; i++) // older sources, so that there are two pages
			server.rows("carsrc").add(new LinkedHashMap<>(Map.of("cybh", "CY010" + i, "userid", "2", "clbh", "CL0021", "cycfd", "浙江-杭州-西湖区",
					"cyddd", "江苏-南京-玄武区", "xslx", "回程车", "cyzt", "发布中", "fbsj", "2024-01-1" + i + " 08:00:00")));
		CarSearchListActivity list = open(CarSearchListActivity.class, null);
		waitFor(() -> list.isLoading);
		String all = texts(list.listView);
		assertTrue(all, all.contains("浙江-杭州-西湖区\n → \n江苏-南京-玄武区\n05-06 10:00\n回程求货，可配零担\n\n13900000002\n"));
		// The first page holds ten rows; scrolling adds the remaining three, for thirteen.
		assertEquals(10, list.listView.getDataSource().size());
		scrolled(list.listView);
		waitFor(() -> list.isLoading && list.listView.getDataSource().size() == 13);
		list.editBtn.performClick();
		Intent toSearch = nextStarted(list, CarSearchActivity.class);
		CarSearchActivity search = open(CarSearchActivity.class, toSearch);
		waitFor(() -> search.clzkList != null);
		assertEquals("所有 高栏 厢式 平板 冷藏", keys(search.carTypeSpinner));
		pick(search.StartProvinceBtn, "江苏");
		pick(search.StartCityBtn, "南京");
		pick(search.StartAreaBtn, "鼓楼区");
		choose(search.carFromTypeSpinner, 2);
		choose(search.carTypeSpinner, 2);
		search.searchBtn.performClick();
		Intent filters = shadowOf(search).getResultIntent();
		// The end city stays empty; position 2 of the origin-type spinner gives cylx 本地车, position
		// 2 of the type spinner gives cllx 2, and clzk stays empty.
		assertEquals("江苏-南京-鼓楼区||本地车|2|", filters.getStringExtra("startCityNames") + "|" + filters.getStringExtra("endCityNames")
				+ "|" + filters.getStringExtra("cylx") + "|" + filters.getStringExtra("cllx") + "|" + filters.getStringExtra("clzk"));
		scrolled(list.listView); // the filters come back while the next page is still asked for
		shadowOf(list).receiveResult(toSearch, Activity.RESULT_OK, filters);
		// The filtered answer replaces the rows instead of adding to them, even though the earlier
		// page request was still pending.
		waitFor(() -> list.isLoading);
		assertEquals(1, list.listView.getDataSource().size());
		list.listView.performItemClick(null, 0, 0);
		Intent detail = nextStarted(list, ComWebViewPage.class);
		assertEquals("车源详情 car CY0022", detail.getStringExtra("title") + " " + detail.getStringExtra("tag") + " " + detail.getStringExtra("sourceId"));
		// The detail URL is fetched directly, and the page must show the plate, route and contact.
		String page = read(new URL(detail.getStringExtra("url")));
		assertTrue(page, page.contains("苏A60003") && page.contains("江苏-南京-鼓楼区 → 广东-深圳-南山区") && page.contains("李女士 13900000003"));
	}

	/**
	 * Lists the param_key of every spinner entry in order, separated by spaces.
	 */
	static String keys(Spinner spinner) {
		String out = "";
		for (int i = 0; i < spinner.getCount(); i++) out += " " + ((Map<?, ?>) spinner.getItemAtPosition(i)).get("param_key");
		return out.trim();
	}

	/** The car sources listCyxxforAndroid answers for the filters (name, value, ...), by cybh. */
	static String found(String... filters) throws Exception {
		String query = "";
		// Each name-value pair becomes &name=value with the value URL-encoded, appended after
		// page=0; an odd number of arguments throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < filters.length; i += 2) query += "&" + filters[i] + "=" + URLEncoder.encode(filters[i + 1], "UTF-8");
		String ids = "";
		for (Map<String, Object> row : DataConvert.toConvertObjectList(read(new URL(
				"http://www.freight.example/android/iwly/listCyxxforAndroid?page=0" + query)), "sea_result"))
			ids += row.get("success").equals("true") ? " " + row.get("cybh") : "";
		return ids.trim();
	}

	static Map<String, Object> row(String... pairs) {
		Map<String, Object> row = new LinkedHashMap<>();
		// Alternating keys and values go into a map that keeps insertion order; an odd trailing
		// key throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
		return row;
	}

	/** setData replaces the rows both adapters show; a recycled row without a phone number calls nobody. */
	@Test
	public void adaptersShowTheirNewRowsAndCallOnlyTheRowsNumber() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CommonAdapter lines = new CommonAdapter(host, R.layout.main_zx_item, new String[] { "zxname", "zxphone" },
				new int[] { R.id.title, R.id.tel }, new ArrayList<>(List.of(row("zxname", "甲线", "zxphone", "0571-1"))));
		// isTel makes the tel view dial the row's zxphone when clicked.
		lines.isTel = true;
		lines.setData(new ArrayList<>(List.of(row("zxname", "乙线", "zxphone", "0571-2"), row("zxname", "丙线"))));
		assertEquals(2, lines.getCount());
		View first = lines.getView(0, null, null);
		assertTrue(texts(first), texts(first).contains("乙线\n"));
		first.findViewById(R.id.tel).performClick();
		assertEquals("tel:0571-2", shadowOf(host).getNextStartedActivity().getDataString());
		// Reusing the first view for a row without zxphone must drop the earlier number, so the
		// click starts nothing.
		lines.getView(1, first, null).findViewById(R.id.tel).performClick();
		assertNull(shadowOf(host).getNextStartedActivity());
		SligeAdvertiseAdapter ads = new SligeAdvertiseAdapter(host, android.R.layout.simple_list_item_1, new String[] { "p_name" },
				new int[] { android.R.id.text1 }, new ArrayList<>(List.of(row("p_name", "旧广告"))));
		ads.setData(new ArrayList<>(List.of(row("p_name", "新广告"))));
		assertEquals("新广告\n", texts(ads.getView(0, null, null)));
	}

	@Test
	public void carSourceFilters() throws Exception {
		String all = found();
		// Unfiltered, CY0023 is still left out of the answer while the other two appear.
		assertTrue(all, all.contains("CY0021") && all.contains("CY0022") && !all.contains("CY0023"));
		assertEquals("CY0022", found("cycfd", "江苏-南京-鼓楼区"));
		assertEquals("", found("cycfd", "广东-广州-天河区"));
		assertEquals("CY0022", found("cyddd", "广东-深圳-南山区"));
		assertEquals("CY0022", found("cylx", "本地车"));
		// Both filters must hold at once, and no source is both 回程车 and cllx 2.
		assertEquals("", found("cylx", "回程车", "cllx", "2"));
		assertEquals("CY0021", found("clzk", "12"));
		assertEquals("", found("cllx", "1", "cycfd", "江苏-南京-鼓楼区"));
		// Page 1 lies past the end of the seeded sources and comes back empty.
		assertEquals("", found("page", "1"));
	}
}
