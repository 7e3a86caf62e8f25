/*
 * Calls the test server's endpoint functions straight from server.api with a map of parameters,
 * without HTTP, and checks the follow, order and own-post rules by the success flag and message.
 * call joins those two into one string, and orders lists the ddbh of the result rows. Each test
 * starts from the seeded rows, and its later asserts depend on the rows its earlier calls created.
 */
package com.valrolor.android.server;

import static org.junit.Assert.assertEquals;

import com.valrolor.android.ServerTest;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The follow, order and my-posts rules of the server replacement, straight through its endpoints. */
public class FollowOrderRulesTest extends ServerTest {

	/** "success msg" of the endpoint's reply; params as key=value. */
	private String call(String endpoint, String... params) {
		Map<String, String> p = new HashMap<>();
		// Splits at the first '=', so an empty value such as "HZ_USERID=" gives an empty string; a
		// repeated key keeps its last value.
		for (String kv : params) p.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		Map<?, ?> r = (Map<?, ?>) server.api.get(endpoint).apply(p);
		// A missing key would print null; "false " in the asserts means msg was an empty string.
		return r.get("success") + " " + r.get("msg");
	}

	private String orders(String endpoint, String... params) {
		Map<String, String> p = new HashMap<>();
		for (String kv : params) p.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		StringBuilder ids = new StringBuilder();
		// sea_result must be a list; when nothing matches, it holds one row without ddbh, which
		// prints as "null".
		for (Object row : (List<?>) ((Map<?, ?>) server.api.get(endpoint).apply(p)).get("sea_result"))
			ids.append(((Map<?, ?>) row).get("ddbh")).append(' ');
		return ids.toString().trim();
	}

	@Test
	public void followsAreOnePerUserAndSourceKind() {
		assertEquals("false 信息不存在", call("doCreateGZ", "USERID=1", "CYHYBH=HY9999", "GZLX=1", "CYHYLB=0"));
		// No follow yet gives false with an empty message.
		assertEquals("false ", call("isGzHy_Android", "userId=1", "sourceId=HY0001"));
		assertEquals("true 关注成功", call("doCreateGZ", "USERID=1", "CYHYBH=HY0001", "GZLX=1", "CYHYLB=0"));
		assertEquals("true ", call("isGzHy_Android", "userId=1", "sourceId=HY0001"));
		// A follow made with CYHYLB=0 counts only for the goods check, not for the car check.
		assertEquals("false ", call("isGzCy_Android", "userId=1", "sourceId=HY0001"));
		// Follows belong to a user: user 3 does not see user 1's follow.
		assertEquals("false ", call("isGzHy_Android", "userId=3", "sourceId=HY0001"));
		// A second follow of the same source by the same user fails, even with a different GZLX.
		assertEquals("false 您已关注过该信息", call("doCreateGZ", "USERID=1", "CYHYBH=HY0001", "GZLX=2", "CYHYLB=0"));
		assertEquals("true 关注成功", call("doCreateGZ", "USERID=2", "CYHYBH=CY0001", "GZLX=1", "CYHYLB=1"));
		assertEquals("true ", call("isGzCy_Android", "userId=2", "sourceId=CY0001"));
		// Follow ids count up from GZ1 in creation order; the failed attempts create no rows.
		assertEquals("GZ1 GZ2", server.rows("follow").get(0).get("gzbh") + " " + server.rows("follow").get(1).get("gzbh"));
	}

	@Test
	public void ordersNeedTheRightPartiesAndALiveSourceAndOnlyTheShipperConfirms() {
		// An empty shipper id and a car owner who does not own the car source are rejected with
		// the same message.
		assertEquals("false 货主或车主与信息不符", call("doCreateDDInfo", "HZ_USERID=", "HYBH=HY0001", "CYBH=CY0001", "CZ_USERID=1"));
		assertEquals("false 货主或车主与信息不符", call("doCreateDDInfo", "HZ_USERID=2", "HYBH=HY0001", "CYBH=CY0001", "CZ_USERID=3"));
		assertEquals("false 货源或车源不存在", call("doCreateDDInfo", "HZ_USERID=2", "HYBH=HY0001", "CYBH=CY9", "CZ_USERID=1"));
		// HY0007 is a seeded closed goods source, so it cannot be ordered.
		assertEquals("false 该货源已成交，不能下单", call("doCreateDDInfo", "HZ_USERID=2", "HYBH=HY0007", "CYBH=CY0001", "CZ_USERID=1"));
		assertEquals("true 下单成功", call("doCreateDDInfo", "HZ_USERID=2", "HYBH=HY0001", "CYBH=CY0001", "CZ_USERID=1"));
		// A goods source takes only one order, but the same car source may serve another shipper's
		// goods.
		assertEquals("false 该货源已生成订单，不能下单", call("doCreateDDInfo", "HZ_USERID=2", "HYBH=HY0001", "CYBH=CY0001", "CZ_USERID=1"));
		assertEquals("true 下单成功", call("doCreateDDInfo", "HZ_USERID=3", "HYBH=HY0003", "CYBH=CY0001", "CZ_USERID=1"));

		// DDZT=所有 does not filter, and an empty DDZT does not filter either; the car owner's list
		// puts the newer order first.
		assertEquals("DD1", orders("listMyOrdersHz", "USERID=2", "DDZT=所有"));
		assertEquals("DD2 DD1", orders("listMyOrdersCz", "USERID=1", "DDZT="));
		assertEquals("null", orders("listMyOrdersCz", "USERID=2"));
		// Only the shipper of the order may confirm it, and only once.
		assertEquals("false 只有货主能确认该订单", call("doModifyOrderforHz", "USERID=1", "DDBH=DD1", "HYBH=HY0001", "IS_IMP=0"));
		assertEquals("true 订单已确认", call("doModifyOrderforHz", "USERID=2", "DDBH=DD1", "HYBH=HY0001", "IS_IMP=0"));
		assertEquals("false 该订单已确认", call("doModifyOrderforHz", "USERID=2", "DDBH=DD1", "HYBH=HY0001", "IS_IMP=0"));
		assertEquals("DD1", orders("listMyOrdersCz", "USERID=1", "DDZT=已确认"));
		// The first ten characters of scsj are the creation day; a range from that day to the same
		// day includes both orders.
		String today = server.rows("orders").get(0).get("scsj").substring(0, 10);
		assertEquals("DD2 DD1", orders("listMyOrdersCz", "USERID=1", "starDate=" + today, "endDate=" + today));
		// An end date before the orders were created matches none.
		assertEquals("null", orders("listMyOrdersCz", "USERID=1", "endDate=2000-01-01"));
	}

	@Test
	public void ownPostsDeleteOnlyWhilePublishedAndCloseOnce() {
		// A closed post cannot be deleted; closing works once, republishing reopens it, and after
		// deletion it cannot be republished.
		assertEquals("false 该信息已成交，不能删除", call("doRemoveHyxx4Android", "hybh=HY0007"));
		assertEquals("true 已成交", call("doSubmitHyxx4Android", "hybh=HY0001"));
		assertEquals("false 该信息已成交", call("doSubmitHyxx4Android", "hybh=HY0001"));
		assertEquals("true 重发成功", call("doReCreateHyxx4Android", "hybh=HY0001"));
		assertEquals("true 删除成功", call("doRemoveHyxx4Android", "hybh=HY0001"));
		assertEquals("false 信息不存在", call("doReCreateHyxx4Android", "hybh=HY0001"));
	}
}
