/*
 * Drives the goods screens end to end against the fake server that ServerTest provides. Each test
 * seeds rows into server tables, opens an activity and works its widgets through the shared pick,
 * choose, date and photo helpers. It then checks what the screen shows as well as the rows and
 * stored files the server ends up with. The quick and full publish forms are covered, along with
 * the manage list and its editor, the owner picker that creates an order, and the order in which
 * both forms check their fields. Server state comes only from the seed and from what each test
 * adds after launchAndLogin, and both publish tests look up their new row as HY14.
 */
package com.valrolor.android.com.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.valrolor.android.ServerTest;
import com.valrolor.android.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

public class GoodsPublishTest extends ServerTest {

	/** Launch fills the area table the city pickers read; then log in as the seeded company. */
	@Before
	public void loggedIn() throws Exception {
		launchAndLogin();
	}

	/** Takes a photo with the camera the screen opens: the result carries a small bitmap as "data" (a screen that
	 * names an output file reads that file instead). */
	static void photo(Activity a, View takePhoto) {
		takePhoto.performClick();
		// The click only starts the camera intent; getNextStartedActivity pops that intent so
		// receiveResult can answer the same request with RESULT_OK.
		Intent camera = shadowOf(a).getNextStartedActivity();
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
	}

	/** Adds a row to a server table, fields as in seed.txt. */
	void row(String table, String fields) {
		// LinkedHashMap keeps the fields in the order they are written. Each field is split at its
		// first '=', so a value may itself contain '='. An empty value such as "hygddh=" is stored
		// as an empty string. A field with no '=' makes substring throw.
		Map<String, String> r = new LinkedHashMap<>();
		// The pipe is escaped because split takes a regex, where a bare | means alternation.
		for (String f : fields.split("\\|"))
			r.put(f.substring(0, f.indexOf('=')), f.substring(f.indexOf('=') + 1));
		server.rows(table).add(r);
	}

	/**
	 * Scans the goods rows in insertion order and returns the first row whose hybh matches, or
	 * null when none does. Every goods row must carry hybh, or equals is called on null.
	 */
	Map<String, String> goods(String hybh) {
		for (Map<String, String> g : server.rows("goods"))
			if (g.get("hybh").equals(hybh)) return g;
		return null;
	}

	@Test
	public void quickPublishShowsInTheGoodsList() throws Exception {
		GoodsSearchListActivity list = open(GoodsSearchListActivity.class, null);
		list.btn_fb.performClick();
		PublishActivity pub = open(PublishActivity.class, nextStarted(list, PublishActivity.class));
		// The start place comes filled in from the logged-in company's own address;
		// formsCheckTheirFieldsInOrder blanks the user's province to get an empty start.
		assertEquals("浙江杭州西湖区", "" + pub.StartProvinceBtn.getText() + pub.StartCityBtn.getText() + pub.StartAreaBtn.getText());
		pick(pub.endProvinceBtn, "江苏");
		pick(pub.endCityBtn, "南京");
		pick(pub.endAreaBtn, "玄武区");
		// Spinner index 9 is the entry that the final assert reads back as hymc 茶叶, and carLong
		// index 1 gives clxx 4.2米.
		choose(pub.goodsNameSpinner, 9);
		choose(pub.carLongSpinner, 1);
		pub.weight.setText("2");
		pub.volume.setText("6");
		photo(pub, pub.takePhoto);
		pub.btn_fb.performClick();
		// The button is disabled as soon as the click is handled, before the list reopens.
		assertFalse(pub.btn_fb.isEnabled());
		// On success the form starts the goods list again, so the toast is checked only after that
		// activity is opened.
		GoodsSearchListActivity after = open(GoodsSearchListActivity.class, nextStarted(pub, GoodsSearchListActivity.class));
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		// The reloaded first page holds 10 rows, and the new goods comes back as its first item.
		waitFor(() -> after.listView.getDataSource().size() == 10);
		Map<String, Object> top = after.listView.getItem(0);
		assertEquals("HY14 浙江-杭州-西湖区 江苏-南京-玄武区 茶叶 4.2米", top.get("hybh") + " " + top.get("hycfd") + " "
				+ top.get("hyddd") + " " + top.get("hymc") + " " + top.get("clxx"));
		// The photo is stored on the server under a name built from the new hybh, and hyzp keeps
		// its files/ path.
		assertEquals("files/HY14_hyzp.jpg", goods("HY14").get("hyzp"));
		assertTrue(server.stored.get("HY14_hyzp.jpg").length > 0);
	}

	@Test
	public void fullPublishSendsUpToFivePhotosAndOffersTheManageList() throws Exception {
		GoodsPublishActivity pub = open(GoodsPublishActivity.class, null);
		pick(pub.StartProvinceBtn, "浙江");
		pick(pub.StartCityBtn, "宁波");
		pick(pub.StartAreaBtn, "鄞州区");
		pick(pub.endProvinceBtn, "北京");
		// No end city is picked: choosing 北京 fills in the city by itself, and the saved row shows
		// it as 北京市.
		pick(pub.endAreaBtn, "海淀区");
		choose(pub.goodsNameSpinner, 3);
		choose(pub.ysTypeSpinner, 1);
		choose(pub.cyySpinner, 2);
		date(pub.startTime, 2024, 6, 3);
		date(pub.endTime, 2024, 6, 5);
		pub.weight.setText("8");
		// The zhuo radio gives hwlx 重货, and the two checkboxes give zysx "防潮;危险品" in checkbox
		// order.
		pub.findViewById(R.id.zhuo).performClick();
		pub.check_fc.performClick();
		pub.check_wxp.performClick();
		for (int i = 0; i < 5; i++)
			photo(pub, pub.takePhoto);
		// A sixth tap after five photos shows the limit dialog; it does not open the camera.
		pub.takePhoto.performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("车辆信息,最多只能上传5张照片!"));
		pub.publishBtn.performClick();
		waitFor(() -> dialogTexts().contains("货源信息添加成功!"));
		// Confirming the success dialog moves on to GoodsSourceManageList, which nextStarted then
		// requires.
		confirm();
		nextStarted(pub, GoodsSourceManageList.class);
		Map<String, String> g = goods("HY14");
		assertEquals("1 浙江-宁波-鄞州区 北京-北京市-海淀区 家具 零担 重货 防潮;危险品 2024-06-03 2024-06-05 8 价格面议", g.get("userid") + " "
				+ g.get("hycfd") + " " + g.get("hyddd") + " " + g.get("hymc") + " " + g.get("ysfs") + " " + g.get("hwlx") + " "
				+ g.get("zysx") + " " + g.get("fhzzsj") + " " + g.get("ddqwsj") + " " + g.get("hyzl") + " " + g.get("hycyy"));
		// hyzp joins all five photo paths with ';'.
		assertEquals(5, g.get("hyzp").split(";").length);
	}

	@Test
	public void manageListFiltersByDateDeletesAndOpensTheEditor() throws Exception {
		// The stored p.jpg lets the editor load the photo that HY91's hyzp points at.
		server.stored.put("p.jpg", jpeg(40, 30));
		row("goods", "hybh=HY91|userid=1|hycfd=浙江-杭州-西湖区|hyddd=江苏-南京-玄武区|hymc=钢材|ysfs=零担|hwlx=重货|zysx=向上;易碎;"
				+ "|hyzl=10|hytj=12|hysl=5|hyyj=800|hycyy=价格面议|hysm=急走|hylxr=张经理|hylxdh=13800138000|hygddh="
				+ "|fhzzsj=2024-06-06|ddqwsj=2024-06-08|fbsj=2024-06-05 09:00:00|hyzt=发布中|hyzp=files/p.jpg");
		row("goods", "hybh=HY92|userid=1|hycfd=浙江-杭州-西湖区|hyddd=广东-广州-天河区|hymc=服装|hyzl=3|fhzzsj=2024-06-11"
				+ "|fbsj=2024-06-10 09:00:00|hyzt=已生成订单");
		// HY93 is the only row whose fbsj falls outside the chosen range, and it has no fhzzsj, so
		// the search drops it.
		row("goods", "hybh=HY93|userid=1|hycfd=浙江-杭州-西湖区|hyddd=北京-北京市-朝阳区|hymc=水泥|hyzl=5|fbsj=2024-07-01 09:00:00|hyzt=发布中");
		GoodsSourceManageList list = open(GoodsSourceManageList.class, null);
		waitFor(() -> list.listView.getDataSource().size() == 3);
		date(list.startBtn, 2024, 6, 1);
		date(list.endBtn, 2024, 6, 30);
		list.searchBtn.performClick();
		waitFor(() -> list.listView.getDataSource().size() == 2 && list.isLoading);
		// The filtered rows come newest fbsj first, so HY92 precedes HY91.
		assertEquals("HY92 HY91", list.listView.getItem(0).get("hybh") + " " + list.listView.getItem(1).get("hybh"));
		View ordered = list.listView.getAdapter().getView(0, null, list.listView);
		View open = list.listView.getAdapter().getView(1, null, list.listView);
		// Delete is hidden for HY92, whose hyzt is 已生成订单, and shown for HY91, which is still 发布中.
		assertEquals(View.GONE, ordered.findViewById(R.id.deleteBtn).getVisibility());
		assertEquals(View.VISIBLE, open.findViewById(R.id.deleteBtn).getVisibility());

		list.listView.performItemClick(null, 1, 1);
		GoodsEditActivity edit = open(GoodsEditActivity.class, nextStarted(list, GoodsEditActivity.class));
		// The wait covers both the one photo and the loaded cyztArray; idle then lets the spinner
		// selections settle before they are read.
		waitFor(() -> edit.yGridView.getDataSource().size() == 1 && edit.cyztArray != null);
		idle();
		assertEquals("钢材 零担 价格面议 发布中 2024-06-06 2024-06-08 浙江杭州西湖区", edit.goodsNameSpinner.getSelectedItem() + " "
				+ edit.ysTypeSpinner.getSelectedItem() + " " + edit.cyySpinner.getSelectedItem() + " " + edit.cyztSpinner.getSelectedItem()
				+ " " + edit.startTime.getText() + " " + edit.endTime.getText() + " " + edit.StartProvinceBtn.getText()
				+ edit.StartCityBtn.getText() + edit.StartAreaBtn.getText());
		// hwlx 重货 selects the zhuo radio. The zysx 向上;易碎; with its trailing ';' ticks exactly
		// check_xs and check_ys.
		assertEquals(R.id.zhuo, edit.HuoRadioGroup.getCheckedRadioButtonId());
		assertTrue(edit.check_xs.isChecked() && edit.check_ys.isChecked() && !edit.check_fc.isChecked());
		Media.install();
		// Here the camera result carries no "data" bitmap, so the editor reads the shot from
		// zswl_take_photo.jpg under fileUtil's SDPATH, and the file must exist before the click.
		Files.write(new File(edit.fileUtil.getSDPATH(), "zswl_take_photo.jpg").toPath(), jpeg(40, 30));
		photo(edit, edit.takePhoto);
		assertEquals(2, edit.yGridView.getDataSource().size());
		edit.weight.setText("15");
		edit.publishBtn.performClick();
		waitFor(() -> "信息修改成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Saving renames every photo as HY91_listPhotoN.jpg in grid order, replacing the old
		// files/p.jpg path.
		assertEquals("15 files/HY91_listPhoto0.jpg;files/HY91_listPhoto1.jpg", goods("HY91").get("hyzl") + " " + goods("HY91").get("hyzp"));

		// A fresh search is needed to show the edit; the weight comes back with the 吨 suffix.
		list.searchBtn.performClick();
		waitFor(() -> list.listView.getDataSource().size() == 2 && list.isLoading);
		assertEquals("15吨", list.listView.getItem(1).get("weight"));
		// A fresh view of position 1, which is HY91, supplies the delete button.
		list.listView.getAdapter().getView(1, null, list.listView).findViewById(R.id.deleteBtn).performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("您确定要删除此条信息吗?"));
		confirm();
		waitFor(() -> list.listView.getDataSource().size() == 1 && list.isLoading);
		// After the confirm the row is removed on the server as well as from the list.
		assertEquals(null, goods("HY91"));
	}

	/** The editor shows each stored photo once, in order, and keeps and saves a stored name the preset list lacks. */
	@Test
	public void editorShowsEachStoredPhotoAndKeepsAnUnlistedName() throws Exception {
		// Photo i is jpeg(40 + i, 30), so the widths read back as 41 to 44 show both order and the
		// lack of repeats.
		String pics = "";
		for (int i = 1; i <= 4; i++) {
			server.stored.put("p" + i + ".jpg", jpeg(40 + i, 30));
			pics += ";files/p" + i + ".jpg";
		}
		row("goods", "hybh=HY96|userid=1|hycfd=浙江-杭州-西湖区|hyddd=江苏-南京-玄武区|hymc=螺纹钢|hyzl=10|hylxr=张经理|hylxdh=13800138000"
				+ "|fhzzsj=2024-06-06|ddqwsj=2024-06-08|fbsj=2024-06-05 09:00:00|hyzt=发布中|hyzp=" + pics.substring(1));
		GoodsEditActivity edit = open(GoodsEditActivity.class, new Intent().putExtra("title", "编辑货源").putExtra("hybh", "HY96"));
		waitFor(() -> edit.yGridView.getDataSource().size() == 4 && edit.cyztArray != null);
		// Idling the main looper for 100 ms runs posts delayed that long, after which the grid
		// bitmaps are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String widths = "";
		for (Map<String, Object> p : edit.yGridView.getDataSource())
			widths += ((Bitmap) p.get("pic")).getWidth() + " ";
		assertEquals("41 42 43 44 ", widths);
		// 螺纹钢 is not among the spinner entries, so it appears in the goodsName text field and is
		// saved unchanged.
		assertEquals("螺纹钢", edit.goodsName.getText().toString());
		edit.publishBtn.performClick();
		waitFor(() -> "信息修改成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("螺纹钢", goods("HY96").get("hymc"));
	}

	/** A scroll that stops loads the owners' next page; an owner without car sources leaves the car list empty. */
	@Test
	public void ownerListLoadsItsNextPageAndAnOwnerWithoutCarsShowsNone() throws Exception {
		row("goods", "hybh=HY95|userid=1|hycfd=浙江-杭州-西湖区|hyddd=江苏-南京-玄武区|hymc=钢材|fbsj=2024-06-05 09:00:00|hyzt=发布中");
		// This follow of HY95 by user 2 plus the ten below make eleven owners, one more than a
		// page.
		row("follow", "gzbh=GZ90|userid=2|cyhybh=HY95|cyhylb=0");
		for (int i = 1; i <= 10; i++) {
			row("user", "id=U" + i + "|username=U" + i + "|realName=车主" + i);
			row("follow", "gzbh=GZ9" + i + "|userid=U" + i + "|cyhybh=HY95|cyhylb=0");
		}
		SelectOrderUser pick = open(SelectOrderUser.class, new Intent().putExtra("id", "HY95"));
		waitFor(() -> pick.listView.getDataSource().size() == 10);
		// The idle scroll fetches the second page, which holds the single eleventh owner.
		scrolled(pick.listView);
		waitFor(() -> pick.listView.getDataSource().size() == 11);
		assertEquals("车主10", pick.listView.getItem(10).get("realName"));
		pick.listView.performItemClick(null, 0, 0);
		// The first owner has two car sources and the second has none, so listView1 goes from 2
		// rows to 0.
		waitFor(() -> pick.listView1.getCount() == 2);
		pick.listView.performItemClick(null, 1, 1);
		waitFor(() -> pick.listView1.getCount() == 0);
	}

	@Test
	public void ownerIsPickedWithACarAndTheOrderCreated() throws Exception {
		row("goods", "hybh=HY95|userid=1|hycfd=浙江-杭州-西湖区|hyddd=江苏-南京-玄武区|hymc=钢材|fbsj=2024-06-05 09:00:00|hyzt=发布中");
		// cyhylb 0 marks user 2 as following the goods HY95; the next row, with cyhylb 1, is the
		// company following car CY0022.
		row("follow", "gzbh=GZ91|userid=2|cyhybh=HY95|gzlx=特别关注|cyhylb=0");
		row("follow", "gzbh=GZ92|userid=1|cyhybh=CY0022|gzlx=特别关注|cyhylb=1");
		SelectOrderUser pick = open(SelectOrderUser.class, new Intent().putExtra("id", "HY95"));
		waitFor(() -> pick.listView.getDataSource().size() == 1);
		assertEquals("王先生 0571-86660002", pick.listView.getItem(0).get("realName") + " " + pick.listView.getItem(0).get("tel"));
		pick.submitBtn.performClick();
		// Submitting before a car is chosen only shows this toast; no order row is written.
		assertEquals("请先选择车源然后再提交!", ShadowToast.getTextOfLatestToast());

		pick.allBtn.performClick();
		// After allBtn the car list has one row, and picking it writes owner and plate into
		// showMsg.
		waitFor(() -> pick.listView1.getDataSource().size() == 1);
		pick.listView1.performItemClick(null, 0, 0);
		assertEquals("你选择了车主:李女士,车牌号:苏A60003", pick.showMsg.getText().toString());

		// gzBtn with a click on the owner lists that owner's two cars; the later pick replaces the
		// earlier message.
		pick.gzBtn.performClick();
		pick.listView.performItemClick(null, 0, 0);
		waitFor(() -> pick.listView1.getDataSource().size() == 2);
		pick.listView1.performItemClick(null, 0, 0);
		assertEquals("你选择了车主:王先生,车牌号:浙A60002", pick.showMsg.getText().toString());
		pick.submitBtn.performClick();
		nextStarted(pick, GoodsSourceManageList.class);
		assertEquals("订单已生成!", ShadowToast.getTextOfLatestToast());
		Map<String, String> order = server.rows("orders").get(0);
		// The order links HY95 to the chosen car CY0021, with the company as hz_userid, user 2 as
		// cz_userid and ddzt 待确认.
		assertEquals("HY95 CY0021 1 2 待确认", order.get("hybh") + " " + order.get("cybh") + " " + order.get("hz_userid") + " "
				+ order.get("cz_userid") + " " + order.get("ddzt"));
		// Creating the order also moves the goods to 已生成订单, the status for which the manage list
		// hides delete.
		assertEquals("已生成订单", goods("HY95").get("hyzt"));
	}

	/** Runs each change, taps the button and expects the message of the next failing check. */
	static void checks(View button, Object... steps) {
		// steps alternates a Runnable and its expected message; an odd length throws on steps[i +
		// 1]. The changes accumulate, so each one must also clear the previous failing field, and
		// the failure text lists the dialog texts actually shown.
		for (int i = 0; i < steps.length; i += 2) {
			((Runnable) steps[i]).run();
			button.performClick();
			assertTrue(steps[i + 1] + " / " + dialogTexts(), dialogTexts().contains((String) steps[i + 1]));
		}
	}

	@Test
	public void formsCheckTheirFieldsInOrder() throws Exception {
		// Blanking the province empties the quick form's start place. Logging in again makes the
		// app read the changed user row.
		server.rows("user").get(0).put("province", "");
		nextStarted(login(NAME, PWD), GoodsSearchListActivity.class);
		PublishActivity q = open(PublishActivity.class, null);
		idle();
		// The quick form checks start, end, name (a lone space counts as empty), contact, mobile,
		// mobile format (10 digits fail, 11 pass), then landline format.
		checks(q.btn_fb, (Runnable) () -> {}, "请选择出发地!",
				(Runnable) () -> pick(q.StartProvinceBtn, "浙江"), "请选择到达地!",
				(Runnable) () -> { pick(q.endProvinceBtn, "江苏"); q.goodsName.setText(" "); }, "货物名称不能为空!",
				(Runnable) () -> { q.goodsName.setText("钢材"); q.linkMan.setText(""); }, "联系人不能为空!",
				(Runnable) () -> { q.linkMan.setText("张经理"); q.linkMobile.setText(""); }, "联系人电话不能为空!",
				(Runnable) () -> q.linkMobile.setText("1380013800"), "联系人电话格式有误!",
				(Runnable) () -> { q.linkMobile.setText("13800138000"); q.linkTel.setText("88-1"); }, "固定号码输入格式有误!");

		GoodsPublishActivity f = open(GoodsPublishActivity.class, null);
		idle();
		// The full form checks start, end, name, ship time, arrival time, contact, mobile, and
		// then weight last.
		checks(f.publishBtn, (Runnable) () -> {}, "请认真选择货源出发地!",
				(Runnable) () -> pick(f.StartProvinceBtn, "浙江"), "请认真选择货源到达地!",
				(Runnable) () -> { pick(f.endProvinceBtn, "江苏"); f.goodsName.setText(""); }, "货源名称不能为空,请认真填写!",
				(Runnable) () -> f.goodsName.setText("钢材"), "请选择希望货源发货时间!",
				(Runnable) () -> date(f.startTime, 2024, 6, 3), "请选择货源到达期望时间!",
				(Runnable) () -> { date(f.endTime, 2024, 6, 5); f.linkMan.setText(""); }, "联系人不能为空,请认真输入!",
				(Runnable) () -> { f.linkMan.setText("张经理"); f.linkMobile.setText(""); }, "联系人电话不能为空,请认真输入!",
				(Runnable) () -> f.linkMobile.setText("13800138000"), "货物重量不能为空,请认真输入!");
	}
}
